/*
 * Request body for creating a payment transaction for a package or product on a game server and
 * character, with price, currency, language and payment method.
 */
package vn.garritia.sdk.data.model;

public class CreateTransactionRequest {
    public String order_id;
    public String package_code;
    public String product_id;
    public String server_id;
    public String server_name;
    public String character_id;
    public String character_name;
    public String order_info;
    public String language;
    public Double price;
    public String currency;
    public String method;
}

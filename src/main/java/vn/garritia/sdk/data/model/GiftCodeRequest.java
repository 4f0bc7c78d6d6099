/*
 * Request body for redeeming a gift code for a character on a server of the given client.
 */
package vn.garritia.sdk.data.model;

public class GiftCodeRequest {
    public String client_id;
    public String server_id;
    public String character_id;
    public String giftcode;
}

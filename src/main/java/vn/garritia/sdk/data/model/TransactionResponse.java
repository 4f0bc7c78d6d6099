/*
 * Maps a purchase transaction result onto a BaseResponse subclass, with camelCase getters over
 * snake_case keys and each value null when its key is absent.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TransactionResponse extends BaseResponse<TransactionResponse> {
    @SerializedName("transaction_id")
    @Expose
    private String transaction_id;

    @SerializedName("product_id")
    @Expose
    private String product_id;

    /**
     * Double stores the JSON number in binary floating point, so a decimal price such as 0.1 is
     * not held exactly; currency comes as a separate string.
     */
    @SerializedName("price")
    @Expose
    private Double price;

    @SerializedName("currency")
    @Expose
    private String currency;

    @SerializedName("message")
    @Expose
    private String message;

    public String getTransactionId() {
        return transaction_id;
    }

    public String getProductId() {
        return product_id;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Overrides the inherited getMessage so callers receive this class's "message" key instead of
     * what BaseResponse would return.
     */
    @Override
    public String getMessage() {
        return message;
    }
}

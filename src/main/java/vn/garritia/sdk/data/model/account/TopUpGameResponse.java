/*
 * Top-up reply carrying a transaction URL and id alongside status and a nullable Integer
 * error_code. Unlike most account envelopes, its text comes from the "message" key rather than
 * "error_message".
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TopUpGameResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_code")
    @Expose
    private Integer error_code;

    @SerializedName("message")
    @Expose
    private String message;

    /**
     * The key is all lowercase "transurl" while the getter is getTransUrl; only the annotation
     * value controls what Gson reads.
     */
    @SerializedName("transurl")
    @Expose
    private String transurl;

    @SerializedName("transaction_id")
    @Expose
    private String transaction_id;

    @SerializedName("error")
    @Expose
    private Object error;

    public TopUpGameResponse() {
    }

    public boolean getStatus() {
        return status;
    }

    public Integer getErrorCode() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }

    public String getTransUrl() {
        return transurl;
    }

    public String getTransactionId() {
        return transaction_id;
    }
}

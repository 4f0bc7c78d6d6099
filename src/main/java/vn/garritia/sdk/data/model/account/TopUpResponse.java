/*
 * Top-up reply read through status, getMessage, which returns the error_message key, and data kept
 * as text. A missing status reads false, while missing strings stay null.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TopUpResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_message")
    @Expose
    private String error_message;

    /**
     * Typed as String, so a JSON object under "data" makes Gson throw JsonSyntaxException instead
     * of parsing.
     */
    @SerializedName("data")
    @Expose
    private String data;

    @SerializedName("error_code")
    @Expose
    private Integer error_code;

    @SerializedName("error")
    @Expose
    private Object error;

    public TopUpResponse() {
    }

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return error_message;
    }

    public String getData() {
        return data;
    }
}

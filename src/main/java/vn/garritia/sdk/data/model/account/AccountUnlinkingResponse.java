/*
 * Unlink reply parsed as a standalone envelope, not a BaseResponse subclass. It carries a status
 * flag, a nullable error_code, error_message exposed through getMessage, and data as plain text. A
 * missing status reads false, while a missing error_code reads null.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AccountUnlinkingResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_code")
    @Expose
    private Integer error_code;

    @SerializedName("error_message")
    @Expose
    private String error_message;

    /**
     * Typed as String, so a JSON object sent under "data" makes Gson throw rather than convert it.
     */
    @SerializedName("data")
    @Expose
    private String data;

    public AccountUnlinkingResponse() {
    }

    public boolean getStatus() {
        return status;
    }

    public Integer getErrorCode() {
        return error_code;
    }

    public String getMessage() {
        return error_message;
    }

    public String getData() {
        return data;
    }
}

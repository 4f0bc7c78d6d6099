/*
 * Gson model of a registration reply exposing the new account's _id and email alongside
 * BaseResponse's status and error fields.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterResponse extends BaseResponse<RegisterResponse> {
    @Expose
    @SerializedName("_id")
    private String _id;

    @Expose
    @SerializedName("email")
    private String email;

    public String get_id() {
        return _id;
    }

    public String getEmail() {
        return email;
    }
}

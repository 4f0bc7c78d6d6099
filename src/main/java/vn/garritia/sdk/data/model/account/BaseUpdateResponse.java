/*
 * Generic reply envelope with status, error_code, error_message and data of type T. Gson fills T
 * with the model type only when parsing uses a TypeToken naming that type. With the raw class,
 * data becomes a LinkedTreeMap or another plain JSON value, and casting it to a model class fails.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class BaseUpdateResponse<T> {

    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_code")
    @Expose
    private Integer error_code;

    @SerializedName("error_message")
    @Expose
    private String error_message;

    @SerializedName("data")
    @Expose
    private T data;

    public BaseUpdateResponse() {
    }

    public T getData() {
        return data;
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
}

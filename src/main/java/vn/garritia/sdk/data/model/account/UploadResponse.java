package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import vn.garritia.sdk.data.model.BaseResponse;

/**
 * Has the same keys as vn.garritia.sdk.data.model.UploadResponse. Which class gets filled depends on
 * the import.
 */
@SuppressWarnings("unused")
public class UploadResponse extends BaseResponse<UploadResponse> {
    @SerializedName("uploadedPath")
    @Expose
    private String uploadedPath;

    @SerializedName("uploadedUrl")
    @Expose
    private String uploadedUrl;

    public String getUploadedPath() {
        return uploadedPath;
    }

    public String getUploadedUrl() {
        return uploadedUrl;
    }
}

/*
 * Gson target for an upload result, holding the uploaded file's URL and path, each null when the
 * server omits it. The account package declares another UploadResponse with the same two keys, so
 * the import decides which type a call yields.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class UploadResponse extends BaseResponse<UploadResponse> {
    @SerializedName("uploadedUrl")
    @Expose
    private String uploadedUrl;

    @SerializedName("uploadedPath")
    @Expose
    private String uploadedPath;

    public String getUploadedUrl() {
        return uploadedUrl;
    }

    public String getUploadedPath() {
        return uploadedPath;
    }
}

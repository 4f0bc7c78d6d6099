/*
 * Gson model describing one stored file: name, size, version number, content type, last-modified
 * text and free-form metadata, plus BaseResponse's status and error fields.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BadwordDetailResponse extends BaseResponse<BadwordDetailResponse> {
    @Expose
    @SerializedName("fileName")
    private String fileName;

    @Expose
    @SerializedName("size")
    private long size;

    /**
     * The JSON key is spelled "verson" and getVersion returns this field, so renaming either side
     * breaks the mapping.
     */
    @Expose
    @SerializedName("verson")
    private long verson;

    @Expose
    @SerializedName("contentType")
    private String contentType;

    @Expose
    @SerializedName("lastModified")
    private String lastModified;

    /**
     * Declared as Object, so Gson fills it with whatever generic maps, lists, strings, numbers or
     * booleans the JSON holds.
     */
    @Expose
    @SerializedName("metadata")
    private Object metadata;

    public String getFileName() {
        return fileName;
    }
    public long getSize() {
        return size;
    }
    public long getVersion() {
        return verson;
    }
    public String getContentType() {
        return contentType;
    }
    public String getLastModified() {
        return lastModified;
    }
    public Object getMetadata() {
        return metadata;
    }
}

/*
 * Gson model of a maintenance record: id, app, client id, name, content, an active flag, start and
 * end times, creation and update times and a version counter, all kept as strings.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MaintainResponse extends BaseResponse<MaintainResponse> {
    @Expose
    @SerializedName("_id")
    private String _id;

    @Expose
    @SerializedName("app")
    private String app;

    @Expose
    @SerializedName("clientId")
    private String clientId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("content")
    private String content;

    /**
     * Held as a String: Gson turns a JSON boolean into its text, so a true flag arrives as the
     * string "true".
     */
    @Expose
    @SerializedName("isActive")
    private String isActive;

    /**
     * startTime and endTime are kept as raw text and must be parsed by the caller before any time
     * comparison.
     */
    @Expose
    @SerializedName("startTime")
    private String startTime;

    @Expose
    @SerializedName("endTime")
    private String endTime;

    @Expose
    @SerializedName("createdAt")
    private String createdAt;

    @Expose
    @SerializedName("updatedAt")
    private String updatedAt;

    /**
     * A JSON number here is read as its decimal text, so 0 becomes "0".
     */
    @Expose
    @SerializedName("__v")
    private String __v;

    public String get_id() {
        return _id;
    }

    public String getApp() {
        return app;
    }

    public String getClientId() {
        return clientId;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getIsActive() {
        return isActive;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String get__v() {
        return __v;
    }
}

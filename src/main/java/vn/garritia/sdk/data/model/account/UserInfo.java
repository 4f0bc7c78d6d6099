/*
 * Profile model mapped by Gson through @SerializedName, so the JSON key "_id" fills _id and is
 * written back under the same name. The accessors follow the field names, as get_id shows.
 * validStatus is kept as a plain string, and every field stays null when its key is missing.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The four profile fields sent to the game as JSON with login success (273).
 */
public class UserInfo {

    @SerializedName("_id")
    @Expose
    private String _id;

    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("validStatus")
    @Expose
    private String validStatus;

    @SerializedName("region")
    @Expose
    private String region;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getValidStatus() {
        return validStatus;
    }

    public void setValidStatus(String validStatus) {
        this.validStatus = validStatus;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}

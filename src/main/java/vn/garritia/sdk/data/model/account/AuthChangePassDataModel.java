/*
 * Data object nested in AuthChangePassResponse. sub_valid_status is null when the key is absent
 * and an empty list when the server sends [].
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class AuthChangePassDataModel {

    @SerializedName("sub_valid_status")
    @Expose
    private List<String> sub_valid_status;

    public AuthChangePassDataModel() {
    }

    /**
     * Returns the parsed list itself, not a copy, so a caller's changes are seen by later reads.
     */
    public List<String> getSubValidStatus() {
        return sub_valid_status;
    }
}

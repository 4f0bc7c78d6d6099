/*
 * Result of linking a social account as a BaseResponse subclass. It adds the provider key sns and
 * the provider-side user id, both strings that are null when absent. The getters expose the
 * snake_case keys under camelCase names.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import vn.garritia.sdk.data.model.BaseResponse;

@SuppressWarnings("unused")
public class AccountLinkResponse extends BaseResponse<AccountLinkResponse> {
    @SerializedName("sns")
    @Expose
    private String sns;

    @SerializedName("sns_user_id")
    @Expose
    private String sns_user_id;

    public AccountLinkResponse() {
        super();
    }

    public String getSns() {
        return sns;
    }

    public String getSnsUserId() {
        return sns_user_id;
    }
}

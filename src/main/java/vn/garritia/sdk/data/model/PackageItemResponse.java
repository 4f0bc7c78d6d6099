/*
 * Read-only model filled by Gson. @Expose only matters to a Gson built with
 * excludeFieldsWithoutExposeAnnotation, and absent keys leave the fields null.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One element of the IAP package list: the server's package code and name, and the Play Store
 * product id it is sold under.
 */
public class PackageItemResponse {

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("productId")
    private String productId;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }
}

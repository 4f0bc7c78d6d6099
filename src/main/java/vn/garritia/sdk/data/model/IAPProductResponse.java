/*
 * Gson model that reads only the data list of IAPProductModel entries from a product reply; every
 * other key is ignored.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IAPProductResponse {
    @Expose
    @SerializedName("data")
    private List<IAPProductModel> data;

    public List<IAPProductModel> getData(){
        return this.data;
    }
}

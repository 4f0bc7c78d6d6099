/*
 * Gson model of a version-check reply: whether a newer version exists, whether upgrading is
 * forced, and the platform, download url, update type, message text and supported version range.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckVersionResponse extends BaseResponse<CheckVersionResponse> {
   /**
    * Primitive booleans, so a reply that omits thereIsNewVersion or isForceUpgrade reads as false.
    */
   @Expose
   @SerializedName("thereIsNewVersion")
   private boolean thereIsNewVersion;

   @Expose
   @SerializedName("isForceUpgrade")
   private boolean isForceUpgrade;

   @Expose
   @SerializedName("platform")
   private String platform;

   @Expose
   @SerializedName("url")
   private String url;

   @Expose
   @SerializedName("updateType")
   private String updateType;

   @Expose
   @SerializedName("text")
   private String text;

   /**
    * minVersion and maxVersion stay as raw strings; any ordering between versions has to be worked
    * out by the caller.
    */
   @Expose
   @SerializedName("minVersion")
   private String minVersion;

   @Expose
   @SerializedName("maxVersion")
   private String maxVersion;

   public boolean getThereIsNewVersion() {
      return thereIsNewVersion;
   }

   public boolean getIsForceUpgrade() {
      return isForceUpgrade;
   }

   public String getPlatform() {
      return platform;
   }

   public String getUrl() {
      return url;
   }

   public String getUpdateType() {
      return updateType;
   }

   public String getText() {
      return text;
   }

   public String getMinVersion() {
      return minVersion;
   }

   public String getMaxVersion() {
      return maxVersion;
   }
}

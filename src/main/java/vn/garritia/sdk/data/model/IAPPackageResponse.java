/*
 * Gson model of a package-list reply: status, error code, message, error object and a list of
 * PackageItemResponse entries.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IAPPackageResponse {

   @Expose
   @SerializedName("status")
   private boolean status;

   /**
    * A primitive int, so a missing error_code reads as 0; the message comes from the key message,
    * not error_message as in BaseResponse.
    */
   @Expose
   @SerializedName("error_code")
   private int errorCode;

   @Expose
   @SerializedName("message")
   private String message;

   @Expose
   @SerializedName("error")
   private Object error;

   @Expose
   @SerializedName("data")
   private List<PackageItemResponse> data;

   public boolean getStatus() {
      return status;
   }

   public int getErrorCode() {
      return errorCode;
   }

   public String getMessage() {
      return message;
   }

   public List<PackageItemResponse> getData() {
      return data;
   }

   public Object getError() {
      return error;
   }
}

/*
 * Gson model of a forgot-password reply with only status, error code and error message; no payload
 * is read.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForgotPassResponse {

   @Expose
   @SerializedName("status")
   private boolean status;

   /**
    * Boxed, so it stays null when the reply has no error_code.
    */
   @Expose
   @SerializedName("error_code")
   private Integer error_code;

   @Expose
   @SerializedName("error_message")
   private String error_message;

   public boolean getStatus() {
      return status;
   }

   public Integer getErrorCode() {
      return error_code;
   }

   public String getErrorMessage() {
      return error_message;
   }
}

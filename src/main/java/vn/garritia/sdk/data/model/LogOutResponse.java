/*
 * Gson model of a logout reply with status, error code and message, an error object and a string
 * data payload.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogOutResponse {
   @Expose
   @SerializedName("status")
   private boolean status;

   /**
    * Boxed, so null when the reply has no error_code.
    */
   @Expose
   @SerializedName("error_code")
   private Integer error_code;

   @Expose
   @SerializedName("error_message")
   private String error_message;

   /**
    * Read as a string; an object or array under data would make parsing fail.
    */
   @Expose
   @SerializedName("data")
   private String data;

   @Expose
   @SerializedName("error")
   private Object error;

   public boolean getStatus() {
      return status;
   }

   public Integer getErrorCode() {
      return error_code;
   }

   public String getMessage() {
      return error_message;
   }

   public String getData() {
      return data;
   }

   public Object getError() {
      return error;
   }
}

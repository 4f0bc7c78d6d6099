/*
 * Gson envelope for a gift-code reply with the same keys as BaseResponse, but its data payload is
 * read as a plain string instead of a typed object.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GiftCodeResponse {

   @Expose
   @SerializedName("error")
   private Object error;

   @Expose
   @SerializedName("status")
   private boolean status;

   /**
    * If the server sends an object or array under data, Gson cannot read it into this String field
    * and parsing fails.
    */
   @Expose
   @SerializedName("data")
   public String data;

   @Expose
   @SerializedName("error_code")
   private Integer error_code;

   @Expose
   @SerializedName("error_message")
   private String error_message;

   public Object getError() {
      return error;
   }

   public boolean getStatus() {
      return status;
   }

   public void setData(String data) {
      this.data = data;
   }

   public String getData() {
      return data;
   }

   public void setStatus(boolean status) {
      this.status = status;
   }

   public Integer getErrorCode() {
      return error_code;
   }

   public String getMessage() {
      return error_message;
   }

   public void setMessage(String message) {
      this.error_message = message;
   }
}

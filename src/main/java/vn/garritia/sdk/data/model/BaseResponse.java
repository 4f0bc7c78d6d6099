/*
 * Generic Gson envelope for API replies: a status flag, an optional error object, code and
 * message, and a payload typed by T. Subclasses such as LoginResponse pass themselves as T, so the
 * payload is parsed into the same class as the envelope.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

   @Expose
   @SerializedName("error")
   private Object error;

   @Expose
   @SerializedName("status")
   private boolean status;

   @Expose
   @SerializedName("data")
   public T data;

   /**
    * Boxed so a reply without error_code leaves it null instead of 0.
    */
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

   public void setData(T data) {
      this.data = data;
   }

   public T getData() {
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

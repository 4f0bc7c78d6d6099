/*
 * Same Gson envelope as BaseResponse but without the error object field, and with the payload kept
 * private behind getData and setData.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse1<T> {

   @Expose
   @SerializedName("status")
   private boolean status;

   @Expose
   @SerializedName("data")
   private T data;

   /**
    * Boxed, so null when the reply carries no error_code; read it through getError_code.
    */
   @Expose
   @SerializedName("error_code")
   private Integer error_code;

   @Expose
   @SerializedName("error_message")
   private String error_message;

   public Integer getError_code() {
      return error_code;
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

   public String getMessage() {
      return error_message;
   }

   public void setMessage(String message) {
      this.error_message = message;
   }
}

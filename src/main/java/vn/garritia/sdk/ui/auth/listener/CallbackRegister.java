/*
 * Callback that receives an email and a password when an operation succeeds.
 */
package vn.garritia.sdk.ui.auth.listener;

public interface CallbackRegister {
    void onSuccess(String email,String password);
}

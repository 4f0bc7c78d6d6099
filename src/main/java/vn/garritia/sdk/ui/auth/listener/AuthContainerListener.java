package vn.garritia.sdk.ui.auth.listener;

/**
 * Callback that carries a single outcome message, such as "Success"; it has no failure method.
 */
public interface AuthContainerListener  {
    void onSuccess(String message);
}

package vn.garritia.sdk.ui.auth.listener;

/**
 * Callback that carries a single token string on success; it has no failure method.
 */
public interface AuthContainerListener  {
    void onSuccess(String token);
}

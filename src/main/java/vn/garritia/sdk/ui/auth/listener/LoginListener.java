/*
 * Callback that receives access and refresh tokens together with their two lifetimes.
 */
package vn.garritia.sdk.ui.auth.listener;

public interface LoginListener {
    void onSuccess(String accessToken, String refressToken, long ttl, long refressTtl);
}

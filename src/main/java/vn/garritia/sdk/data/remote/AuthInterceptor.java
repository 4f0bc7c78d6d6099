/*
 * Adds the stored bearer token, refresh token, language and device headers to outgoing calls, then
 * reads the JSON error_code of each reply to react to expired tokens and locked accounts.
 * intercept reads the tokens from the preference store held by VS. It buffers the reply body so it
 * can be inspected and still passed on. On code 401 or 91 it takes a class-wide lock, may refresh
 * through refreshToken, and replays the request once. getAccessToken writes the new tokens and
 * expiry back to the same preferences that intercept and isAccessTokenExpired read.
 */
package vn.garritia.sdk.data.remote;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.helpers.LocaleHelper;
import vn.garritia.sdk.helpers.VSHelper;
import vn.garritia.sdk.ui.widget.CustomToast;

public class AuthInterceptor implements Interceptor {
    /**
     * Plain client with no interceptors, used only for the refresh call, so that call never passes
     * back through this interceptor and cannot start a nested refresh.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Get necessary information
        Request originalRequest = chain.request();
        PreferenceUtils prefUtils = VS.Companion.getInstance().getPref();
        Context context = VS.Companion.getInstance().getContext();
        // Tokens are read fresh on each call, so a token saved by another thread's refresh is
        // picked up by the next request.
        String accessToken = prefUtils.getString("access_token");
        String refreshToken = prefUtils.getString("refresh_token");
        String acceptLanguage = getAcceptLanguage(LocaleHelper.getLang(context));

        // Pass if there is no access token
        if (accessToken.isEmpty()) return chain.proceed(originalRequest);

        // Modify request and proceed
        String useragent =  "Android/" + Build.VERSION.RELEASE + " " + Build.MODEL +
                " " + Build.MANUFACTURER + " " + VS.Companion.getDeviceName();
        // Each header() call replaces any value the service method set under the same name, so
        // these stored values always win.
        Response response = chain.proceed(
                originalRequest
                        .newBuilder()
                        .header("Authorization", ("Bearer " + accessToken))
                        .header("refresh_token", refreshToken)
                        .header("Accept-Language", acceptLanguage)
                        .header("User-Agent", useragent)
                        .build()
        );

        // Get response body and create a new Response with the fetched body
        // because it can only be read once
        ResponseBody responseBody = response.body();
        // string() reads the whole body into memory and consumes the stream. A missing body
        // becomes an empty string, which then fails the JSON parse below.
        String bodyString = responseBody != null ? responseBody.string() : "";

        // Rebuilt from the buffered text with the original content type, so Retrofit's converter
        // can still read the body after this interceptor returns.
        responseBody = ResponseBody.create(bodyString, responseBody.contentType());
        Response newResponse = response.newBuilder().body(responseBody).build();

        // -1 means no code. optInt gives it when error_code is absent or not numeric, so such
        // replies skip every branch below.
        int errorCode = -1;
        try {
            errorCode = new JSONObject(bodyString).optInt("error_code", -1);
        } catch (JSONException e) {
            // Any body that is not a JSON object, such as an empty body or an HTML page, shows a
            // generic error toast. The Handler posts it to the main thread because the interceptor
            // runs on the network thread. The reply is still returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                Context mAppContext = VS.Companion.getInstance().getContext();
                CustomToast.showToast(mAppContext, mAppContext.getString(R.string.err_some_thing_wrong), CustomToast.ERROR);
            });
        }

        // Refresh when token is expired
        if (errorCode == 401 || errorCode == 91) {
            // OkHttp refuses a second proceed while the earlier response on the chain is still
            // open, so it is closed before any retry.
            newResponse.close();
            // Serialises refreshes across concurrent calls, whichever service made them. A thread
            // that enters after another has saved a new token retries with that token.
            synchronized (AuthInterceptor.class) {
                String storedAccessToken = prefUtils.getString("access_token");
                boolean refreshedMeanwhile = !storedAccessToken.isEmpty() && !storedAccessToken.equals(accessToken);
                // With no newer token stored, a refresh is tried only once the stored expiry time
                // has passed; otherwise nothing is retried and control goes on to the checks
                // below.
                if (refreshedMeanwhile || isAccessTokenExpired()) {
                    // refreshToken returns null when the server refuses, which means no retry. It
                    // throws IOException on network or parse failure, and that exception ends this
                    // call.
                    String newAccessToken = refreshedMeanwhile ? storedAccessToken : refreshToken();
                    // Retry when the access token is successfully refreshed
                    if (newAccessToken != null) {
                        Request newRequest = originalRequest
                                .newBuilder()
                                .header("Authorization", ("Bearer " + newAccessToken))
                                .header("refresh_token", refreshToken)
                                .header("Accept-Language", acceptLanguage)
                                .header("User-Agent", useragent)
                                .build();
                        // The retried response is returned as is, skipping the error_code checks
                        // below, so a second 401 is not refreshed again.
                        return chain.proceed(newRequest);
                    }
                }
            }
        }

        // Code 3 shows the locked-account message and logs the user out on the main thread, while
        // this reply is still returned to the caller.
        if (errorCode == 3) {
            new Handler(Looper.getMainLooper()).post(() -> {
                String accBlockedMsg = VS.Companion.getStringResource(R.string.msg_err_locked_account);
                Context mAppContext = VS.Companion.getInstance().getContext();
                CustomToast.showToast(mAppContext, accBlockedMsg, CustomToast.ERROR);
                VSHelper vsHelper = new VSHelper(mAppContext);
                vsHelper.handleLogout();
            });
        }

        return newResponse;
    }

    /**
     * Counts as expired when no expiry is stored; otherwise it compares the current epoch
     * milliseconds with the stored value, which getAccessToken sets five minutes before the
     * server's expiry.
     */
    private boolean isAccessTokenExpired() {
        String expiredLoginTimeStr = VS.Companion.getInstance()
                .getPref()
                .getString("expired_login_time");
        return (expiredLoginTimeStr == null || expiredLoginTimeStr.isEmpty() || System.currentTimeMillis() > Long.parseLong(expiredLoginTimeStr));
    }

    /**
     * Returns the new access token, or null when no tokens are stored or the server refuses: a
     * non-2xx status, a false status, or a nonzero error_code. Every exception, including a
     * missing JSON key, is rethrown as IOException with a localized message.
     */
    private String refreshToken() throws IOException {
        Context context = VS.Companion.getInstance().getContext();
        try {
            // Create request for refresh
            PreferenceUtils prefUtils = VS.Companion.getInstance().getPref();
            String accessToken = prefUtils.getString("access_token");
            String refreshToken = prefUtils.getString("refresh_token");
            String acceptLanguage = getAcceptLanguage(LocaleHelper.getLang(context));

            if (refreshToken.isEmpty() || accessToken == null || accessToken.isEmpty()) return null;
            // The production host is the default, kept for PROD and for any unrecognised mode.
            // ServiceUtils.baseUrl can still redirect it through the sdk.server.url property.
            String baseUrl = "https://id-api.sdk-prod.example/";
            String mode = VS.Companion.getInstance().getPref().getString("mode");
            if (mode.equals(VS.SdkMode.STAG.toString())) {
                baseUrl = "https://api.staging.sdk-host.example/id/vihub-api/";
            } else if (mode.equals(VS.SdkMode.PROD.toString())) {
                baseUrl = "https://id-api.sdk-prod.example/";
            } else if (mode.equals(VS.SdkMode.DEV.toString())) {
                baseUrl = "https://api.dev.sdk-host.example/id/vihub-api/";
            }
            String json = "{}";
            // The refresh sends an empty JSON object; both tokens travel in headers.
            RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));

            String useragent =  "Android/" + Build.VERSION.RELEASE + " " + Build.MODEL +
                    " " + Build.MANUFACTURER + " " + VS.Companion.getDeviceName();
            // This endpoint receives the refresh token under the header name refresh-token.
            Request refreshRequest = new Request.Builder()
                    .url(ServiceUtils.baseUrl(baseUrl) + "v1/auth/refresh-token")
                    .post(body)
                    .header("Authorization", ("Bearer " + accessToken))
                    .header("refresh-token", refreshToken)
                    .header("Accept-Language", acceptLanguage)
                    .header("User-Agent", useragent)
                    .build();

            // Refresh
            Response response = client.newCall(refreshRequest).execute();
            if (response.isSuccessful()) {
                String responseData = response.body().string();
                JSONObject jsonObject = new JSONObject(responseData);
                if (jsonObject.getBoolean("status")) {
                    int errorCode = jsonObject.getInt("error_code");
                    if (errorCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        return getAccessToken(data);
                    }
                }
            }
            response.close();
            return null;
        } catch (Exception e) {
            throw new IOException(context.getString(R.string.err_refresh_token_fail), e);
        }
    }

    /**
     * Stores the refreshed tokens and lifetimes as strings and returns the access token. Example:
     * expires_in 3600 gives now + 3,600,000 − 300,000 ms, so the token counts as expired after 55
     * minutes.
     */
    private String getAccessToken(JSONObject data) throws JSONException {
        PreferenceUtils prefUtils = VS.Companion.getInstance().getPref();
        String token = data.getString("access_token");
        Long expiresIn = data.getLong("expires_in");
        String refreshToken = data.getString("refresh_token");
        Long refreshExpiresIn = data.getLong("refresh_expires_in");
        // Expire five minutes early
        Long expiredLoginTime = System.currentTimeMillis() + expiresIn * 1000 - 300000;

        // Saved before returning, so a thread waiting on the lock in intercept finds the new token
        // and skips its own refresh.
        prefUtils.saveString("access_token", token);
        prefUtils.saveString("expires_in", String.valueOf(expiresIn));
        prefUtils.saveString("refresh_token", refreshToken);
        prefUtils.saveString("refresh_expires_in", String.valueOf(refreshExpiresIn));
        prefUtils.saveString("expired_login_time", String.valueOf(expiredLoginTime));
        return token;
    }

    /**
     * Maps LocaleHelper's language constants to tags; any unmatched value gets en-US.
     */
    private String getAcceptLanguage(String lang) {
        if (lang.equals(LocaleHelper.VIETNAMESE)) {
            return "vi-VN";
        } else if (lang.equals(LocaleHelper.ENGLISH)) {
            return "en-US";
        } else if (lang.equals(LocaleHelper.THAILAND)) {
            return "th-TH";
        } else if (lang.equals(LocaleHelper.CHINESE)) {
            return "zh-CN";
        } else {
            return "en-US";
        }
    }
}

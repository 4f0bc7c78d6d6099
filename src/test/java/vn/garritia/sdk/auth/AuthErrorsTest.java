package vn.garritia.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.testing.SdkFixture.account;
import static vn.garritia.sdk.testing.SdkFixture.signIn;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.remote.AuthInterceptor;
import vn.garritia.sdk.ui.auth.activity.AuthChangePassActivity;
import vn.garritia.sdk.ui.auth.activity.AuthContainerActivity;
import vn.garritia.sdk.ui.auth.activity.AuthUnlockAccActivity;
import vn.garritia.sdk.ui.auth.activity.AuthVerifyActivity;
import vn.garritia.sdk.ui.auth.activity.ForgotPassActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;

/** The rules and error answers the auth screens handle. */
@RunWith(RobolectricTestRunner.class)
public class AuthErrorsTest extends AuthTesting {

    private long sent(String endpoint) {
        return sdk.server.requests().stream().filter(r -> r.endsWith(endpoint)).count();
    }

    /** B2: empty form (no request), wrong password (toast + label), under age (notice). */
    @Test
    public void emailLoginErrors() {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        sdk.server.settings().addProperty("ageClassification", 18);
        start();
        account("gi@example.com", "pass-7");
        makeMinor(signIn("gi@example.com", "pass-7"), "gi@example.com");
        LoginActivity login = open(LoginActivity.class, new Intent());
        long signIns = sent("v1/sdk/sign-in");

        click(login, R.id.btn_login_email);
        assertEquals(login.getString(R.string.email_require), text(login, R.id.email_err));
        sdk.idle();
        assertEquals(signIns, sent("v1/sdk/sign-in"));

        type(login, R.id.edt_email, "gi@example.com");
        type(login, R.id.edt_password, "wrong");
        click(login, R.id.btn_login_email);
        awaitToast("Email or password is incorrect");
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_invalid_user).getVisibility());
        assertEquals("Email or password is incorrect", text(login, R.id.tv_invalid_user));

        type(login, R.id.edt_password, "pass-7");
        click(login, R.id.btn_login_email);
        assertEquals(login.getString(R.string.msg_age_game, "Garritia Game", "18"), dialogMessage(awaitDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(sdk.results.isEmpty());
    }

    /** B3 play-now under age after a logout: the notice shows on the picker (no stale login screen). */
    @Test
    public void underAgePlayNowAfterLogoutShowsTheNotice() {
        sdk.server.settings().addProperty("ageClassification", 18);
        start();
        click(picker(), R.id.btn_play_now);
        sdk.awaitResult(VS.REQUEST_LOGIN_SUCCESS);
        makeMinor(pref().getString("access_token"), pref().getString("username"));
        VS.Companion.doLogout();
        sdk.awaitResult(VS.REQUEST_LOGOUT_SUCCESS);
        sdk.results.clear();

        AuthContainerActivity picker = picker();
        click(picker, R.id.btn_play_now);
        assertEquals(picker.getString(R.string.msg_age_game, "Garritia Game", "18"), dialogMessage(awaitDialog()));
        assertEquals(View.GONE, picker.findViewById(R.id.progressBar).getVisibility());
        assertTrue(sdk.results.isEmpty());
    }

    /** Server refusals and form rules on the sign-up, verify, forgot, new-password and unlock screens. */
    @Test
    public void screenErrors() {
        start();
        account("ha@example.com", "pass-8");

        LoginActivity signUp = open(LoginActivity.class, new Intent());
        type(signUp, R.id.edt_email_re, "ha@example.com");
        type(signUp, R.id.edt_password_re, "other");
        click(signUp, R.id.btn_register);
        awaitToast("This e-mail address is already registered");
        assertNull(shadowOf(signUp).getNextStartedActivity());

        Intent verifyIntent = new Intent().putExtra("email", "ha@example.com").putExtra("activity", "register");
        AuthVerifyActivity verify = open(AuthVerifyActivity.class, verifyIntent);
        type(verify, R.id.edt_code, "12345");
        click(verify, R.id.btn_continue);
        assertEquals(verify.getString(R.string.err_verify_code_regex), text(verify, R.id.code_err));
        String right = sdk.server.lastCode("ha@example.com");
        type(verify, R.id.edt_code, right.equals("000000") ? "111111" : "000000");
        click(verify, R.id.btn_continue);
        awaitToast("The code is wrong");

        ForgotPassActivity forgot = open(ForgotPassActivity.class, new Intent());
        type(forgot, R.id.edt_email, "nobody@example.com");
        click(forgot, R.id.btn_continue);
        awaitToast("No account with this e-mail address");
        assertNull(shadowOf(forgot).getNextStartedActivity());

        AuthChangePassActivity change = open(AuthChangePassActivity.class, new Intent().putExtra("email", "ha@example.com"));
        type(change, R.id.edt_password, "new-1");
        type(change, R.id.edt_re_pass, "new-2");
        type(change, R.id.edt_verify_code, "123456");
        click(change, R.id.btn_continue);
        assertEquals(change.getString(R.string.err_re_pass_not_match), text(change, R.id.re_pass_err));
        sdk.idle();
        assertEquals(0, sent("forgot-password/change-password"));

        AuthUnlockAccActivity unlock = open(AuthUnlockAccActivity.class, new Intent());
        type(unlock, R.id.edt_email, "ha@example.com");
        click(unlock, R.id.btn_continue);
        awaitToast("This account is not locked");
        assertNull(shadowOf(unlock).getNextStartedActivity());
    }

    /** A logged-out call carries no auth headers; a signed-in one carries the stored token. */
    @Test
    public void authHeadersFollowTheStoredSession() throws Exception {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        start();
        List<Headers> seen = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor())
                .addNetworkInterceptor(chain -> {
                    seen.add(chain.request().headers());
                    return chain.proceed(chain.request());
                }).build();
        Request profile = new Request.Builder().url(sdk.server.baseUrl() + "/id/vihub-api/v1/auth/profile")
                .post(RequestBody.create(new byte[0])).build();

        client.newCall(profile).execute().close();
        assertNull(seen.get(0).get("Authorization"));
        assertNull(seen.get(0).get("refresh_token"));

        account("io@example.com", "pass-9");
        String token = signIn("io@example.com", "pass-9");
        pref().saveString("access_token", token);
        client.newCall(profile).execute().close();
        assertEquals("Bearer " + token, seen.get(1).get("Authorization"));
    }
}

/*
 * Drives the auth screens into their refusal and failure paths and checks what the player is
 * shown. Each test calls start() and then does one of three things: it seeds accounts or settings
 * on sdk.server, it makes an endpoint fail, or it fills a form and taps through it. It then checks
 * the toast, the error label, the dialog, the spinner and the recorded requests. Throughout,
 * sdk.results staying empty means no login or logout result reached the game, and sent() counts
 * requests so a test can show that a rule stopped the form before the server was called.
 */
package vn.garritia.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.testing.SdkFixture.account;
import static vn.garritia.sdk.testing.SdkFixture.signIn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    /** What the screens show when the server answers HTTP 500. */
    private static final String FAULT = "HTTP 500 Internal Server Error";

    /**
     * Counts the recorded request lines that end with the endpoint. Tests compare this count
     * before and after an action to prove that no request went out.
     */
    private long sent(String endpoint) {
        return sdk.server.requests().stream().filter(r -> r.endsWith(endpoint)).count();
    }

    /** The endpoint fails, the player taps the button: the fault is shown. */
    private void faultShown(Activity screen, String endpoint, int button) {
        // Fails the endpoint before the tap, so the request that the tap sends gets the HTTP 500
        // answer. The toast checked next is that fault's message.
        sdk.server.failEndpoint(endpoint);
        click(screen, button);
        awaitToast(FAULT);
    }

    /** E-mail login: empty form (no request), wrong password (toast + label), under age (notice). */
    @Test
    public void emailLoginErrors() {
        // The other tests that log in an e-mail account directly also set allowAuthenEmail to
        // false. unverifiedLoginVerifiesAndLogsIn leaves it on, and there the login goes to the
        // code check instead.
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        sdk.server.settings().addProperty("ageClassification", 18);
        start();
        account("gi@example.com", "pass-7");
        makeMinor(signIn("gi@example.com", "pass-7"), "gi@example.com");
        LoginActivity login = open(LoginActivity.class, new Intent());
        // Baseline count of sign-in requests, so the later check counts only requests caused by
        // the empty-form tap.
        long signIns = sent("v1/sdk/sign-in");

        click(login, R.id.btn_login_email);
        assertEquals(login.getString(R.string.email_require), text(login, R.id.email_err));
        // Runs any queued work first, so that a sign-in request sent by the tap would already be
        // counted.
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
        // The notice is formatted with the game name and "18", the ageClassification set above.
        // The account was marked under age by makeMinor.
        assertEquals(login.getString(R.string.msg_age_game, "Garritia Game", "18"), dialogMessage(awaitDialog()));
        // An under-age login starts no screen and delivers no result to the game.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(sdk.results.isEmpty());
    }

    /** Play now under age after a logout: the notice shows on the picker (no stale login screen). */
    @Test
    public void underAgePlayNowAfterLogoutShowsTheNotice() {
        sdk.server.settings().addProperty("ageClassification", 18);
        start();
        click(picker(), R.id.btn_play_now);
        sdk.awaitResult(VS.REQUEST_LOGIN_SUCCESS);
        // Marks the Play Now account as under age, using the token and username that the first
        // login stored.
        makeMinor(pref().getString("access_token"), pref().getString("username"));
        VS.Companion.doLogout();
        sdk.awaitResult(VS.REQUEST_LOGOUT_SUCCESS);
        sdk.results.clear();

        AuthContainerActivity picker = picker();
        click(picker, R.id.btn_play_now);
        assertEquals(picker.getString(R.string.msg_age_game, "Garritia Game", "18"), dialogMessage(awaitDialog()));
        // The picker's spinner must be hidden again once the notice is up.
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
        // Five digits are one short of the six-digit codes used elsewhere, so the format rule
        // fills code_err.
        type(verify, R.id.edt_code, "12345");
        click(verify, R.id.btn_continue);
        assertEquals(verify.getString(R.string.err_verify_code_regex), text(verify, R.id.code_err));
        String right = sdk.server.lastCode("ha@example.com");
        // Always types a well-formed code that differs from the one the server sent. If the sent
        // code is "000000", "111111" is typed; otherwise "000000".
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
        // The two passwords differ, so the form shows the mismatch error.
        assertEquals(change.getString(R.string.err_re_pass_not_match), text(change, R.id.re_pass_err));
        sdk.idle();
        // Zero change-password requests, because the mismatch stops the form before the server is
        // called.
        assertEquals(0, sent("forgot-password/change-password"));

        AuthUnlockAccActivity unlock = open(AuthUnlockAccActivity.class, new Intent());
        type(unlock, R.id.edt_email, "ha@example.com");
        click(unlock, R.id.btn_continue);
        awaitToast("This account is not locked");
        assertNull(shadowOf(unlock).getNextStartedActivity());
    }

    /** The loading spinner stays while the sign-up request runs and goes with the answer. */
    @Test
    public void signUpShowsLoadingUntilTheAnswer() {
        start();
        LoginActivity signUp = open(LoginActivity.class, new Intent());
        type(signUp, R.id.edt_email_re, "jo@example.com");
        type(signUp, R.id.edt_password_re, "pass-10");
        click(signUp, R.id.btn_register);
        // Taken straight after the tap, the latest dialog is the loading spinner for the sign-up
        // request.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        started(signUp);
        // After the screen has started its next activity, the same dialog is no longer showing.
        assertFalse(loading.isShowing());
    }

    /** A server fault on the forgot-password request is shown. */
    @Test
    public void forgotPasswordFaultIsShown() {
        start();
        ForgotPassActivity forgot = open(ForgotPassActivity.class, new Intent());
        type(forgot, R.id.edt_email, "ka@example.com");
        faultShown(forgot, "v1/auth/forgot-password", R.id.btn_continue);
    }

    /** A server fault on the new-password request is shown. */
    @Test
    public void newPasswordFaultIsShown() {
        start();
        AuthChangePassActivity change = open(AuthChangePassActivity.class, new Intent().putExtra("email", "ka@example.com"));
        type(change, R.id.edt_password, "new-1");
        type(change, R.id.edt_re_pass, "new-1");
        type(change, R.id.edt_verify_code, "123456");
        faultShown(change, "forgot-password/change-password", R.id.btn_continue);
    }

    /** A server fault on the code check is shown. */
    @Test
    public void verifyCodeFaultIsShown() {
        start();
        AuthVerifyActivity verify = open(AuthVerifyActivity.class, new Intent().putExtra("email", "ka@example.com"));
        type(verify, R.id.edt_code, "123456");
        faultShown(verify, "v1/auth/verify", R.id.btn_continue);
    }

    /** A server fault on the unlock request is shown. */
    @Test
    public void unlockFaultIsShown() {
        start();
        AuthUnlockAccActivity unlock = open(AuthUnlockAccActivity.class, new Intent());
        type(unlock, R.id.edt_email, "ka@example.com");
        faultShown(unlock, "v1/auth/resend-unblock-code", R.id.btn_continue);
    }

    /** A server fault on resending the unlock code (after the 60 s wait) is shown. */
    @Test
    public void unlockCodeResendFaultIsShown() {
        start();
        AuthVerifyActivity verify = open(AuthVerifyActivity.class,
                new Intent().putExtra("email", "ka@example.com").putExtra("activity", "authUnlockAcc"));
        // Advances the main looper 61 s, past the 60 s wait, so tapping the resend link sends a
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        faultShown(verify, "v1/auth/resend-unblock-code", R.id.txt_resend_code);
    }

    /** Play now: a server fault on the profile after the tokens came is shown, and the spinner goes. */
    @Test
    public void playNowProfileFaultIsShown() {
        start();
        AuthContainerActivity picker = picker();
        // Play Now gets its tokens, and then the profile request fails.
        faultShown(picker, "v1/auth/profile", R.id.btn_play_now);
        // Neither path leaves the spinner running or reports a login to the game.
        assertEquals(View.GONE, picker.findViewById(R.id.progressBar).getVisibility());
        assertTrue(sdk.results.isEmpty());
    }

    /** Google: a server fault on the profile after the tokens came is shown, and the spinner goes. */
    @Test
    public void googleProfileFaultIsShown() throws Exception {
        sdk.server.settings().addProperty("allowGoogleLogin", true);
        start();
        AuthContainerActivity picker = picker();
        click(picker, R.id.btn_login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(picker).getNextStartedActivityForResult();
        // The expirationTime is in seconds, one hour ahead: for example, now = 1 000 000 s gives 1
        // 003 600. This keeps the account unexpired when it is read.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{id:'g-43', tokenId:'google-id-token-43',"
                + " email:'bo@gmail.com', expirationTime:'" + (System.currentTimeMillis() / 1000 + 3600) + "',"
                + " obfuscatedIdentifier:'g-43', grantedScopes:[]}");
        // Only the profile call fails, so the Google token exchange itself goes through first.
        sdk.server.failEndpoint("v1/auth/profile");
        shadowOf(picker).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        awaitToast(FAULT);
        assertEquals(View.GONE, picker.findViewById(R.id.progressBar).getVisibility());
        assertTrue(sdk.results.isEmpty());
    }
    /** A logged-out call carries no auth headers; a signed-in one carries the stored token. */
    @Test
    public void authHeadersFollowTheStoredSession() throws Exception {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        start();
        List<Headers> seen = new ArrayList<>();
        // AuthInterceptor adds the auth headers as an application interceptor. The network
        // interceptor runs after it and records exactly the headers that go on the wire, one entry
        // per call.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor())
                .addNetworkInterceptor(chain -> {
                    seen.add(chain.request().headers());
                    return chain.proceed(chain.request());
                }).build();
        // An empty POST to the profile path on sdk.server's base URL.
        Request profile = new Request.Builder().url(sdk.server.baseUrl() + "/id/vihub-api/v1/auth/profile")
                .post(RequestBody.create(new byte[0])).build();

        client.newCall(profile).execute().close();
        // First call, before any token is stored: neither Authorization nor refresh_token is sent.
        assertNull(seen.get(0).get("Authorization"));
        assertNull(seen.get(0).get("refresh_token"));

        account("io@example.com", "pass-9");
        String token = signIn("io@example.com", "pass-9");
        // Stores a real token from sdk.server, so the second call reads it from the session.
        pref().saveString("access_token", token);
        client.newCall(profile).execute().close();
        // The second recorded entry belongs to the second call, and it carries the stored token as
        // a Bearer value.
        assertEquals("Bearer " + token, seen.get(1).get("Authorization"));
    }
}

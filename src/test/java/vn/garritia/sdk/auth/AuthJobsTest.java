/*
 * Runs each auth flow end to end, from where it starts, through the real screens and the Google,
 * Facebook and Unity entry points. Each test seeds sdk.server, follows the Intents that each
 * screen starts by opening them with open() and started(), and types codes read back from
 * sdk.server.lastCode. It then reads the outcome from sdk.results, the stored preferences and the
 * recorded requests. A finished login is the REQUEST_LOGIN_SUCCESS result, whose data is the user
 * JSON that loginResult parses. Some tests lean on values that earlier steps stored, such as
 * tokens saved by a Play Now login or by signIn.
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
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvilia.moonlit.SEASDKManagerJava;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.auth.activity.AuthChangePassActivity;
import vn.garritia.sdk.ui.auth.activity.AuthContainerActivity;
import vn.garritia.sdk.ui.auth.activity.AuthUnlockAccActivity;
import vn.garritia.sdk.ui.auth.activity.AuthVerifyActivity;
import vn.garritia.sdk.ui.auth.activity.AuthVerifySuccessActivity;
import vn.garritia.sdk.ui.auth.activity.ForgotPassActivity;
import vn.garritia.sdk.ui.auth.activity.LoginActivity;

/** One run per flow: each from where the game or the player starts it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest extends AuthTesting {

    private JsonObject loginResult() {
        // Waits for the login success result and parses its data string as a JSON object. This
        // fails if the data is not a JSON object.
        return JsonParser.parseString((String) sdk.awaitResult(VS.REQUEST_LOGIN_SUCCESS).data).getAsJsonObject();
    }

    /** Login without a session, through the picker and e-mail login: 273 with the UserInfo, expiry kept as the server gave it. */
    @Test
    public void doLoginOpensThePickerAndEmailLoginEndsIn273() {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        start();
        String id = account("ana@example.com", "secret-1");

        AuthContainerActivity picker = picker();
        click(picker, R.id.btn_login_email);
        // Opens the login screen from the Intent the picker started; the picker finishes once it
        // has handed over.
        LoginActivity login = open(LoginActivity.class, started(picker));
        assertTrue(picker.isFinishing());
        type(login, R.id.edt_email, "ana@example.com");
        type(login, R.id.edt_password, "secret-1");
        // Taken before the tap, this is the lower bound for the stored expiry.
        long before = System.currentTimeMillis();
        click(login, R.id.btn_login_email);

        JsonObject user = loginResult();
        assertEquals(id, user.get("_id").getAsString());
        assertEquals("ana@example.com", user.get("username").getAsString());
        assertTrue(login.isFinishing());
        // the server's lifetimes (1 h, 30 d), and the expiry 5 minutes before the hour
        assertEquals("3600", pref().getString("expires_in"));
        assertEquals("2592000", pref().getString("refresh_expires_in"));
        long expiry = Long.parseLong(pref().getString("expired_login_time"));
        // 3 300 000 ms is 3600 s minus 5 minutes (3 600 000 − 300 000). The expiry must fall
        // between the two clock readings plus that amount.
        assertTrue(expiry >= before + 3_300_000L && expiry <= System.currentTimeMillis() + 3_300_000L);
    }

    /** Login with a session: a valid token logs in without a screen; one the server rejects opens the picker. */
    @Test
    public void storedTokenIsValidatedElseThePickerOpens() {
        start();
        // Play Now stores a session, which the next doLogin reuses.
        click(picker(), R.id.btn_play_now);
        String id = loginResult().get("_id").getAsString();
        sdk.results.clear();

        VS.Companion.doLogin(game);
        assertEquals(id, loginResult().get("_id").getAsString());
        // The valid stored token logs in again with the same _id and opens no screen.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Tokens that sdk.server rejects. The login then opens the picker and delivers no result.
        pref().saveString("access_token", "revoked-token");
        pref().saveString("refresh_token", "revoked-refresh");
        sdk.results.clear();
        VS.Companion.doLogin(game);
        assertEquals(AuthContainerActivity.class.getName(), started(game).getComponent().getClassName());
        assertTrue(sdk.results.isEmpty());
    }

    /** The profile, when its request fails (nothing answers): its loading dialog closes with the error. */
    @Test
    public void failedProfileRequestClosesItsLoadingDialog() {
        start();
        sdk.signInGuest("device-offline");
        // Points sdk.server.url at port 1 on the loopback address after the guest sign-in, so only
        // the profile request fails.
        System.setProperty("sdk.server.url", "http://127.0.0.1:1");
        VS.Companion.doGetProfile();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Waits for the error toast, then checks that the loading dialog shown by the profile call
        // has closed.
        sdk.await(() -> toast() != null);
        assertFalse(loading.isShowing());
    }

    /** Google: the sign-in Activity's answer goes back through the real Google Sign-In package. */
    @Test
    public void googleSignInEndsIn273() throws Exception {
        sdk.server.settings().addProperty("allowGoogleLogin", true);
        start();
        AuthContainerActivity picker = picker();
        click(picker, R.id.btn_login_google);
        ShadowActivity.IntentForResult signIn = shadowOf(picker).getNextStartedActivityForResult();

        // the account the sign-in screen returns, read by the package's own reader of its account JSON
        GoogleSignInAccount account = GoogleSignInAccount.zab("{id:'g-42', tokenId:'google-id-token-42',"
                + " email:'ana@gmail.com', expirationTime:'" + (System.currentTimeMillis() / 1000 + 3600) + "',"
                + " obfuscatedIdentifier:'g-42', grantedScopes:[]}");
        // The account and a success status are put under the extras the sign-in answer is read
        // from, then handed to the picker as its activity result.
        Intent answer = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(picker).receiveResult(signIn.intent, Activity.RESULT_OK, answer);

        // Logins that come through Google get a username starting with "google_".
        assertTrue(loginResult().get("username").getAsString().startsWith("google_"));
        assertTrue(picker.isFinishing());
    }

    /** Facebook: FacebookActivity's answer to the real LoginManager request. */
    @Test
    public void facebookSignInEndsIn273() {
        sdk.server.settings().addProperty("allowFacebookLogin", true);
        start();
        AuthContainerActivity picker = picker();
        click(picker, R.id.btn_login_facebook);
        ShadowActivity.IntentForResult signIn = shadowOf(picker).getNextStartedActivityForResult();

        // Reads back the LoginClient.Request that the picker sent, so the answer is built for that
        // same request.
        Bundle sent = signIn.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = sent.getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token uses the request's application id so that it matches the request; the optional
        // fields are left null.
        AccessToken token = new AccessToken("fb-token-7", request.getApplicationId(), "fb-user-7",
                Collections.singleton("email"), null, null, null, null, null, null);
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
        shadowOf(picker).receiveResult(signIn.intent, Activity.RESULT_OK, answer);

        // Logins that come through Facebook get a username starting with "facebook_".
        assertTrue(loginResult().get("username").getAsString().startsWith("facebook_"));
        assertTrue(picker.isFinishing());
    }

    /** Sign-up on the register tab, then the e-mailed code; the account can then log in. */
    @Test
    public void signUpThenVerifyTheEmailedCode() {
        start();
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.edt_email_re, "bo@example.com");
        type(login, R.id.edt_password_re, "pass-2");
        click(login, R.id.btn_register);

        Intent toVerify = started(login);
        // The "activity" extra tells the code screen which flow it belongs to; here it is
        // "register".
        assertEquals("register", toVerify.getStringExtra("activity"));
        AuthVerifyActivity verify = open(AuthVerifyActivity.class, toVerify);
        type(verify, R.id.edt_code, sdk.server.lastCode("bo@example.com"));
        click(verify, R.id.btn_continue);
        Dialog done = awaitDialog();
        assertEquals(verify.getString(R.string.verify_success), dialogMessage(done));
        ((ViewGroup) done.findViewById(R.id.body_dialog)).getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), started(verify).getComponent().getClassName());
        assertTrue(verify.isFinishing());
        // The registered e-mail and password now sign in on sdk.server.
        assertTrue(signIn("bo@example.com", "pass-2") != null);
    }

    /** Login answered with code 4 -> code check in the login flow: the code verifies the address and logs in (273). */
    @Test
    public void unverifiedLoginVerifiesAndLogsIn() {
        start();
        String id = account("cy@example.com", "pass-3");
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.edt_email, "cy@example.com");
        type(login, R.id.edt_password, "pass-3");
        click(login, R.id.btn_login_email);

        AuthVerifyActivity verify = open(AuthVerifyActivity.class, started(login));
        // The code screen shows the address whose login needs the code check.
        assertEquals("cy@example.com", text(verify, R.id.txt_email));
        type(verify, R.id.edt_code, sdk.server.lastCode("cy@example.com"));
        click(verify, R.id.btn_continue);
        JsonObject user = loginResult();
        assertEquals(id, user.get("_id").getAsString());
        // The code both marks the address VERIFIED and completes the login.
        assertEquals("VERIFIED", user.get("validStatus").getAsString());
    }

    /** Forgot password -> new password -> success -> login, where the new password logs in. */
    @Test
    public void forgotPasswordSetsANewOne() {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        start();
        account("di@example.com", "old-pass");
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.btn_forgot_pass);
        ForgotPassActivity forgot = open(ForgotPassActivity.class, started(login));
        type(forgot, R.id.edt_email, "di@example.com");
        click(forgot, R.id.btn_continue);

        AuthChangePassActivity change = open(AuthChangePassActivity.class, started(forgot));
        type(change, R.id.edt_password, "new-pass");
        type(change, R.id.edt_re_pass, "new-pass");
        // The code that sdk.server sent for the reset request is the one the new-password form
        // needs.
        type(change, R.id.edt_verify_code, sdk.server.lastCode("di@example.com"));
        click(change, R.id.btn_continue);

        AuthVerifySuccessActivity success = open(AuthVerifySuccessActivity.class, started(change));
        click(success, R.id.btn_back_login);
        LoginActivity again = open(LoginActivity.class, started(success));
        // The login screen opened from the success screen shows the password-recovered toast.
        assertEquals(again.getString(R.string.msg_retrivered_pass_success), toast());
        type(again, R.id.edt_email, "di@example.com");
        type(again, R.id.edt_password, "new-pass");
        click(again, R.id.btn_login_email);
        loginResult();
    }

    /** Login answered with code 2 -> unlock: the unlock code from the e-mail unlocks, and the account logs in again. */
    @Test
    public void lockedAccountIsUnlockedWithTheEmailedCode() {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        start();
        account("ed@example.com", "pass-5");
        // Locks the account, so the e-mail login leads to the unlock screen.
        sdk.server.lock("ed@example.com");
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.edt_email, "ed@example.com");
        type(login, R.id.edt_password, "pass-5");
        click(login, R.id.btn_login_email);

        AuthUnlockAccActivity unlock = open(AuthUnlockAccActivity.class, started(login));
        // The unlock screen's text mentions that the account is locked.
        assertTrue(text(unlock, R.id.unlock_acc_content).contains("locked"));
        type(unlock, R.id.edt_email, "ed@example.com");
        click(unlock, R.id.btn_continue);
        AuthVerifyActivity verify = open(AuthVerifyActivity.class, started(unlock));
        type(verify, R.id.edt_code, sdk.server.lastCode("ed@example.com"));
        click(verify, R.id.btn_continue);
        ((ViewGroup) awaitDialog().findViewById(R.id.body_dialog)).getChildAt(1).performClick();
        assertEquals(LoginActivity.class.getName(), started(verify).getComponent().getClassName());
        assertTrue(signIn("ed@example.com", "pass-5") != null);
    }

    /** The profile, when the settings want player details: the prompt opens instead of 273; saving them ends the login. */
    @Test
    public void profileWithoutPlayerDetailsAsksForThemAndSavingThemEndsIn273() {
        sdk.server.settings().addProperty("showPlayerUpdate", true);
        start();
        VS.Companion.doGetProfile();
        sdk.idle();
        assertNull(shadowOf(game).getNextStartedActivity()); // no session: nothing to refresh

        // Only now is a signed-in token stored, so this second doGetProfile has a session to work
        // with.
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        account("fa@example.com", "pass-6");
        pref().saveString("access_token", signIn("fa@example.com", "pass-6"));
        VS.Companion.doGetProfile();
        Intent prompt = started(game);
        assertEquals(CustomConfirmActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("game", prompt.getStringExtra("activity"));
        assertEquals(game.getString(R.string.msg_request_update_player), prompt.getStringExtra("msg"));
        sdk.idle();
        // While the prompt is open, no login result has been sent yet.
        assertFalse(sdk.results.stream().anyMatch(r -> r.code == VS.REQUEST_LOGIN_SUCCESS));

        CustomConfirmActivity confirm = open(CustomConfirmActivity.class, prompt);
        click(confirm, R.id.btn_ok);
        AccountActivity form = open(AccountActivity.class, started(confirm));
        sdk.await(() -> form.findViewById(R.id.edt_fullName) != null);
        type(form, R.id.edt_fullName, "Fa Lan");
        type(form, R.id.edt_birthday, "05/01/2000");
        type(form, R.id.edt_phone, "0912345678");
        click(form, R.id.btn_save);
        Intent otp = sdk.awaitStarted(form, CustomOtpActivity.class); // the server sent a code (20)
        CustomOtpActivity otpScreen = open(CustomOtpActivity.class, otp);
        // Types the code that sdk.server sent to the phone number entered on the form.
        type(otpScreen, R.id.edt_otp, sdk.server.lastCode("0912345678"));
        click(otpScreen, R.id.btn_continue);
        sdk.await(otpScreen::isFinishing);
        // Gives the form the result code and Intent that the OTP screen set, as its
        // onActivityResult would receive them.
        shadowOf(form).receiveResult(otp, shadowOf(otpScreen).getResultCode(), shadowOf(otpScreen).getResultIntent());
        sdk.await(() -> {
            // Each poll moves the clock 100 ms, more than the 80 ms delay, until the login result
            // arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the form reads the profile 80 ms after it comes
            return sdk.results.stream().anyMatch(r -> r.code == VS.REQUEST_LOGIN_SUCCESS);
        });

        JsonObject user = loginResult();
        assertEquals(game.getString(R.string.msg_update_success), toast());
        // Saving the details sets the is_updated_kyc flag and completes the login with the stored
        // custom_user_id.
        assertEquals("true", pref().getString("is_updated_kyc"));
        assertEquals(pref().getString("custom_user_id"), user.get("_id").getAsString());
    }

    /** Unity: OnLogin -> SEAOnLoginCallback(_id), OnGetAccessToken, OnLoginLout -> 276 -> SEAOnLogoutCallback("0"). */
    @Test
    public void unityLogsInReadsTheTokenAndLogsOut() {
        device();
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SEASDKManagerJava bridge = new SEASDKManagerJava(unityActivity);
        // Initialising through the bridge, followed by awaitSettings, comes before any login call.
        bridge.OnInit("en", true, false, false);
        awaitSettings();
        // With no session, the bridge reports an empty token rather than null.
        assertEquals("", bridge.OnGetAccessToken());

        bridge.OnLogin();
        AuthContainerActivity picker = open(AuthContainerActivity.class, started(unityActivity));
        click(picker, R.id.btn_play_now);
        sdk.await(() -> !UnityPlayer.getMessages().isEmpty());
        // The first Unity message carries the stored custom_user_id as the login callback's
        // argument.
        assertEquals("YGameLibGo.SEAOnLoginCallback(" + pref().getString("custom_user_id") + ")",
                UnityPlayer.getMessages().get(0).toString());
        String token = bridge.OnGetAccessToken();
        assertFalse(token.isEmpty());
        // The token the bridge reports is the one stored in preferences.
        assertEquals(pref().getString("access_token"), token);

        bridge.OnLoginLout();
        // Logging out sends the second Unity message, with argument 0.
        sdk.await(() -> UnityPlayer.getMessages().size() == 2);
        assertEquals("YGameLibGo.SEAOnLogoutCallback(0)", UnityPlayer.getMessages().get(1).toString());
        // Logout clears both tokens and posts to the logout endpoint.
        assertEquals("", bridge.OnGetAccessToken());
        assertEquals("", VS.Companion.doGetRefreshToken());
        assertTrue(sdk.server.requests().contains("POST /id/vihub-api/v1/auth/logout"));
    }
}

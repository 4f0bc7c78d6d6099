/*
 * Drives linking and unlinking of social accounts from start to finish under Robolectric, through
 * three entry points: the game's VS.Companion calls, the Unity-side SEASDKManagerJava, and
 * AccountLinkingActivity. Each test first builds a signed-in player through the service API with
 * socialPlayer, passwordPlayer or startSession. It then feeds the sign-in screen's result Intent
 * back, either through VS.Companion.onActivityResult or the screen's receiveResult, and waits for
 * the game result and the stored profile. The test opens confirm and password screens by hand from
 * the Intents the code started, and runs later because the code posts its steps with delays. Every
 * opened screen is kept in opened for closeScreens, and the static bus and helper are cleared on
 * both sides of each test.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.account.AccountCentreTest.string;
import static vn.garritia.sdk.account.AccountCentreTest.toast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.Gson;
import com.selvilia.moonlit.SEASDKManagerJava;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.account.AccountLinkingRequest;
import vn.garritia.sdk.data.model.account.RegisterRequest;
import vn.garritia.sdk.data.model.account.SocialRequest;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.model.account.UserSocialInfo;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.helpers.AccountLinkingHelper;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountLinkingActivity;
import vn.garritia.sdk.ui.account.activity.AccountPasswordVerifyActivity;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;

/** Binding from the game and the Unity bridge, and the linking screen with its password check. */
@RunWith(RobolectricTestRunner.class)
public class LinkingTest {

    /**
     * JUnit makes a new test instance, and with it a new fixture, for every test. The tests use
     * sdk.game as the host activity, sdk.server as the backing server and sdk.results as the game
     * results received so far.
     */
    @Rule
    public final SdkFixture sdk = new SdkFixture();


    @Before
    public void startClean() {
        // This runs before startGame, so nothing an earlier test left on the bus or in the helper
        // reaches this test's first observers.
        clearBus();
        sdk.startGame();
    }

    /** Screens left open would keep observing the shared event bus in the next test. */
    @After
    public void closeScreens() {
        // Controllers are destroyed newest first, the reverse of opening order, so a screen is
        // gone before the screen that started it.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
        clearBus();
    }

    /** Statics outlive a test: the game-side helper's forever-observer and the bus's last event (replayed to new observers). */
    private static void clearBus() {
        AccountLinkingHelper.onDestroy();
        CallbackEventBus.post(null);
    }

    // ---- from the game ---------------------------------------------------------------------------

    @Test
    public void gameBindsGoogle() throws Exception {
        // The player signs in with Facebook first, because binding needs a signed-in player, as
        // bindingIsRefusedSignedOutAndForAGoogleAccountOfAnotherPlayer shows.
        socialPlayer("FACEBOOK", "fb-100");

        VS.Companion.doBindingAccountGG();
        // Binding starts Google's sign-in screen for a result on the game activity, and the same
        // request code 1001 is passed back on the next call.
        IntentForResult signIn = shadowOf(sdk.game).getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);
        // the game forwards the sign-in screen's answer, as the host must
        VS.Companion.onActivityResult(1001, Activity.RESULT_OK, googleSignIn("gg-200"));

        // Result 279 carries the new link as a JSON string holding sns and sns_user_id.
        JSONObject data = new JSONObject((String) sdk.awaitResult(279).data);
        assertEquals("GOOGLE", data.getString("sns"));
        assertEquals("gg-200", data.getString("sns_user_id"));
        assertEquals("Account linked", toast());
        // This is polled rather than read once, because the stored user_object changes after the
        // result and toast are already out.
        sdk.await(() -> linked("GOOGLE")); // the stored profile is refreshed
    }

    @Test
    public void unityBindsFacebookThroughTheLoginManagerCallback() throws Exception {
        socialPlayer("GOOGLE", "gg-300");

        // The method is called as Unity would call it, and it starts FacebookActivity for a
        // result.
        new SEASDKManagerJava(sdk.game).OnBindngFacebook();
        IntentForResult login = shadowOf(sdk.game).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The answer uses the request code FacebookActivity was started with, so onActivityResult
        // hands it on to the Facebook login callback.
        VS.Companion.onActivityResult(login.requestCode, Activity.RESULT_OK, facebookLogin(login.intent, "fb-400"));

        JSONObject data = new JSONObject((String) sdk.awaitResult(279).data);
        assertEquals("FACEBOOK", data.getString("sns"));
        assertEquals("fb-400", data.getString("sns_user_id"));
        sdk.await(() -> linked("FACEBOOK"));
        assertTrue(UnityPlayer.getMessages().isEmpty()); // Unity only logs 279
    }

    @Test
    public void gameUnbindsOnlyWhileBothSocialAccountsAreLinked() throws Exception {
        // The varargs come in pairs after the sign-in account: FACEBOOK fb-500 signs in, then
        // GOOGLE gg-500 is linked on top, so both are connected.
        socialPlayer("FACEBOOK", "fb-500", "GOOGLE", "gg-500");

        // Unbinding first starts the confirm screen; confirm presses OK and runs the delayed
        // unlink.
        VS.Companion.doUnBindingAccountGG();
        confirm(shadowOf(sdk.game).getNextStartedActivity());
        // Result 280 carries the unlinked type as a JSON string, which is why the expected value
        // keeps its quotes.
        assertEquals("\"GOOGLE\"", sdk.awaitResult(280).data);
        assertEquals("Account unlinked", toast());
        sdk.await(() -> !linked("GOOGLE"));

        // Facebook is now the only one: the rule refuses with a notice and asks the server nothing
        VS.Companion.doUnBindingAccountFB();
        confirm(shadowOf(sdk.game).getNextStartedActivity());
        // The refusal is a dialog, and its message is read from the body by dialogText.
        assertEquals(string(R.string.v2_msg_unlink_account_notify), dialogText());
        // Exactly one 280 is still present, the one from the Google unlink, so the refused
        // Facebook unlink reported nothing.
        assertEquals(1, sdk.results.stream().filter(r -> r.code == 280).count());
        assertTrue(linked("FACEBOOK"));
    }

    @Test
    public void gameBindingOfAnAccountWithAPasswordWaitsForIt() throws Exception {
        // The e-mail account has a password, so linking Google must first pass a password check.
        passwordPlayer("keeper@example.com", "pass-1234");

        VS.Companion.doBindingAccountGG();
        // Google's sign-in is not started here; a password screen tagged accountLinkingMain is
        // started for a result instead.
        Intent check = shadowOf(sdk.game).getNextStartedActivityForResult().intent;
        assertEquals("accountLinkingMain", check.getStringExtra("activity"));
        // The screen is opened by hand from the started Intent, as the system would open it.
        AccountPasswordVerifyActivity screen = open(AccountPasswordVerifyActivity.class, check);
        assertEquals("Enter your password to link your GOOGLE account",
                ((TextView) screen.findViewById(R.id.verify_password)).getText().toString());

        // nothing typed: the rule stops it before any call
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(string(R.string.err_password_require), text(screen, R.id.err_text));

        // A wrong password goes to the server; the screen stays open and no sign-in screen is
        // started.
        typeAndOk(screen, "not-it");
        sdk.await(() -> string(R.string.msg_account_verify_pass_err).equals(toast()));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(sdk.game).getNextStartedActivityForResult());

        later(5_000); // the button is off for 5 s after each press
        typeAndOk(screen, "pass-1234");
        // Only after the right password finishes the screen does the game start Google's sign-in
        // with request code 1001.
        sdk.await(screen::isFinishing);
        assertEquals(1001, shadowOf(sdk.game).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void bindingIsRefusedSignedOutAndForAGoogleAccountOfAnotherPlayer() throws Exception {
        // No player is signed in yet, so the call only shows a toast and starts nothing.
        VS.Companion.doBindingAccountGG();
        assertEquals(string(R.string.msg_check_login_link_account), toast());
        assertNull(shadowOf(sdk.game).getNextStartedActivityForResult());

        // Signing in with Google makes gg-taken a player of its own; the next socialPlayer call
        // switches the session to a Facebook player, who then tries to bind that same Google
        // account.
        socialPlayer("GOOGLE", "gg-taken");
        socialPlayer("FACEBOOK", "fb-600");
        VS.Companion.doBindingAccountGG();
        VS.Companion.onActivityResult(shadowOf(sdk.game).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_OK, googleSignIn("gg-taken"));
        sdk.await(() -> string(R.string.msg_account_link_err).equals(toast())); // 409
        // A refused link gives no 279 result and leaves GOOGLE unconnected in the stored profile.
        assertTrue(sdk.results.stream().noneMatch(r -> r.code == 279));
        assertFalse(linked("GOOGLE"));
    }

    // ---- the linking screen -----------------------------------------------------------------------

    @Test
    public void linkingScreenBindsGoogleAndFacebook() throws Exception {
        // This is a guest with no social links. startSession(null) keeps the tokens signInGuest
        // already stored and only runs doLogin.
        sdk.signInGuest("device-linking");
        startSession(null);
        AccountLinkingActivity screen = open(AccountLinkingActivity.class, new Intent(sdk.game, AccountLinkingActivity.class));
        // Unbound rows show the not-bound hint and a bind label.
        assertEquals(string(R.string.v2_lbl_not_bind), ((TextView) screen.findViewById(R.id.edt_google)).getHint().toString());
        assertEquals(string(R.string.v2_btn_bind), text(screen, R.id.txt_google_linking));
        assertEquals(string(R.string.v2_btn_bind), text(screen, R.id.txt_facebook_linking));

        screen.findViewById(R.id.btn_google_linking).performClick();
        IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // Here the screen itself receives the sign-in result, not VS.Companion.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, googleSignIn("gg-700"));
        assertEquals("gg-700", new JSONObject((String) sdk.awaitResult(279).data).getString("sns_user_id"));
        // The toast and the row refresh are posted with a delay, so 100 ms are run before they are
        // read.
        later(100);
        assertEquals("Account linked", toast());
        sdk.await(() -> string(R.string.v2_btn_unbind).equals(text(screen, R.id.txt_google_linking)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_google).getVisibility());

        // Facebook's answer comes back through the screen's own callback manager
        sdk.results.clear();
        screen.findViewById(R.id.btn_facebook_linking).performClick();
        IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, facebookLogin(login.intent, "fb-700"));
        assertEquals("fb-700", new JSONObject((String) sdk.awaitResult(279).data).getString("sns_user_id"));
        later(100);
        sdk.await(() -> string(R.string.v2_btn_unbind).equals(text(screen, R.id.txt_facebook_linking)));
    }

    @Test
    public void linkingScreenUnlinksOnlyWhileBothAreLinked() throws Exception {
        // Both accounts start linked, so both rows show unbind and their icons.
        socialPlayer("FACEBOOK", "fb-800", "GOOGLE", "gg-800");
        AccountLinkingActivity screen = open(AccountLinkingActivity.class, new Intent(sdk.game, AccountLinkingActivity.class));
        assertEquals(string(R.string.lbl_linked), text(screen, R.id.edt_google)); // no name or e-mail given
        assertEquals(string(R.string.v2_btn_unbind), text(screen, R.id.txt_google_linking));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.icon_facebook).getVisibility());

        // On a bound row the same button unlinks, through the same confirm screen the game uses.
        screen.findViewById(R.id.btn_google_linking).performClick();
        confirm(shadowOf(screen).getNextStartedActivity());
        assertEquals("\"GOOGLE\"", sdk.awaitResult(280).data);
        assertEquals("Account unlinked", toast());
        sdk.await(() -> string(R.string.v2_btn_bind).equals(text(screen, R.id.txt_google_linking)));

        // Facebook is now the only link, so this gives the same refusal dialog as the game call
        // does.
        screen.findViewById(R.id.btn_facebook_linking).performClick();
        confirm(shadowOf(screen).getNextStartedActivity());
        assertEquals(string(R.string.v2_msg_unlink_account_notify), dialogText());
        assertEquals(1, sdk.results.stream().filter(r -> r.code == 280).count());
    }

    @Test
    public void linkingScreenAsksThePasswordBeforeUnlinking() throws Exception {
        // A password account with Facebook linked must give its password between the confirm and
        // the unlink.
        passwordPlayer("owner@example.com", "pass-5678", "FACEBOOK", "fb-900");
        AccountLinkingActivity screen = open(AccountLinkingActivity.class, new Intent(sdk.game, AccountLinkingActivity.class));

        screen.findViewById(R.id.btn_facebook_linking).performClick();
        confirm(shadowOf(screen).getNextStartedActivity());
        // After OK, the screen starts the password check with type unlinkAccount.
        Intent check = shadowOf(screen).getNextStartedActivity();
        assertEquals("unlinkAccount", check.getStringExtra("type"));
        AccountPasswordVerifyActivity verify = open(AccountPasswordVerifyActivity.class, check);
        typeAndOk(verify, "pass-5678");
        sdk.await(verify::isFinishing);
        // This runs the unlink the linking screen posts after the verify screen finishes.
        later(100);
        assertEquals("\"FACEBOOK\"", sdk.awaitResult(280).data);
        sdk.await(() -> !linked("FACEBOOK"));
    }

    @Test
    public void gameLinkingOpenedAgainAfterItsScreensAreGoneReplaysNoOldEvent() throws Exception {
        // The account has a password and both social links, so unlinking Google from the game goes
        // through confirm and then the password check.
        passwordPlayer("again@example.com", "pass-1357", "FACEBOOK", "fb-650", "GOOGLE", "gg-650");
        VS.Companion.doUnBindingAccountGG();
        confirm(shadowOf(sdk.game).getNextStartedActivity());
        opened.remove(opened.size() - 1).pause().stop().destroy(); // the finished screen stops: onDestroy
        AccountPasswordVerifyActivity verify = open(AccountPasswordVerifyActivity.class, shadowOf(sdk.game).getNextStartedActivity());
        typeAndOk(verify, "pass-1357");
        sdk.await(verify::isFinishing); // its verified unlink is the bus's last event
        opened.remove(opened.size() - 1).pause().stop().destroy();

        // The dialog record is reset so that only a dialog shown by the next call would count.
        ShadowDialog.reset();
        VS.Companion.doUnBindingAccountFB();
        assertNull(ShadowDialog.getLatestDialog()); // no unlink started, only the confirm screen
        assertEquals(string(R.string.msg_unlink_account_request), shadowOf(sdk.game).getNextStartedActivity().getStringExtra("msg"));
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** Signs in with a social account (made on first use), links the others given, then the game's doLogin picks the session up. */
    private void socialPlayer(String type, String id, String... otherLinks) {
        // The id is sent as the social token; the test server uses it to tell social accounts
        // apart, as the sns_user_id checks and the gg-taken refusal depend on.
        SocialRequest request = new SocialRequest();
        request.type = type;
        request.token = id;
        request.client_id = clientId();
        // blockingFirst makes the sign-in synchronous, so its tokens are ready before the session
        // is stored.
        startSession(ServiceUtils.createSgameService().signInSocial(request).blockingFirst(), otherLinks);
    }

    /**
     * Registers an e-mail account with a password, logs it in through the API, and starts the
     * session with the given link pairs.
     */
    private void passwordPlayer(String email, String password, String... links) {
        // The fixture's server setting is changed before the account is registered and logged in.
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        RegisterRequest register = new RegisterRequest();
        register.email = email;
        register.password = password;
        register.client_id = clientId();
        register.is_18age_accepted = "";
        register.is_terms_accepted = "";
        VSService service = ServiceUtils.createSgameService();
        assertTrue(service.register(register).blockingFirst().getStatus());
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        form.put("client_id", clientId());
        // startSession keeps the tokens from the login answer.
        startSession(service.login(form).blockingFirst(), links);
    }

    /** Keeps the session's tokens (none: already kept), links the given social accounts, then the game's doLogin. */
    private void startSession(LoginResponse login, String... links) {
        // The tokens go into the SDK's own preferences before doLogin runs.
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        if (login != null) {
            pref.saveString("access_token", login.getData().getAccessToken());
            pref.saveString("refresh_token", login.getData().getRefresh_token());
        }
        // links is read in pairs, type then token, so its length must be even; an odd length
        // throws ArrayIndexOutOfBoundsException at links[i + 1].
        for (int i = 0; i < links.length; i += 2) {
            AccountLinkingRequest link = new AccountLinkingRequest();
            link.type = links[i];
            link.token = links[i + 1];
            link.client_id = clientId();
            // Each link is made through the API with the session just stored, before doLogin, so
            // the profile doLogin loads already lists it.
            assertTrue(ServiceUtils.createSgameService().linkSocial(link).blockingFirst().getStatus());
        }
        // The results are cleared on both sides of the wait for 273, so assertions see only
        // results caused after the session started.
        sdk.results.clear();
        VS.Companion.doLogin(sdk.game);
        sdk.awaitResult(273);
        sdk.results.clear();
    }

    /** The result Intent of Google's sign-in screen: the account with its ID token, as GoogleSignIn reads it. */
    private static Intent googleSignIn(String idToken) throws Exception {
        // The expiry is in epoch seconds one hour ahead, for example 1700000000 + 3600 =
        // 1700003600, so the account is not expired when it is read.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{id:'g-" + idToken + "', tokenId:'" + idToken
                + "', email:'" + idToken + "@gmail.example', obfuscatedIdentifier:'g-" + idToken + "', expirationTime:'"
                + (System.currentTimeMillis() / 1000 + 3600) + "', grantedScopes:['email','profile']}");
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** The result Intent of FacebookActivity: its own request answered with an access token. */
    private static Intent facebookLogin(Intent loginIntent, String token) {
        // The request FacebookActivity was started with is read back, so the token carries that
        // request's application id and permissions and the result answers that request.
        LoginClient.Request request = loginIntent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken accessToken = new AccessToken(token, request.getApplicationId(), "fb-user-" + token,
                request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, accessToken));
    }

    /**
     * This holds the controller of every screen open built, in opening order, for closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private <A extends Activity> A open(Class<A> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before it is used.
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        // This runs whatever the screen queued while starting.
        sdk.idle();
        return screen.get();
    }

    /** Opens the confirm screen the code started and presses OK; the unlink it confirms runs 100 ms later. */
    private void confirm(Intent intent) {
        // Every unlink confirm carries this message, so a wrong Intent fails here.
        assertEquals(string(R.string.msg_unlink_account_request), intent.getStringExtra("msg"));
        CustomConfirmActivity screen = open(CustomConfirmActivity.class, intent);
        screen.findViewById(R.id.btn_ok).performClick();
        // The finish is checked at once, so an OK press that did nothing fails here and not in a
        // later wait.
        assertTrue(screen.isFinishing());
        later(100);
    }

    /** Runs what the main looper has queued for the next ms milliseconds (the code posts with delays). */
    private void later(long ms) {
        // idleFor moves the paused main looper's clock forward and runs, in order, every task that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void typeAndOk(Activity screen, String password) {
        ((TextView) screen.findViewById(R.id.edt_password)).setText(password);
        screen.findViewById(R.id.btn_ok).performClick();
    }

    /**
     * Returns connected for the first entry of that type in the stored user_object; a type not
     * listed counts as not linked.
     */
    private boolean linked(String type) {
        String json = VS.Companion.getInstance().getPref().getString("user_object", "");
        for (UserSocialInfo social : new Gson().fromJson(json, UserProfile.class).getData().getSocialInfo()) {
            if (type.equals(social.type)) return social.connected;
        }
        return false;
    }

    private static String clientId() {
        // The client id comes from the SDK's string resources and is sent with every request these
        // helpers build.
        return VS.Companion.getStringResource(R.string.currentAppClientID);
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /** The message line DialogHelper adds to its dialog's body. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        android.view.ViewGroup body = dialog.findViewById(R.id.body_dialog);
        // The message is the second-to-last child of body_dialog, so this depends on that layout
        // order.
        return ((TextView) body.getChildAt(body.getChildCount() - 2)).getText().toString();
    }
}

/*
 * Base class the auth tests extend: it starts the game through the SdkFixture rule, then drives
 * the SDK's screens by view id and reads back toasts and dialogs. start() must run before
 * picker(), because picker() uses the game field that start() sets. awaitSettings() holds start()
 * until the downloaded settings have filled allow_basic_login. The helpers share the fixture's
 * server and the SDK's preferences. makeMinor briefly swaps the stored access token so it can act
 * on another account.
 */
package vn.garritia.sdk.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;


import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.auth.activity.AuthContainerActivity;

/** What the auth tests share: a started game, the screens as a player drives them, and a few accounts. */
abstract class AuthTesting {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    Activity game;

    /** What the device has before any game code runs: its id, and the app's providers (Facebook's initialises its SDK). */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** The game starts the SDK. */
    Activity start() {
        device();
        game = sdk.startGame();
        awaitSettings();
        return game;
    }

    void awaitSettings() {
        // An empty allow_basic_login means the settings answer has not been stored yet, and tests
        // that read login options would race it.
        sdk.await(() -> !pref().getString("allow_basic_login").isEmpty());
    }

    PreferenceUtils pref() {
        return VS.Companion.getInstance().getPref();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume so its views exist. idle then
        // runs the work it posted before the test clicks anything.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        sdk.idle();
        return activity;
    }

    /** The next screen the activity starts, waiting for the server round trip. */
    Intent started(Activity from) {
        // Peeking keeps the wait from consuming the intent. getNextStartedActivity then removes
        // it, so a second call returns the following one.
        sdk.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The game asks for a login and no session is stored: the login picker. */
    AuthContainerActivity picker() {
        VS.Companion.doLogin(game);
        return open(AuthContainerActivity.class, started(game));
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the SDK's latest toast (a custom view, not makeText). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null while no toast has been shown, so awaitToast keeps waiting instead of
        // failing.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    void awaitToast(String expected) {
        // Writing expected.equals(toast()) means the comparison never throws while toast() is
        // still null.
        sdk.await(() -> expected.equals(toast()));
    }

    /** The latest titled SDK dialog (not the loading spinner) once it shows. */
    Dialog awaitDialog() {
        // All three checks read the current latest dialog. A dialog without
        // R.id.dialog_header_title, or one already dismissed, never ends the wait.
        sdk.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_header_title) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage(Dialog dialog) {
        ViewGroup body = dialog.findViewById(R.id.body_dialog);
        // The message is the body's first child or, when that child is a layout, the layout's
        // first child. Any deeper nesting would throw ClassCastException.
        TextView message = body.getChildAt(0) instanceof TextView ? (TextView) body.getChildAt(0)
                : (TextView) ((ViewGroup) body.getChildAt(0)).getChildAt(0);
        return message.getText().toString();
    }

    /** Gives the account behind the token a birth date that makes it under age (confirmed by the OTP). */
    void makeMinor(String token, String otpAddress) {
        String before = pref().getString("access_token");
        pref().saveString("access_token", token);
        VSService service = ServiceUtils.createSgameService();
        Map<String, String> form = new HashMap<>();
        form.put("full_name", "Young Player");
        form.put("dob", "01/01/2016");
        // The first call sends the form alone. The second repeats the same form with the latest
        // code sdk.server recorded for otpAddress, so the order of the two calls matters.
        service.updateProfile(form).blockingFirst();
        form.put("otp", sdk.server.lastCode(otpAddress));
        service.updateProfile(form).blockingFirst();
        // Putting back the token read at the start leaves the caller's own session stored as it
        // was.
        pref().saveString("access_token", before);
    }
}

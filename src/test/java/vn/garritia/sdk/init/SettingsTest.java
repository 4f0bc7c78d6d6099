/*
 * Robolectric tests that check how the SDK's settings fetch, language switch, custom event
 * tracking and OneSignal start-up turn into preference values, string resources, server records,
 * recorded Firebase Analytics events and OneSignal state. Each test starts the game through the
 * fixture and, where needed, edits the server's settings object before or after start-up. It then
 * calls into VS and waits for the asynchronous effect before asserting. The @Before step resets
 * the process-wide Firebase and OneSignal state, so event counts and app ids from one test do not
 * reach the next.
 */
package vn.garritia.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonObject;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.account.PlayNowRequest;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.helpers.LocaleHelper;
import vn.garritia.sdk.testing.SdkFixture;

/** Language, settings, custom tracking and the OneSignal set-up. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The JUnit rule wraps every test and supplies the game activity, the local server and the
     * wait helpers used below.
     */
    @Rule
    public SdkFixture sdk = new SdkFixture();

    /**
     * Its recorded events are cleared before each test, so event counts in the assertions cover
     * only the current test.
     */
    private FirebaseAnalytics analytics;

    @Before
    public void cleanStandIns() {
        // The game owns its FirebaseApp (from its google-services values); the SDK only uses it.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            // Initialising only when no FirebaseApp exists avoids creating a second default app in
            // the same process, which Firebase refuses with an exception; the options only have to
            // satisfy the builder.
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                    .setApplicationId("1:100:android:garritia").setApiKey("stand-in").setProjectId("garritia").build());
        }
        analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The instance keeps every event logged through it, so clearing it here makes
        // customEventReachesTheBackendAndFirebaseOnlyWhileSettingsAllowIt start counting from
        // zero.
        analytics.getEvents().clear();
        // Clearing the app id lets settingsLandInThePreferencesTheScreensRead assert null before
        // any settings supply one.
        OneSignal.setAppId(null);
    }

    private PreferenceUtils pref() {
        // Looked up on each call rather than cached, so it always reads the preferences of
        // whatever instance VS holds at that moment.
        return VS.Companion.getInstance().getPref();
    }

    private List<JsonObject> events(String name) {
        // Every recorded event must carry event_name, or the getAsString call on a missing member
        // throws while filtering.
        return sdk.server.events().stream().filter(e -> e.get("event_name").getAsString().equals(name)).toList();
    }

    @Test
    public void settingsLandInThePreferencesTheScreensRead() {
        sdk.startGame();
        // The first settings fetch stores basic login as "true"; waiting on it marks the start-up
        // fetch as done before the defaults are checked.
        sdk.await(() -> "true".equals(pref().getString("allow_basic_login")));
        assertEquals("false", pref().getString("allow_google_login"));
        assertNull(OneSignal.getAppId());

        // The settings object is the one the server answers with, so the properties added below
        // only show up after the next getSettings call.
        JsonObject s = sdk.server.settings();
        s.addProperty("allowGoogleLogin", true);
        s.addProperty("companyCode", "THS");
        s.addProperty("ageClassification", 18);
        s.addProperty("appName", "Moonlit Saga");
        s.addProperty("showWarningAgeAndPlayTime", true);
        s.addProperty("warningMessage", "Play at most 180 minutes a day");
        s.addProperty("updateInvoiceInfomation", true);
        // A JSON null for this URL is stored as an empty string, as the last block of assertions
        // shows.
        s.add("urlCheckAgreeTAndCAndPP", null);
        VS.Companion.getSettings();
        // Waiting on the company code, a value this test adds, marks the second fetch as stored;
        // the other new values are read only after it.
        sdk.await(() -> "THS".equals(pref().getString("company_code")));

        assertEquals("true", pref().getString("allow_google_login"));
        assertEquals("18", pref().getString("game_age"));
        assertEquals("Moonlit Saga", pref().getString("game_name"));
        assertEquals("true", pref().getString("show_age_play_time"));
        assertEquals("Play at most 180 minutes a day", pref().getString("age_play_time_warning"));
        // updateInvoiceInfomation is stored under show_request_order_info, the key the purchase
        // flow reads in PaymentTest.
        assertEquals("true", pref().getString("show_request_order_info"));
        assertEquals("", pref().getString("url_check_agree_tcpp"));
        assertEquals("true", pref().getString("allow_verify_email"));
    }

    @Test
    public void languageChangeSwitchesStringsAndTellsTheServer() {
        sdk.startGame();
        PlayNowRequest guest = new PlayNowRequest();
        guest.device_id = "device-lang";
        guest.client_id = "sdk-demo-client";
        // A guest login straight through the service yields tokens; saving them lets the SDK's
        // later profile update be sent as this player.
        LoginResponse login = ServiceUtils.createSgameService().playNow(guest).blockingFirst();
        pref().saveString("access_token", login.getData().getAccessToken());
        pref().saveString("refresh_token", login.getData().getRefresh_token());
        assertEquals("Upgrade", VS.Companion.getStringResource(R.string.btn_upgrade));

        // With a null context the switch still changes the SDK strings, and "vi-VN" is stored as
        // "vi" with its region dropped.
        VS.Companion.doChangeLanguage("vi-VN", null);
        assertEquals("Nâng cấp", VS.Companion.getStringResource(R.string.btn_upgrade));
        assertEquals("vi", LocaleHelper.getLang(sdk.game));
        // The server side is updated asynchronously, so the profile is polled until its language
        // matches.
        sdk.await(() -> "vi".equals(ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getLanguage()));

        // The same switch with the game activity passed in, reversing to English.
        VS.Companion.doChangeLanguage("en", sdk.game);
        assertEquals("Upgrade", VS.Companion.getStringResource(R.string.btn_upgrade));
        sdk.await(() -> "en".equals(ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getLanguage()));
    }

    @Test
    public void languageChangeStillTellsTheServerOnceTheHelperIsCollected() {
        sdk.startGame();
        sdk.signInGuest("device-lang-gc");
        // Looping until a fresh weakly held object is cleared proves at least one garbage
        // collection has run, so anything the SDK holds only weakly is gone before the language
        // change.
        WeakReference<Object> probe = new WeakReference<>(new Object());
        while (probe.get() != null) {
            System.gc();
        }

        VS.Companion.doChangeLanguage("th", null);
        sdk.await(() -> "th".equals(ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getLanguage()));
    }

    @Test
    public void customEventReachesTheBackendAndFirebaseOnlyWhileSettingsAllowIt() {
        // Set before startGame so the very first settings fetch turns Firebase tracking on.
        sdk.server.settings().addProperty("trackingFirebase", true);
        sdk.startGame();
        sdk.await(() -> "true".equals(pref().getString("tracking_firebase_analytics")));

        Map<String, Object> values = new HashMap<>();
        values.put("level", 12);
        values.put("map", "forest");
        VS.Companion.doAFCustomTracking("level_up", values);
        sdk.await(() -> events("level_up").size() == 1);
        JsonObject event = events("level_up").get(0);
        // The backend event carries the SDK's client id, and the values map arrives under
        // event_data with the integer level kept as a number.
        assertEquals("sdk-demo-client", event.get("client_id").getAsString());
        assertEquals(12, event.getAsJsonObject("event_data").get("level").getAsInt());
        assertEquals("forest", event.getAsJsonObject("event_data").get("map").getAsString());
        // Exactly one Firebase event, named after the custom event, with its values copied into
        // the Bundle.
        assertEquals(1, analytics.getEvents().size());
        Bundle params = analytics.getEvents().get(0).params;
        assertEquals("level_up", analytics.getEvents().get(0).name);
        assertEquals(12, params.getInt("level"));

        // Internal events go to the backend only.
        VS.Companion.doAFCustomTracking("af_kyc_action", new HashMap<>(), true);
        sdk.await(() -> events("af_kyc_action").size() == 1);
        assertEquals(1, analytics.getEvents().size());

        // Settings turn Firebase off: the backend still gets the event.
        sdk.server.settings().addProperty("trackingFirebase", false);
        VS.Companion.getSettings();
        // Waits for the refetched settings to store "false" before sending again, so the next
        // event is judged under the new setting.
        sdk.await(() -> "false".equals(pref().getString("tracking_firebase_analytics")));
        VS.Companion.doAFCustomTracking("level_up", values);
        sdk.await(() -> events("level_up").size() == 2);
        // The backend now has two level_up events but Firebase still has only the one from before
        // tracking was switched off.
        assertEquals(1, analytics.getEvents().size());
    }

    @Test
    public void oneSignalStartsWithTheSettingsAppIdAndReportsOpenedPushes() {
        // The OneSignal app id comes from the settings fetched at start-up; the SDK saves it to
        // preferences and hands it to OneSignal.
        sdk.server.settings().addProperty("onesignalAppId", "os-garritia-1");
        sdk.startGame();
        sdk.await(() -> "os-garritia-1".equals(OneSignal.getAppId()));
        assertEquals("os-garritia-1", pref().getString("onesignal_app_id"));
        assertNotNull(OneSignal.getContext());
        // OneSignal gets the SDK language, English by default, and a foreground handler is
        // registered along with the app id.
        assertEquals("en", OneSignal.getLanguage());
        assertNotNull(OneSignal.getNotificationWillShowInForegroundHandler());

        OSNotification push = new OSNotification("n-1", "Gift", "Your daily gift is ready");
        // Calling the opened handler directly acts as a tap on a push; the SDK turns it into a
        // result for the game under REQUEST_OPEN_NOTIFY_ONESIGNAL.
        OneSignal.getNotificationOpenedHandler().notificationOpened(
                new OSNotificationOpenedResult(push, new OSNotificationAction("open")));
        String data = (String) sdk.awaitResult(VS.REQUEST_OPEN_NOTIFY_ONESIGNAL).data;
        // The result data is text that starts with "{notification: " and includes the push body.
        assertTrue(data, data.startsWith("{notification: ") && data.contains("Your daily gift is ready"));
    }
}

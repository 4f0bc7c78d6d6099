/*
 * One Robolectric test drives the Unity bridge SEASDKManagerJava through init, the floating
 * widget, a language switch and a custom event, each step relying on the state the earlier ones
 * left. The app version is set below the server's minimum so that init's version check opens the
 * upgrade screen. The result is then read from the next started activity's intent.
 */
package vn.garritia.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selvilia.moonlit.SEASDKManagerJava;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.testing.SdkFixture;

/** The Unity bridge's OnInit, OnSwitchLanguage and OnAFCustomTracking. */
@RunWith(RobolectricTestRunner.class)
public class UnityInitTest {

    /**
     * The JUnit rule wraps the test and supplies the server and the wait helpers.
     */
    @Rule
    public SdkFixture sdk = new SdkFixture();

    @Test
    public void unityInitLanguageAndTrackingReachTheSdk() {
        // App version 1.0.0 against a server minimum of 9.0 makes init's version check start the
        // forced upgrade screen.
        InitTest.setAppVersion("1.0.0");
        sdk.server.setVersions("9.0", null, "https://store.example/garritia", null);
        // VS is initialised with the application before the bridge is built on the activity, the
        // order a host game follows.
        VS.Companion.init(RuntimeEnvironment.getApplication());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SEASDKManagerJava bridge = new SEASDKManagerJava(game);

        // A release build (isDebug false) with notifications off, on staging.
        bridge.OnInit("vi", false, false, false);
        assertEquals("STAG", VS.Companion.getInstance().getPref().getString("mode"));
        assertEquals("Nâng cấp", VS.Companion.getStringResource(R.string.btn_upgrade));
        // The upgrade screen is started asynchronously after the version check answers, so the
        // test waits for it to be queued.
        sdk.await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent update = shadowOf(game).getNextStartedActivity();
        // The upgrade intent carries the server's version check response as JSON under
        // forceUpgradeData, and its data names the ANDROID platform.
        JsonObject checked = JsonParser.parseString(update.getStringExtra("forceUpgradeData")).getAsJsonObject();
        assertEquals("ANDROID", checked.getAsJsonObject("data").get("platform").getAsString());

        // The float button is not switched off by the notification flag.
        ShadowLog.clear();
        bridge.OnONFloatWidget();
        assertTrue(ShadowLog.getLogsForTag("VIHUB").stream()
                .anyMatch(l -> l.msg.startsWith("FloatingBubbleManager --showBubble")));

        bridge.OnSwitchLanguage("en-US");
        assertEquals("Upgrade", VS.Companion.getStringResource(R.string.btn_upgrade));
        // The switch back to English also posts the new language to the optional profile endpoint.
        sdk.await(() -> sdk.server.requests().contains("POST /id/vihub-api/v1/auth/update-optional-profile"));

        // Tracking values come from Unity as one JSON string, which the bridge parses into the
        // event's values.
        bridge.OnAFCustomTracking("level_up", "{\"level\": 5, \"map\": \"forest\"}");
        sdk.await(() -> sdk.server.events().stream().anyMatch(e -> e.get("event_name").getAsString().equals("level_up")));
        JsonObject values = sdk.server.events().stream()
                .filter(e -> e.get("event_name").getAsString().equals("level_up")).findFirst().get()
                .getAsJsonObject("event_data");
        // getAsString accepts a JSON number as well as a string, so this check holds either way
        // the level is sent.
        assertEquals("5", values.get("level").getAsString());
        assertEquals("forest", values.get("map").getAsString());
    }
}

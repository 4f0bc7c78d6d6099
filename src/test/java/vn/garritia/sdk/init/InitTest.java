/*
 * Robolectric tests of SDK start-up through the SdkFixture rule. They cover the first
 * configuration and version check, the update dialog in its forced and optional forms, the
 * sdk-mode lookup through ConfigHelper, and what happens when activities start later. The app's
 * version is changed by editing the package manager's PackageInfo. The fixture's server is set up
 * with versions or a mode before the code under test reads them. Since these calls run
 * asynchronously, tests wait on the server's recorded requests and events, on log lines, or on
 * results the SDK reports to the game's listener.
 */
package vn.garritia.sdk.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.ConfigResponse;
import vn.garritia.sdk.helpers.ConfigHelper;
import vn.garritia.sdk.helpers.ForceUpdateHelper;
import vn.garritia.sdk.helpers.LocaleHelper;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;
import vn.garritia.sdk.testing.SdkFixture;

/** Start-up, force update, sdk-mode config and the lifecycle hooks. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    static void setAppVersion(String versionName) {
        // Edits in place the PackageInfo Robolectric keeps for this app, so later version reads
        // see the new versionName without reinstalling.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .versionName = versionName;
    }

    private boolean requested(String path) {
        // Matching is by suffix, so "/config/detail" matches any request ending there. A leading
        // space, as in " /control-center/sdk-mode", pins the whole path after the method.
        return sdk.server.requests().stream().anyMatch(r -> r.endsWith(path));
    }

    @Test
    public void firstStartSavesModeSettingsAndLanguageAndEveryCallUsesThatMode() {
        sdk.startGame();
        // The wait covers the version check, the config detail and the af_app_open event, so all
        // of the first start's requests are recorded before the loop checks them.
        sdk.await(() -> requested("/config/check-version") && requested("/config/detail")
                && sdk.server.events().stream().anyMatch(e -> e.get("event_name").getAsString().equals("af_app_open")));

        // On a first start the version check must already use the given mode (DEV), not production.
        for (String request : sdk.server.requests()) {
            // Every recorded request must fall under one of the two DEV path prefixes. The request
            // text itself becomes the failure message, naming any request that does not.
            assertTrue(request, request.contains(" /id/vihub-api/v1/") || request.contains(" /event-tracking/v1/"));
        }
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        // allow_basic_login arrives with the config answer, so it is awaited before the other
        // preferences are read.
        sdk.await(() -> "true".equals(pref.getString("allow_basic_login")));
        assertEquals("DEV", pref.getString("mode"));
        assertEquals("true", pref.getString("allow_login_playfast"));
        assertEquals("en", LocaleHelper.getLang(sdk.game));
        // Reading the English "Upgrade" through getStringResource shows the language given at
        // start-up reaches the SDK's resources.
        assertEquals("Upgrade", VS.Companion.getStringResource(R.string.btn_upgrade));
        JsonObject open = sdk.server.events().stream()
                .filter(e -> e.get("event_name").getAsString().equals("af_app_open")).findFirst().get();
        assertEquals("sdk-demo-client", open.get("client_id").getAsString());
    }

    @Test
    public void newerRequiredVersionOpensForcedDialogAndGives288() {
        // 1.0.0 is below the minimum of 2.0, which makes this update forced. The null message
        // leaves the dialog to show msg_default_force_update_account, as checked below.
        setAppVersion("1.0.0");
        sdk.server.setVersions("2.0", "2.5", "https://store.example/garritia", null);
        sdk.startGame();

        // The result data is a JSON string; minVersion echoes the server's 2.0 and url echoes the
        // store link.
        JsonObject data = JsonParser.parseString((String) sdk.awaitResult(VS.REQUEST_FORCE_UPGRADE).data).getAsJsonObject();
        assertTrue(data.get("thereIsNewVersion").getAsBoolean());
        assertTrue(data.get("isForceUpgrade").getAsBoolean());
        // Here the store URL comes back as ANDROID, while the .apk URL in the optional case comes
        // back as APK.
        assertEquals("ANDROID", data.get("platform").getAsString());
        assertEquals("https://store.example/garritia", data.get("url").getAsString());
        assertEquals("2.0", data.get("minVersion").getAsString());

        Intent intent = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(CustomConfirmActivity.class.getName(), intent.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(CustomConfirmActivity.class, intent).setup().get();
        sdk.idle();
        assertEquals(dialog.getString(R.string.msg_default_force_update_account),
                ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        assertEquals("Upgrade", ((TextView) dialog.findViewById(R.id.btn_ok)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        // A forced dialog ignores Back: the activity is still not finishing afterwards, and Cancel
        // is hidden.
        dialog.onBackPressed();
        assertFalse(dialog.isFinishing());

        dialog.findViewById(R.id.btn_ok).performClick();
        // OK starts an ACTION_VIEW on the update URL from the dialog itself.
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/garritia", store.getDataString());
    }

    @Test
    public void versionCheckOffersOptionalUpdateOrNothing() {
        sdk.startGame();
        sdk.await(() -> requested("/config/check-version"));

        // 1.10.0 is newer than the minimum 1.9 but older than 1.10.1: an optional update.
        setAppVersion("1.10.0");
        sdk.server.setVersions("1.9", "1.10.1", "https://example.com/garritia.apk", "Version 1.10.1 is out");
        // Called directly to rerun the check after the server's versions have changed.
        ForceUpdateHelper.Companion.showForceUpdateDialog(sdk.game, false);
        JsonObject data = JsonParser.parseString((String) sdk.awaitResult(VS.REQUEST_FORCE_UPGRADE).data).getAsJsonObject();
        assertFalse(data.get("isForceUpgrade").getAsBoolean());
        assertEquals("APK", data.get("platform").getAsString());
        Intent intent = shadowOf(sdk.game).getNextStartedActivity();
        Activity dialog = Robolectric.buildActivity(CustomConfirmActivity.class, intent).setup().get();
        sdk.idle();
        assertEquals("Version 1.10.1 is out", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());
        // An optional update shows Cancel, and pressing it finishes the dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(dialog.isFinishing());

        // Up to date: no dialog and no 288.
        sdk.results.clear();
        setAppVersion("2.0.0");
        sdk.server.setVersions("1.0", "2.0", "https://store.example/garritia", null);
        // The log is cleared so the wait matches only the NO SHOW POPUP line from this call, the
        // one sign that this check has finished.
        ShadowLog.clear();
        ForceUpdateHelper.Companion.showForceUpdateDialog(sdk.game, true);
        sdk.await(() -> ShadowLog.getLogsForTag("VIHUB").stream().anyMatch(l -> l.msg.equals("NO SHOW POPUP")));
        assertNull(shadowOf(sdk.game).getNextStartedActivity());
        assertTrue(sdk.results.isEmpty());
    }

    @Test
    public void configHelperFetchesTheSdkMode() {
        sdk.startGame();
        sdk.server.setSdkMode("STAG");
        ConfigResponse[] answer = new ConfigResponse[1];
        // getSettings takes Kotlin function types, so the success lambda must return
        // Unit.INSTANCE. The error lambda fails the test by throwing.
        new ConfigHelper(sdk.game).getSettings("sdk-demo-client", "1.4.2",
                response -> { answer[0] = response; return kotlin.Unit.INSTANCE; },
                error -> { throw new AssertionError(error); });
        // The answer arrives later, on a callback; the one-element array carries it out of the
        // lambda for the wait.
        sdk.await(() -> answer[0] != null);

        assertTrue(answer[0].getStatus());
        assertEquals("STAG", answer[0].getData().getSdkMode());
        assertEquals("1.4.2", answer[0].getData().getVersion());
        assertEquals("ANDROID", answer[0].getData().getPlatform());
        assertTrue(requested(" /control-center/sdk-mode"));
    }

    @Test
    public void notificationOpenGives281AndAReturningSessionIsTracked() {
        // Started by hand so no Activity starts before doInitialize (a previous test's static
        // session logger would answer that start).
        VS.Companion.init(RuntimeEnvironment.getApplication());
        // Only create() runs before doInitialize. start and resume come after the listener is set,
        // so the SDK sees the game's own start.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        VS.Companion.doInitialize(game.get(), VS.SdkMode.DEV, "en", true, false);
        List<Object> opened = new CopyOnWriteArrayList<>();
        VS.Companion.setResultListener((code, result, data) -> {
            // Only the notification-open code is collected; every other result is ignored.
            if (code == VS.REQUEST_OPEN_NOTIFY_ONESIGNAL) opened.add(data);
        });
        game.start().resume();

        // The extras from_notification and identifier mark this launch as opened from a
        // notification. The reported data is built from identifier.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), Activity.class)
                .putExtra("from_notification", true)
                .putExtra("identifier", "daily-reward");
        ActivityController<Activity> tapped = Robolectric.buildActivity(Activity.class, tap).setup();
        sdk.await(() -> !opened.isEmpty());
        assertEquals("{identifier: daily-reward}", opened.get(0));
        // Sent to the background and brought back, it is no new open.
        tapped.pause().stop().restart().resume();
        // Still one entry: only the launch reports an open, and the later resume adds nothing.
        assertEquals(1, opened.size());
        // The game's start stamped the session; the next start is reported as a re-engagement.
        sdk.await(() -> sdk.server.events().stream()
                .anyMatch(e -> e.get("event_name").getAsString().equals("af_re_engage")));
    }

    @Test
    public void theGamesListenerOutlivesAnotherInitialization() {
        sdk.startGame();
        // This second doInitialize sets no listener, and the fixture's listener must still receive
        // the notification result below.
        VS.Companion.doInitialize(sdk.game, VS.SdkMode.DEV, "en", true, false);
        Robolectric.buildActivity(Activity.class, new Intent(RuntimeEnvironment.getApplication(), Activity.class)
                .putExtra("from_notification", true).putExtra("identifier", "again")).setup();
        assertEquals("{identifier: again}", sdk.awaitResult(VS.REQUEST_OPEN_NOTIFY_ONESIGNAL).data);
    }

    @Test
    public void eachActivityStartEndsItsInstallReferrerConnection() throws Exception {
        // Play Store is installed, with its install referrer service
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90_000_000;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        // The package, service and intent filter give the install referrer client something to
        // bind to, so each start has a connection to end.
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));

        sdk.startGame();
        // One more activity start after the game's own; idle lets any bind and its ending run.
        Robolectric.buildActivity(Activity.class).setup();
        sdk.idle();
        // No bound connections remain, so every referrer connection that was opened has also been
        // closed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}

/*
 * Checks the SDK's notification-permission flow with notifications switched off in Robolectric's
 * notification manager before every test. In the first test the package manager reports that a
 * rationale is due, so the Unity bridge's EnableNotifications opens CustomConfirmActivity, and
 * that screen's OK button sends the user to the app's notification settings. In the second test no
 * rationale is due, so starting the game itself requests POST_NOTIFICATIONS and
 * EnableNotifications opens nothing. OnCheckEnableNotifications follows the notification manager's
 * enabled flag, so flipping the flag flips its answer.
 */
package vn.garritia.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.selvilia.moonlit.SEASDKManagerJava;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import vn.garritia.sdk.R;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;

/** Notification permission: the check, the rationale screen, the request at start. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    private Application app;

    /**
     * Runs before each test so every case starts with notifications off; the assertFalse that
     * opens the first test depends on it.
     */
    @Before
    public void notificationsOff() {
        app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
    }

    @Test
    public void unityEnableExplainsThenOpensTheAppsNotificationSettings() {
        // A rationale being due is what makes EnableNotifications show the SDK's own explanation
        // screen, as the lines below expect.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        Activity game = sdk.startGame();
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        assertFalse(unity.OnCheckEnableNotifications());

        unity.EnableNotifications();
        // getNextStartedActivity pops the oldest unread intent, so this must be the first Activity
        // the game started; startGame therefore must not have queued a permission dialog while a
        // rationale is due.
        Intent confirm = shadowOf(game).getNextStartedActivity();
        assertEquals(CustomConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        // The "activity" extra is pinned as well as the class, because the class alone does not
        // show which confirmation was asked for.
        assertEquals("notifyPermission", confirm.getStringExtra("activity"));

        // The intent is replayed into a Robolectric Activity, so the screen is built from the
        // extras EnableNotifications put in it; idle then runs any work the screen posted before
        // its text is read.
        Activity screen = Robolectric.buildActivity(CustomConfirmActivity.class, confirm).setup().get();
        sdk.idle();
        // The dialog body must be exactly the "msg" extra, whatever text the SDK chose for it.
        assertEquals(confirm.getStringExtra("msg"), ((TextView) screen.findViewById(R.id.dialog_content)).getText().toString());
        // OK must both open the settings page for this app's package and finish the screen; the
        // intent is popped from the screen, not the game, because the screen is what started it.
        screen.findViewById(R.id.btn_ok).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertTrue(screen.isFinishing());

        // Turning notifications on in the shadow is enough for the check to become true, with no
        // permission grant recorded anywhere.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(unity.OnCheckEnableNotifications());
    }

    @Test
    public void startAsksTheSystemOnceNoRationaleIsDueAndEnableAsksNothingOnceOn() {
        Activity game = sdk.startGame();
        // With no rationale due, startGame alone must have asked for POST_NOTIFICATIONS with
        // request code 9999.
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(9999, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(game).getNextStartedActivity(); // the system's permission dialog

        // no rationale due: enabling opens no screen of the SDK
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        // With notifications off and no rationale due, EnableNotifications starts no Activity; the
        // null holds only because the system dialog's intent was popped above.
        unity.EnableNotifications();
        assertNull(shadowOf(game).getNextStartedActivity());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are now on even though a rationale is due; the assertNull shows the
        // enabled state wins and nothing is opened.
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        unity.EnableNotifications();
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}

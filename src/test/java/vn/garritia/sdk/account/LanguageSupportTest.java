/*
 * Exercises two standalone screens, LanguageActivity and SupportActivity, opened through the
 * shared open helper. The language test registers a launcher activity so the relaunch after
 * choosing a language has a target, then checks the saved language, the finish, the relaunch and
 * that the next sign-in's requests carry the new language. The default Locale is captured per
 * instance and restored after each test because the change outlives the screen.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.account.AccountCentreTest.closeScreens;
import static vn.garritia.sdk.account.AccountCentreTest.open;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RadioButton;

import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.helpers.LocaleHelper;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.LanguageActivity;
import vn.garritia.sdk.ui.account.activity.SupportActivity;

/** The language screen and the support screen (neither has a caller in the SDK). */
@RunWith(RobolectricTestRunner.class)
public class LanguageSupportTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    /**
     * Captured when JUnit builds the instance, before the test body runs.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void tearDown() {
        closeScreens();
        // LocaleHelper.setLocale changes the JVM's default locale
        Locale.setDefault(before);
    }

    @Test
    public void choosingVietnameseClosesTheScreensAndReachesTheServer() throws Exception {
        sdk.startGame();
        sdk.signInGuest("dev-en");
        // the host's launcher activity is not named MainActivity
        ComponentName launcher = new ComponentName(RuntimeEnvironment.getApplication(), Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        // A package-manager activity with MAIN and LAUNCHER filters, the component the screen is
        // expected to relaunch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
        LanguageActivity screen = open(LanguageActivity.class, null);
        // English is checked at first, the language in effect before the change.
        assertTrue(((RadioButton) screen.findViewById(R.id.radio_English)).isChecked());

        // One click both saves the language and restarts; there is no separate confirm.
        screen.findViewById(R.id.radio_vietnamese).performClick();

        assertEquals("vi", LocaleHelper.getLang(RuntimeEnvironment.getApplication()));
        assertTrue(screen.isFinishing());
        assertEquals(launcher, shadowOf(screen).getNextStartedActivity().getComponent()); // the game starts again
        // signed-in calls now go out in Vietnamese: the stand-in takes a new player's country from it
        sdk.signInGuest("dev-vi");
        // The server gives country VN to the guest made after the switch.
        assertEquals("VN", ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getCountryCode());
    }

    @Test
    public void supportPageGoesBack() {
        sdk.startGame();
        SupportActivity screen = open(SupportActivity.class, null);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_back).performClick();
        // Back finishes the screen.
        assertTrue(screen.isFinishing());
    }
}

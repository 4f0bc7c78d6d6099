/*
 * Robolectric tests of the SDK's content calls made through VS.Companion: translation, gift code
 * redemption, the rating link, and the device id that Play now sends. Each test starts the game
 * through the SdkFixture rule, whose server answers the SDK's requests. Each then checks either
 * the returned models or the intents the game started. The advertising id sits in a static field
 * of VS, so the @After hook clears it and one test's value cannot leak into the next.
 */
package vn.garritia.sdk.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.ActiveGiftCodeResult;
import vn.garritia.sdk.data.model.TranslateResponse;
import vn.garritia.sdk.data.model.account.PlayNowRequest;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.auth.activity.AuthContainerActivity;

@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    @Test
    public void translateGivesTheServersTextAndEchoesTheInputWhenItFails() {
        sdk.startGame();

        // The server's translation puts the target code in brackets before the text, so "Good
        // luck" to "vi" comes back as "[vi] Good luck".
        TranslateResponse response = VS.Companion.doTranslate("Good luck", "vi");
        assertTrue(response.getStatus());
        assertEquals("Good luck", response.getData().getOriginalText());
        assertEquals("[vi] Good luck", response.getData().getTranslatedText());
        assertEquals("vi", response.getData().getTargetLanguage());

        // no target language: the server refuses and the text comes back as it was
        assertEquals("Good luck", VS.Companion.doTranslate1("Good luck", ""));
    }

    @Test
    public void giftCodeGoesEncryptedAndTheServersAnswerBecomesTheResult() {
        sdk.startGame();

        // No sign-in has happened yet, so no access token is stored. The call returns a failed
        // result carrying the server's message rather than throwing.
        ActiveGiftCodeResult signedOut = VS.Companion.doActiveGiftCode("WELCOME", "hero-1", "s1");
        assertFalse(signedOut.getStatus());
        assertEquals("The access token is missing, expired or not valid", signedOut.getMessage());

        sdk.signInGuest("device-gift");
        ActiveGiftCodeResult first = VS.Companion.doActiveGiftCode("WELCOME", "hero-1", "s1");
        assertTrue(first.getStatus());
        assertEquals("Gift code redeemed", first.getMessage());

        // Redemption is tracked per code and character. WELCOME for hero-1 fails the second time,
        // while hero-2 can still redeem it.
        ActiveGiftCodeResult again = VS.Companion.doActiveGiftCode("WELCOME", "hero-1", "s1");
        assertFalse(again.getStatus());
        assertEquals("This gift code was already redeemed for this character", again.getMessage());
        // another character may redeem the same code
        assertTrue(VS.Companion.doActiveGiftCode("WELCOME", "hero-2", "s1").getStatus());
    }

    @Test
    public void ratingOpensThePlayStoreAppOrElseItsWebPage() {
        sdk.startGame();
        String pkg = sdk.game.getPackageName();

        VS.Companion.doOpenRating();
        Intent market = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=" + pkg), market.getData());
        assertEquals("com.android.vending", market.getPackage());

        // no Play Store installed: only a browser answers
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(sdk.game.getPackageManager()).addResolveInfoForIntent(web, browser);
        // The browser resolves only the web URL. With checkActivities(true), Robolectric makes
        // startActivity throw for intents that nothing resolves, so the Play Store intent fails
        // and the SDK falls back to the web page.
        shadowOf(sdk.game.getApplication()).checkActivities(true);

        VS.Companion.doOpenRating();
        Intent opened = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(web.getData(), opened.getData());
        // The fallback intent carries no package, so any app that handles the URL may open it.
        assertEquals(null, opened.getPackage());
    }

    /** The advertising id is process state: back to none, as at a fresh start. */
    @After
    public void forgetAdvertisingId() {
        // Written by reflection on VS's static field named advertisingID, since the test sets it
        // back directly rather than through a setter.
        ReflectionHelpers.setStaticField(VS.class, "advertisingID", null);
    }

    /** Presses Play now on the login picker the game opens, and waits for the login result. */
    private void playNowOnScreen(Activity game) {
        // An empty access token makes doLogin open the picker instead of reusing a session.
        VS.Companion.getInstance().getPref().saveString("access_token", "");
        VS.Companion.doLogin(game);
        AuthContainerActivity picker = Robolectric.buildActivity(AuthContainerActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.btn_play_now).performClick();
        sdk.awaitResult(VS.REQUEST_LOGIN_SUCCESS);
        // Clearing the results keeps the next playNowOnScreen call's wait from matching this
        // login.
        sdk.results.clear();
    }

    /** How the server knows this device: LOGIN when a guest already plays from it. */
    private static String knownAs(String deviceId) {
        PlayNowRequest request = new PlayNowRequest();
        request.device_id = deviceId;
        request.type = "PLAY_NOW";
        request.client_id = VS.Companion.getStringResource(R.string.currentAppClientID);
        // Sends a fresh PLAY_NOW request for deviceId outside any screen and returns only the
        // method field of the answer.
        return ServiceUtils.createSgameService().playNow(request).blockingFirst().getData().getMethod();
    }

    @Test
    public void playNowNamesTheDeviceByItsAdvertisingIdOrElseItsAndroidId() {
        Activity game = sdk.startGame();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "android-7");
        // Waits until the settings have stored allow_login_playfast, so the picker opened next is
        // built after them.
        sdk.await(() -> !VS.Companion.getInstance().getPref().getString("allow_login_playfast").isEmpty());

        // no Play services here: GoogleServiceHelper read no advertising id
        playNowOnScreen(game);
        // LOGIN for android-7 shows that the on-screen Play now registered the device under the
        // ANDROID_ID set just before.
        assertEquals("LOGIN", knownAs("android-7"));

        // With an advertising id set, the same flow registers ad-id-9 instead, so the advertising
        // id takes precedence over android-7.
        VS.Companion.setAdvertisingID("ad-id-9");
        playNowOnScreen(game);
        assertEquals("LOGIN", knownAs("ad-id-9"));
    }
}

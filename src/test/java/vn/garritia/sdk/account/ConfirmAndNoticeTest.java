/*
 * Covers the prompts shown around login: CustomConfirmActivity for profile updates and forced
 * upgrades, AccountCheckAgeActivity for under-age players, a plain CustomConfirmActivityCopy, plus
 * two custom widgets measured on their own. Login-driven tests set flags in the server's settings
 * before the guest signs in, call doLogin, wait for the game to start the next screen and open
 * that intent themselves. Screen-level tests build the extras by hand (msg, activity,
 * forceUpgrade, url, isUpdateInfo) to reach a mode directly. assertOpensProfileToUpdate is the
 * shared ending: OK on a game-mode prompt leads to the centre's profile page, which then refuses
 * to close.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.account.AccountCentreTest.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.AccountCheckAgeActivity;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity;
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivityCopy;
import vn.garritia.sdk.ui.widget.CustomCancelButton;
import vn.garritia.sdk.ui.widget.CustomGreenButton;
import vn.garritia.sdk.ui.widget.MaxHeightLinearLayout;

/** The confirm dialog and the age notice, as the login's KYC rules start them. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmAndNoticeTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    @After
    public void tearDown() {
        closeScreens();
    }

    private static String text(Activity screen) {
        // Both prompt screens put their message in R.id.dialog_content.
        return ((TextView) screen.findViewById(R.id.dialog_content)).getText().toString();
    }

    /** OK on a "game" prompt opens the centre on the profile, which then cannot be closed. */
    private void assertOpensProfileToUpdate(Activity prompt) {
        prompt.findViewById(R.id.btn_ok).performClick();
        assertTrue(prompt.isFinishing());
        // Checks every extra the centre receives: navigateTo picks the start page, isUpdate is the
        // string "true", activity is "game" and isUpdateInfo a boolean true.
        Intent next = shadowOf(prompt).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("userProfile", next.getStringExtra("navigateTo"));
        assertEquals("true", next.getStringExtra("isUpdate"));
        assertEquals("game", next.getStringExtra("activity"));
        assertTrue(next.getBooleanExtra("isUpdateInfo", false));
        AccountActivity centre = open(AccountActivity.class, next);
        assertEquals("userProfileFragment", destination(centre));
        centre.findViewById(R.id.btn_close).performClick();
        // Close is refused while the update is required, so the centre stays open.
        assertFalse(centre.isFinishing());
    }

    @Test
    public void kycPromptAtLoginOpensTheProfile() {
        // Set before sign-in so the login reads it and starts the KYC prompt.
        sdk.server.settings().addProperty("showPlayerUpdate", true);
        gameWithGuest(sdk, "dev-prompt");
        VS.Companion.doLogin(sdk.game);
        // The prompt starts after login in the background; peek checks without taking it, so the
        // next line can still read it.
        sdk.await(() -> shadowOf(sdk.game).peekNextStartedActivity() != null);

        Intent intent = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(CustomConfirmActivity.class.getName(), intent.getComponent().getClassName());
        CustomConfirmActivity prompt = open(CustomConfirmActivity.class, intent);
        assertEquals(string(R.string.msg_request_update_player), text(prompt));
        // No result has reached the game yet: the login waits on the prompt.
        assertTrue(sdk.results.isEmpty());
        assertOpensProfileToUpdate(prompt);
    }

    @Test
    public void forcedUpgradeAndACancelledPrompt() {
        guestInGame(sdk, "dev-confirm");
        Intent upgrade = new Intent(sdk.game, CustomConfirmActivity.class).putExtra("msg", "New version")
                .putExtra("activity", "forceUpdateActivity").putExtra("forceUpgrade", true)
                .putExtra("url", "https://store.example/game");
        // forceUpgrade with activity forceUpdateActivity hides cancel, and OK opens the url as an
        // ACTION_VIEW intent.
        CustomConfirmActivity forced = open(CustomConfirmActivity.class, upgrade);
        assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
        forced.findViewById(R.id.btn_ok).performClick();
        Intent store = shadowOf(forced).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://store.example/game"), store.getData());
        forced.onBackPressed();
        // Back is ignored on a forced upgrade, so the screen does not finish.
        assertFalse(forced.isFinishing());

        // cancelling the KYC prompt signs the player out
        CustomConfirmActivity prompt = open(CustomConfirmActivity.class,
                new Intent(sdk.game, CustomConfirmActivity.class).putExtra("activity", "game"));
        prompt.findViewById(R.id.btn_cancel).performClick();
        assertTrue(prompt.isFinishing());
        // Cancel on a game-mode prompt reports 276 with null data and clears the stored token.
        assertEquals(null, sdk.awaitResult(276).data);
        assertEquals("", VS.Companion.doGetAccessToken());
    }

    /** The plain confirm screen started without a mode takes OK and opens nothing. */
    @Test
    public void plainConfirmWithoutAModeTakesOk() {
        sdk.startGame();
        CustomConfirmActivityCopy plain = open(CustomConfirmActivityCopy.class,
                new Intent(sdk.game, CustomConfirmActivityCopy.class).putExtra("msg", "Notice"));
        plain.findViewById(R.id.btn_ok).performClick();
        // Without an activity extra OK neither finishes the screen nor starts anything.
        assertFalse(plain.isFinishing());
        assertEquals(null, shadowOf(plain).getNextStartedActivity());
    }

    /** A guest in an 18+ game that checks age at login, with a profile born in 2015; its username. */
    private String youngGuestInGame(String deviceId) {
        // Both settings are added before sign-in so the login reads them.
        sdk.server.settings().addProperty("checkAgeOnLogin", true);
        sdk.server.settings().addProperty("ageClassification", 18);
        gameWithGuest(sdk, deviceId);
        // The profile OTP goes to the username, so it is fetched before saving.
        String username = ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getUsername();
        // Saved through the two-step profile update, with the date of birth the age check later
        // reads.
        saveProfile(sdk, username, "full_name", "Young Player", "dob", "01/01/2015");
        return username;
    }

    @Test
    public void underAgePlayerAtLoginIsSentToTheProfile() {
        youngGuestInGame("dev-young");
        VS.Companion.doLogin(sdk.game);
        sdk.await(() -> shadowOf(sdk.game).peekNextStartedActivity() != null);

        Intent intent = shadowOf(sdk.game).getNextStartedActivity();
        assertEquals(AccountCheckAgeActivity.class.getName(), intent.getComponent().getClassName());
        // Login success is not reported while the age notice is up.
        assertTrue(sdk.results.stream().noneMatch(r -> r.code == VS.REQUEST_LOGIN_SUCCESS));
        AccountCheckAgeActivity notice = open(AccountCheckAgeActivity.class, intent);
        // msg_age_game is formatted with the game's name and the limit given as the string "18".
        assertEquals(notice.getString(R.string.msg_age_game, "Garritia Game", "18"), text(notice));
        assertOpensProfileToUpdate(notice);
    }

    @Test
    public void underAgePlayerWithKycAndInvoiceDoneIsNotLoggedIn() {
        String username = youngGuestInGame("dev-young-kyc");
        VSService service = ServiceUtils.createSgameService();
        // Renewal billing also takes two steps, the data first and then the OTP sent to the
        // username; is_updated_kyc is then set in prefs too.
        service.accountRenewalBilling(form("full_name", "Young Player", "address", "1 Le Loi", "indentity_card_number", "079201000001")).blockingFirst();
        assertTrue(service.accountRenewalBilling(form("otp", sdk.server.lastCode(username))).blockingFirst().getStatus());
        VS.Companion.getInstance().getPref().saveString("is_updated_kyc", "true");

        VS.Companion.doLogin(sdk.game);
        sdk.await(() -> shadowOf(sdk.game).peekNextStartedActivity() != null);
        // Even with billing done and the KYC flag set, the age notice still comes and login
        // success is not reported.
        assertEquals(AccountCheckAgeActivity.class.getName(), shadowOf(sdk.game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sdk.results.stream().noneMatch(r -> r.code == VS.REQUEST_LOGIN_SUCCESS));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void buttonsKeepTheirDpCornersAndIconSizeOnADenseScreen() {
        sdk.startGame();
        CustomConfirmActivity prompt = open(CustomConfirmActivity.class,
                new Intent(sdk.game, CustomConfirmActivity.class).putExtra("msg", "Sure?").putExtra("activity", "game"));
        // 12dp corners and, for an icon given without a size, 24dp: twice that in pixels here
        assertEquals(24f, ((GradientDrawable) prompt.findViewById(R.id.btn_ok).getBackground()).getCornerRadius(), 0.01f);
        assertEquals(24f, ((GradientDrawable) prompt.findViewById(R.id.btn_cancel).getBackground()).getCornerRadius(), 0.01f);
        // An icon given by attribute alone, with no size, fed to both button constructors.
        AttributeSet icon = Robolectric.buildAttributeSet().addAttribute(R.attr.prefixIcon, "@drawable/ic_lock").build();
        // The same 48 for both button classes shows they scale the default icon size alike.
        assertEquals(48, new CustomGreenButton(prompt, icon).getCompoundDrawablesRelative()[0].getBounds().width());
        assertEquals(48, new CustomCancelButton(prompt, icon).getCompoundDrawablesRelative()[0].getBounds().width());
    }

    @Test
    public void maxHeightLayoutInAScrollingParentKeepsItsContent() {
        // A 500px cap with a 200px child.
        AttributeSet capped = Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "500px").build();
        MaxHeightLinearLayout layout = new MaxHeightLinearLayout(RuntimeEnvironment.getApplication(), capped);
        layout.addView(new View(RuntimeEnvironment.getApplication()), new LinearLayout.LayoutParams(100, 200));
        // a scrolling parent measures its child with no height given
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measured with no height given, the layout reports its child's 200, neither 0 nor the 500
        // cap.
        assertEquals(200, layout.getMeasuredHeight());
    }

    @Test
    public void ageNoticeFromTheProfileAnswersItsCaller() {
        sdk.startGame();
        Intent intent = new Intent(sdk.game, AccountCheckAgeActivity.class).putExtra("msg", "Too young")
                .putExtra("activity", "profile").putExtra("isUpdateInfo", true);
        AccountCheckAgeActivity notice = open(AccountCheckAgeActivity.class, intent);
        notice.findViewById(R.id.btn_ok).performClick();
        assertTrue(notice.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());
        // The caller gets RESULT_OK with result_data "Profile".
        assertEquals("Profile", shadowOf(notice).getResultIntent().getStringExtra("result_data"));
    }
}

/*
 * Covers AccountVerificationActivity, CustomOtpActivity and CustomCaptchaActivity, which verify a
 * player's e-mail address or phone. The verification screen asks the server for a code and starts
 * the OTP screen for a result. The test opens each started screen by hand, types what the
 * fixture's server recorded (lastCode, lastCaptchaText), and hands the finished screen's result
 * back with receiveResult. A phone resend goes through the captcha first, and only a right captcha
 * answer makes the server send the code. Guests are stopped with dialogs asking them to upgrade or
 * complete KYC, and delays such as the 60 s resend countdown are run with later.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.account.AccountCentreTest.calls;
import static vn.garritia.sdk.account.AccountCentreTest.string;
import static vn.garritia.sdk.account.AccountCentreTest.toast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountVerificationActivity;
import vn.garritia.sdk.ui.account.activity.CustomCaptchaActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;

/** Verifying the e-mail address or phone, OTP entry, and the captcha before a phone code is resent. */
@RunWith(RobolectricTestRunner.class)
public class VerificationOtpCaptchaTest {

    /**
     * Every test uses the same address and phone, so lastCode can look up codes by them.
     */
    private static final String EMAIL = "player@example.com";
    private static final String PHONE = "0901234567";

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    /**
     * This holds the controller of every screen open built, in opening order, for closeScreens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() {
        sdk.startGame();
    }

    /** Screens left open would stay registered on EventBus in the next test. */
    @After
    public void closeScreens() {
        // Controllers are destroyed newest first, the reverse of opening order.
        for (int i = opened.size() - 1; i >= 0; i--) opened.get(i).pause().stop().destroy();
    }

    @Test
    public void verificationScreenVerifiesTheEmail() {
        playerWithPassword();
        // The stored address shows, and because it is unverified the verify button shows instead
        // of the checked mark.
        AccountVerificationActivity screen = open(AccountVerificationActivity.class, new Intent(sdk.game, AccountVerificationActivity.class));
        assertEquals(EMAIL, text(screen, R.id.edt_email));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.show_verify_email).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.show_checked_email).getVisibility());

        screen.findViewById(R.id.show_verify_email).performClick();
        Intent otp = sdk.awaitStarted(screen, CustomOtpActivity.class); // the server sent a code (20)
        assertEquals(EMAIL, otp.getStringExtra("field"));
        assertEquals("email", otp.getStringExtra("type"));

        // The OTP screen is opened from the started Intent and given the code the server recorded
        // for the address.
        CustomOtpActivity otpScreen = open(CustomOtpActivity.class, otp);
        enterOtp(otpScreen, sdk.server.lastCode(EMAIL));
        sdk.await(otpScreen::isFinishing);
        // The finished OTP screen's result code and Intent are passed back, as the system would do
        // on finish.
        shadowOf(screen).receiveResult(otp, shadowOf(otpScreen).getResultCode(), shadowOf(otpScreen).getResultIntent());

        assertEquals(string(R.string.msg_verify_scc), toast());
        sdk.await(() -> screen.findViewById(R.id.show_checked_email).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.show_verify_email).getVisibility());
    }

    @Test
    public void verificationAsksAGuestToUpgradeAndKycFirst() {
        // A guest has no e-mail address and no KYC, so both verify buttons must refuse.
        sdk.signInGuest("device-verification");
        signedIn();
        AccountVerificationActivity screen = open(AccountVerificationActivity.class, new Intent(sdk.game, AccountVerificationActivity.class));

        screen.findViewById(R.id.show_verify_email).performClick();
        // Queued work runs so that the dialog the tap posted is actually shown.
        sdk.idle();
        // dialogContent dismisses each dialog it reads, so the next tap's dialog is the latest
        // one.
        assertEquals(string(R.string.err_update_account_require), dialogContent());
        screen.findViewById(R.id.show_verify_phone).performClick();
        sdk.idle();
        assertEquals(string(R.string.err_kyc_account_require), dialogContent());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // both tapped before either dialog is drawn: the first keeps its own message
        screen.findViewById(R.id.show_verify_email).performClick();
        screen.findViewById(R.id.show_verify_phone).performClick();
        sdk.idle();
        // Dialogs are listed in the order they were shown, so the second-to-last one is the first
        // tap's dialog and the last one is the phone's.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertEquals(string(R.string.err_update_account_require),
                ((TextView) shown.get(shown.size() - 2).findViewById(R.id.dialog_content)).getText().toString());
    }

    @Test
    public void otpScreenRejectsEmptyAndWrongCodesAndResends() {
        playerWithPassword();
        // A first code is requested through the API, so the resend can be detected by a changed
        // code.
        askCode("email", EMAIL);
        String first = sdk.server.lastCode(EMAIL);
        CustomOtpActivity screen = open(CustomOtpActivity.class, otpIntent("email", EMAIL));

        // An empty code is caught on the screen, which shows err_text.
        enterOtp(screen, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.err_text).getVisibility());

        // The test picks a six-digit code that is sure to differ from the real one.
        enterOtp(screen, first.equals("000000") ? "111111" : "000000");
        sdk.await(() -> "The OTP is wrong".equals(toast())); // server error 8
        assertFalse(screen.isFinishing());

        // the resend link wakes up when the 60 s countdown ends; the code is asked for again
        later(60_000);
        screen.findViewById(R.id.txt_resend_code).performClick();
        // The wait ends when the server has recorded a new code for the address.
        sdk.await(() -> !first.equals(sdk.server.lastCode(EMAIL)));
        assertFalse(screen.isFinishing());
    }

    /** Given no "type", the OTP screen works on the e-mail address: resend asks for a new code there. */
    @Test
    public void otpScreenWithoutTypeResendsToTheEmail() {
        playerWithPassword();
        CustomOtpActivity screen = open(CustomOtpActivity.class, otpIntent(null, EMAIL));
        // This counts account/verify requests before the resend; the resend must add at least one.
        long sent = calls(sdk, "account/verify");
        later(60_000);
        screen.findViewById(R.id.txt_resend_code).performClick();
        sdk.await(() -> calls(sdk, "account/verify") > sent);
    }

    /** A KYC code confirmed on an OTP screen given no "type" (the fields travel in map_params) answers OK. */
    @Test
    public void kycOtpWithoutTypeAnswersItsCaller() {
        playerWithPassword();
        HashMap<String, String> kyc = new HashMap<>();
        kyc.put("full_name", "Player One");
        kyc.put("dob", "01/01/1990");
        kyc.put("phone_number", PHONE);
        // Sending the KYC form through the API makes the server send a code to the phone (answer
        // 20), which the OTP screen then confirms.
        assertEquals(20, (int) ServiceUtils.createSgameService().updateProfile(new HashMap<>(kyc)).blockingFirst().getErrorCode());
        CustomOtpActivity screen = open(CustomOtpActivity.class, new Intent(sdk.game, CustomOtpActivity.class)
                .putExtra("activity", "kyc").putExtra("field", PHONE).putExtra("map_params", kyc));

        enterOtp(screen, sdk.server.lastCode(PHONE));
        sdk.await(screen::isFinishing);
        // Even with no type extra, a confirmed code finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The full name on the server profile shows the update went through once the code was
        // confirmed.
        assertEquals("Player One", ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getFullName());
    }

    @Test
    public void captchaComesBeforeThePhoneCodeIsResent() {
        playerWithPassword();
        CustomOtpActivity otpScreen = open(CustomOtpActivity.class, otpIntent("phone", PHONE));
        // With type phone, the header reads lbl_verify_phone.
        assertEquals(string(R.string.lbl_verify_phone), text(otpScreen, R.id.dialog_header_title));
        later(60_000);
        otpScreen.findViewById(R.id.txt_resend_code).performClick();
        // Resending a phone code starts the captcha screen for a result, carrying the phone
        // number.
        IntentForResult captcha = shadowOf(otpScreen).getNextStartedActivityForResult();
        assertEquals(PHONE, captcha.intent.getStringExtra("phone_number"));
        assertNull(sdk.server.lastCode(PHONE)); // nothing is sent before the captcha

        CustomCaptchaActivity captchaScreen = open(CustomCaptchaActivity.class, captcha.intent);
        // The captcha image loads asynchronously, so the test waits until it is drawn before
        // answering.
        sdk.await(() -> ((ImageView) captchaScreen.findViewById(R.id.img_captcha)).getDrawable() != null);
        ((TextView) captchaScreen.findViewById(R.id.edt_captcha)).setText(sdk.server.lastCaptchaText());
        captchaScreen.findViewById(R.id.btn_continue).performClick();
        sdk.await(captchaScreen::isFinishing);
        // A right answer returns result_data Success, and by then the phone code has been sent.
        assertEquals("Success", shadowOf(captchaScreen).getResultIntent().getStringExtra("result_data"));
        assertNotNull(sdk.server.lastCode(PHONE));
        // Handing the captcha result back lets the OTP screen continue; the code typed next is the
        // one sent after the captcha.
        shadowOf(otpScreen).receiveResult(captcha.intent, Activity.RESULT_OK, shadowOf(captchaScreen).getResultIntent());

        enterOtp(otpScreen, sdk.server.lastCode(PHONE));
        sdk.await(otpScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(otpScreen).getResultCode());
        assertEquals("phone", shadowOf(otpScreen).getResultIntent().getStringExtra("type"));
        // isPhoneVerified on the server profile confirms the code was accepted.
        assertTrue(ServiceUtils.createSgameService().getUserProfile1().blockingGet().getData().getIsPhoneVerified());
        sdk.await(() -> verifyEvent() != null); // tracking is sent in the background
        // A phone verification reports event_data.type as Phone.
        assertEquals("Phone", verifyEvent().getAsJsonObject("event_data").get("type").getAsString());
    }

    @Test
    public void captchaRejectsEmptyAndWrongAnswersAndIsChanged() {
        playerWithPassword();
        // The captcha screen is opened directly with an activity tag and a phone number, with no
        // OTP screen in front of it.
        Intent intent = new Intent(sdk.game, CustomCaptchaActivity.class)
                .putExtra("activity", "accountVerification").putExtra("phone_number", PHONE);
        CustomCaptchaActivity screen = open(CustomCaptchaActivity.class, intent);
        sdk.await(() -> ((ImageView) screen.findViewById(R.id.img_captcha)).getDrawable() != null);

        screen.findViewById(R.id.btn_continue).performClick();
        // An empty answer is caught on the screen, which shows err_captcha_text.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.err_captcha_text).getVisibility());

        ((TextView) screen.findViewById(R.id.edt_captcha)).setText("wrong");
        screen.findViewById(R.id.btn_continue).performClick();
        sdk.await(() -> string(R.string.err_verify_captcha).equals(toast()));
        assertFalse(screen.isFinishing());
        // A wrong answer leaves the phone without a code.
        assertNull(sdk.server.lastCode(PHONE));

        // 60 s are run before the change link is pressed, the same wait as for the OTP resend.
        later(60_000);
        screen.findViewById(R.id.txt_resend_code).performClick(); // "change the captcha": a new one, the answer field cleared
        sdk.await(() -> text(screen, R.id.edt_captcha).isEmpty());
    }

    // ---- helpers ----------------------------------------------------------------------------------

    /** An account with a password whose e-mail address is not verified yet, signed in as the game's doLogin does. */
    private void playerWithPassword() {
        sdk.server.settings().addProperty("allowAuthenEmail", false);
        assertNotNull(SdkFixture.account(EMAIL, "pass-1234"));
        // The access token from the API sign-in is stored in the SDK's preferences before doLogin
        // runs.
        VS.Companion.getInstance().getPref().saveString("access_token", SdkFixture.signIn(EMAIL, "pass-1234"));
        signedIn();
    }

    private void signedIn() {
        VS.Companion.doLogin(sdk.game);
        // Result 273 is the one the tests wait for after doLogin before they open any screen.
        sdk.awaitResult(273);
    }

    /** What the verification screen does before it opens the OTP screen: asks the server to send a code (answer 20). */
    private void askCode(String key, String value) {
        Map<String, String> form = new HashMap<>();
        form.put(key, value);
        assertEquals(20, (int) ServiceUtils.createSgameService().accountVerifyOtp(form).blockingFirst().getErrorCode());
    }

    /** The intent the verification screen gives the OTP screen. */
    private Intent otpIntent(String type, String field) {
        // A null type is stored as a null String, so getStringExtra("type") gives the screen no
        // type.
        return new Intent(sdk.game, CustomOtpActivity.class).putExtra("type", type).putExtra("field", field)
                .putExtra("activity", "accountVerification").putExtra("msg", string(R.string.lbl_verify_code));
    }

    private <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        // This runs whatever the screen queued while starting.
        sdk.idle();
        return screen.get();
    }

    private void enterOtp(Activity screen, String code) {
        ((TextView) screen.findViewById(R.id.edt_otp)).setText(code);
        screen.findViewById(R.id.btn_continue).performClick();
    }

    private JsonObject verifyEvent() {
        // Returns the first af_verify_action event the fixture's server received, or null while
        // none has arrived, so await can poll on it.
        return sdk.server.events().stream()
                .filter(e -> "af_verify_action".equals(e.get("event_name").getAsString())).findFirst().orElse(null);
    }

    private void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }


    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    private static String dialogContent() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        String content = ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString();
        // The dialog is dismissed after reading, so the next shown dialog becomes the latest one.
        dialog.dismiss();
        return content;
    }
}

/*
 * Covers the personal-information (KYC) screen, UserProfileActivity, from opening it through its
 * form rules to the hand-off to the OTP screen. The helpers imported from AccountCentreTest and
 * ChangePassTest.error set up the player, open screens and read their error views. A valid save
 * makes the server send a phone code and starts CustomOtpActivity with the three fields in
 * map_params. An invalid form sends no update-profile call, and a phone that belongs to another
 * account shows the server's message instead of an OTP screen.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.account.AccountCentreTest.*;
import static vn.garritia.sdk.account.ChangePassTest.error;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.activity.UserProfileActivity;

/** Personal information (KYC) up to the OTP screen (tested with the verification screens). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    @After
    public void tearDown() {
        // Closes the screens opened through the shared open helper, so none outlives the test.
        closeScreens();
    }

    /** The screen once the profile has been read (its views are filled 80 ms after the answer). */
    private UserProfileActivity openProfile(Intent intent) {
        UserProfileActivity screen = open(UserProfileActivity.class, intent);
        // Each try runs 100 ms, past the 80 ms fill delay, and the wait ends once the screen has
        // stored is_edit as "true".
        sdk.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "true".equals(VS.Companion.getInstance().getPref().getString("is_edit"));
        });
        return screen;
    }

    @Test
    public void personalInfoFromTheCentreLeadsToThePhoneOtp() {
        guestInGame(sdk, "dev-kyc");
        String username = VS.Companion.getInstance().getPref().getString("username");
        // The empty dob leaves the birthday to be picked through the date dialog below.
        saveProfile(sdk, username, "full_name", "Minh Anh", "dob", "");
        AccountActivity centre = openAccountCentre(sdk);
        centre.findViewById(R.id.txt_user_info).performClick();
        UserProfileActivity screen = openProfile(shadowOf(centre).getNextStartedActivity());
        View page = screen.findViewById(R.id.btn_save).getRootView();
        assertEquals("Minh Anh", ((TextView) page.findViewById(R.id.edt_fullName)).getText().toString());

        page.findViewById(R.id.btn_edit).performClick();
        page.findViewById(R.id.edt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so (2000, 0, 5) is 5 January and shows day first
        // as 05/01/2000.
        picker.updateDate(2000, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sdk.idle();
        assertEquals("05/01/2000", ((TextView) page.findViewById(R.id.edt_birthday)).getText().toString());
        type(page, R.id.edt_phone, "0912345678");
        page.findViewById(R.id.btn_save).performClick();

        // A valid save asks the server for a phone code and then starts the OTP screen from this
        // screen.
        Intent otp = sdk.awaitStarted(screen, CustomOtpActivity.class);
        assertEquals("kyc", otp.getStringExtra("activity"));
        assertEquals("phone", otp.getStringExtra("type"));
        assertEquals("0912345678", otp.getStringExtra("field"));
        assertEquals(string(R.string.lbl_verify_code_phone), otp.getStringExtra("msg"));
        assertEquals(form("full_name", "Minh Anh", "dob", "05/01/2000", "phone_number", "0912345678"),
                otp.getSerializableExtra("map_params"));
        // A code now exists for the phone, so the server was asked to send one.
        assertTrue(sdk.server.lastCode("0912345678") != null);
    }

    @Test
    public void formRulesAndAPhoneOfAnotherAccount() {
        sdk.startGame();
        sdk.signInGuest("dev-owner");
        // The first guest saves this phone as its own, so that the second guest's later save of
        // the same number is refused.
        saveProfile(sdk, "0987654321", "full_name", "Owner", "dob", "", "phone_number", "0987654321");
        sdk.signInGuest("dev-kyc-rules");
        // doLogin loads the second guest's profile, which the screen then reads.
        VS.Companion.doLogin(sdk.game);
        sdk.awaitResult(273);
        UserProfileActivity screen = openProfile(new Intent(sdk.game, UserProfileActivity.class));
        View page = screen.findViewById(R.id.btn_save).getRootView();
        page.findViewById(R.id.btn_edit).performClick();
        // This counts the update-profile calls so far; none of the invalid saves below may add
        // one.
        long sent = calls(sdk, "update-profile");

        page.findViewById(R.id.btn_save).performClick();
        assertEquals(string(R.string.err_full_name_require), error(page, R.id.fullName_err));
        assertEquals(string(R.string.err_birthday_require), error(page, R.id.birthday_err));
        assertEquals(string(R.string.err_phone_require), error(page, R.id.phone_err));

        // 51 characters is rejected as too long, this phone fails the phone pattern, and a typed
        // birthday passes.
        type(page, R.id.edt_fullName, "x".repeat(51));
        type(page, R.id.edt_birthday, "01/02/1990");
        type(page, R.id.edt_phone, "0212345678");
        page.findViewById(R.id.btn_save).performClick();
        assertEquals(string(R.string.err_fullname_max), error(page, R.id.fullName_err));
        assertNull(error(page, R.id.birthday_err));
        assertEquals(string(R.string.err_phone_regex), error(page, R.id.phone_err));
        // Queued work runs first, so that a call already on its way would still be counted.
        sdk.idle();
        assertEquals(sent, calls(sdk, "update-profile"));

        // 409: the phone belongs to another account; the server's message shows, no OTP screen
        type(page, R.id.edt_fullName, "Player Two");
        type(page, R.id.edt_phone, "0987654321");
        page.findViewById(R.id.btn_save).performClick();
        sdk.await(() -> "This phone number belongs to another account".equals(toast()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        page.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }
}

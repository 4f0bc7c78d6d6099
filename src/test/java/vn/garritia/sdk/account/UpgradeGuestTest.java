/*
 * Covers UpdateAccountActivity, where a signed-in guest adds an e-mail address and a password. A
 * valid form starts CustomOtpActivity for a result. The test confirms the mailed code through the
 * API itself and then feeds the screen the OTP screen's result, after which the form hides its
 * save button and shows the verified address. Invalid input is caught on the screen with no
 * account/renewal call, and an address that is already registered shows the server's message
 * without an OTP screen.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.garritia.sdk.account.AccountCentreTest.*;
import static vn.garritia.sdk.account.ChangePassTest.error;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.CustomOtpActivity;
import vn.garritia.sdk.ui.account.activity.UpdateAccountActivity;

/** A guest binds an e-mail address and a password (the OTP screen itself is tested with the verification screens). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeGuestTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    @After
    public void tearDown() {
        closeScreens();
    }

    private UpdateAccountActivity openUpgrade() {
        // The screen is opened with no Intent through the shared open helper.
        UpdateAccountActivity screen = open(UpdateAccountActivity.class, null);
        // the form switches to its guest shape once the profile has arrived
        sdk.await(() -> screen.findViewById(R.id.show_password).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void guestUpgradedThroughTheEmailOtp() {
        guestInGame(sdk, "dev-upgrade");
        UpdateAccountActivity screen = openUpgrade();
        View page = screen.findViewById(R.id.btn_save_acc).getRootView();
        // The address has mixed case and a trailing space; the screen passes it on trimmed, and
        // the server keeps and accepts it in lower case, as lastCode and the login below show.
        type(page, R.id.edt_email_re, "Upgraded@Example.com ");
        type(page, R.id.edt_password_re, "pw-9");
        screen.findViewById(R.id.btn_save_acc).performClick();

        Intent otp = sdk.awaitStarted(screen, CustomOtpActivity.class);
        assertEquals("updateAccount", otp.getStringExtra("activity"));
        assertEquals("email", otp.getStringExtra("type"));
        assertEquals("Upgraded@Example.com", otp.getStringExtra("field"));
        assertEquals("pw-9", otp.getStringExtra("password"));
        assertEquals(string(R.string.lbl_verify_code), otp.getStringExtra("msg"));

        // what the OTP screen does with the mailed code: confirm it, then hand back its result
        String code = sdk.server.lastCode("upgraded@example.com");
        assertTrue(ServiceUtils.createSgameService().updateAccount(form("email", "Upgraded@Example.com",
                "otp", code, "password", "pw-9")).blockingFirst().getStatus());
        // This Intent mirrors what the OTP screen returns: field, type and otp.
        shadowOf(screen).receiveResult(otp, Activity.RESULT_OK,
                new Intent().putExtra("field", "Upgraded@Example.com").putExtra("type", "email").putExtra("otp", code));

        sdk.await(() -> screen.findViewById(R.id.btn_save_acc).getVisibility() == View.GONE);
        assertEquals(string(R.string.scc_verify_success), toast());
        View verified = screen.findViewById(R.id.et_email);
        assertEquals(View.VISIBLE, verified.getVisibility());
        // A login with the new address and password shows that the guest account was upgraded.
        assertTrue(ServiceUtils.createSgameService().login(form("email", "upgraded@example.com",
                "password", "pw-9", "client_id", "x")).blockingFirst().getStatus());
    }

    @Test
    public void formRulesAndATakenAddress() {
        // A password account takes the address that is reused below, then a guest signs in and
        // opens the form.
        passwordAccountInGame(sdk, "taken@example.com", "pw");
        sdk.signInGuest("dev-rules");
        UpdateAccountActivity screen = openUpgrade();
        View page = screen.findViewById(R.id.btn_save_acc).getRootView();
        View save = screen.findViewById(R.id.btn_save_acc);
        // This counts the account/renewal calls so far; the rejected forms must not add one.
        long sent = calls(sdk, "account/renewal");

        save.performClick();
        assertEquals(string(R.string.email_require), error(page, R.id.email_re_err));
        assertEquals(string(R.string.err_password_require), error(page, R.id.password_re_err));

        type(page, R.id.edt_email_re, "not-an-address");
        type(page, R.id.edt_password_re, "pw-1");
        save.performClick();
        assertEquals(string(R.string.err_email_regex), error(page, R.id.email_re_err));
        // Queued work runs before the count is compared, so a call already on its way would be
        // counted.
        sdk.idle();
        assertEquals(sent, calls(sdk, "account/renewal"));

        // 409: the server's message, no OTP screen
        type(page, R.id.edt_email_re, "taken@example.com");
        save.performClick();
        sdk.await(() -> "This e-mail address is already registered".equals(toast()));
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }
}

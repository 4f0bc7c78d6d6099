/*
 * Checks the change-password page reached two ways: as a fragment inside the account centre and as
 * ChangePassActivity on its own. Each test builds a password account through the shared
 * AccountCentreTest helpers, types into the old, new and repeat fields, clicks the change button,
 * and reads the error labels, a result dialog, a toast or the server's request log. The form is
 * validated on the device first, so rejected forms leave the change-password request count at
 * zero.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.garritia.sdk.account.AccountCentreTest.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.ChangePassActivity;

/** Change password, from the account centre and on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ChangePassTest {

    @Rule
    public final SdkFixture sdk = new SdkFixture();

    @After
    public void tearDown() {
        // Drains the shared static screen list after each test here too.
        closeScreens();
    }

    /** The label's text when it shows an error, else null. */
    static String error(View root, int id) {
        TextView label = root.findViewById(id);
        // A hidden or gone label counts as no error whatever text it still holds, so null tells a
        // cleared error from a shown one.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }

    @Test
    public void passwordChangedFromTheAccountCentre() {
        passwordAccountInGame(sdk, "changer@example.com", "old-pw");
        AccountActivity centre = openAccountCentre(sdk);
        click(labelled(centre.findViewById(R.id.view_row_2), R.string.lbl_change_pass));
        sdk.idle();
        assertEquals("changePasswordFragment", destination(centre));

        // getRootView reaches the top of the window so type finds the three fields wherever the
        // fragment put them.
        View page = centre.findViewById(R.id.btn_change_pass).getRootView();
        type(page, R.id.edt_old_pass, "old-pw");
        type(page, R.id.edt_new_pass, "new-pw");
        type(page, R.id.edt_re_pass, "new-pw");
        centre.findViewById(R.id.btn_change_pass).performClick();
        // Waiting for the continue label rather than any dialog makes sure the success dialog is
        // the one found.
        sdk.await(() -> ShadowDialog.getLatestDialog() != null
                && labelled(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.lbl_btn_continue) != null);

        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(labelled(done.getWindow().getDecorView(), R.string.v2_msg_change_pass_success) != null);
        click(labelled(done.getWindow().getDecorView(), R.string.lbl_btn_continue));
        // Continue returns the centre to accountFragment.
        sdk.idle();
        assertEquals("accountFragment", destination(centre));
        // A login with the new password must now succeed on the server.
        assertTrue(ServiceUtils.createSgameService()
                .login(form("email", "changer@example.com", "password", "new-pw", "client_id", "x")).blockingFirst().getStatus());
    }

    @Test
    public void formRulesAndTheServersRefusal() {
        passwordAccountInGame(sdk, "rules@example.com", "old-pw");
        // A null intent: the screen needs no extras.
        ChangePassActivity screen = open(ChangePassActivity.class, null);
        sdk.idle();
        View page = screen.findViewById(R.id.btn_change_pass).getRootView();
        View button = screen.findViewById(R.id.btn_change_pass);
        // the page alone: the account centre's menu is not loaded under it
        assertNull(labelled(page, R.string.layout_sign_out));

        // All three fields empty: one click shows each field's required message at once.
        button.performClick();
        assertEquals(string(R.string.err_old_pass_require), error(page, R.id.old_pass_err));
        assertEquals(string(R.string.err_new_pass_require), error(page, R.id.new_pass_err));
        assertEquals(string(R.string.err_re_pass_require), error(page, R.id.re_pass_err));

        type(page, R.id.edt_old_pass, "old-pw");
        // The new password " old-pw " matches the old one apart from spaces and is still rejected
        // with err_new_pass_match.
        type(page, R.id.edt_new_pass, " old-pw ");
        type(page, R.id.edt_re_pass, "old-pw");
        button.performClick();
        assertEquals(string(R.string.err_new_pass_match), error(page, R.id.new_pass_err));

        type(page, R.id.edt_new_pass, "new-pw");
        type(page, R.id.edt_re_pass, "new-pw2");
        button.performClick();
        // A different new password clears its error, while the mismatched repeat is still
        // reported.
        assertNull(error(page, R.id.new_pass_err));
        assertEquals(string(R.string.err_re_pass_not_match), error(page, R.id.re_pass_err));
        sdk.idle();
        // None of the attempts so far reached the server.
        assertEquals(0, calls(sdk, "change-password"));

        // the server refuses a wrong current password: its message shows and the screen stays
        type(page, R.id.edt_old_pass, "not-it");
        type(page, R.id.edt_re_pass, "new-pw");
        button.performClick();
        // The server's message arrives as a toast and the screen stays open.
        sdk.await(() -> "The current password is incorrect".equals(toast()));
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btn_back).performClick();
        // Back finishes the screen.
        assertTrue(screen.isFinishing());
    }
}

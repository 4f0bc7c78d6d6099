/*
 * Drives the SDK's account centre under Robolectric: a test signs a guest or password account in
 * through the SdkFixture, starts the screen from the intent the game fired, then clicks, navigates
 * and reads views while the fixture's server records requests and answers them. The static helpers
 * here are shared with the other account tests of the package, which import them. open records
 * every activity controller in one static list that closeScreens drains, so each test class must
 * call closeScreens in its @After or screens from one test stay registered into the next. Waiting
 * goes through sdk.idle, sdk.await and sdk.awaitResult.
 */
package vn.garritia.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.selvilia.moonlit.SEASDKManagerJava;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.EventBusEditEvent;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.ImageUploadHelper;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.UserProfileActivity;
import vn.garritia.sdk.ui.payment.WebViewActivity;

/** doShowProfile and doOpenBindingAccount, the account centre, and locking one's own account. */
@RunWith(RobolectricTestRunner.class)
public class AccountCentreTest {

    /**
     * JUnit builds a new instance, and so a new fixture, for each test method; its game activity,
     * server and results list are what the helpers below read.
     */
    @Rule
    public final SdkFixture sdk = new SdkFixture();

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so a failed assertion still tears down the screens
        // it opened.
        closeScreens();
    }

    // ---- shared by the account screen tests of this package

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Starts a screen as the system would; closeScreens ends it. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its views are laid out and its listeners registered before the test touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // The list is static and shared by every test class that imports this helper, so
        // closeScreens must run after each test that calls open.
        screens.add(controller);
        return controller.get();
    }

    /** Ends the screens a test opened: their listeners on the static event buses go with them. */
    static void closeScreens() {
        // Goes pause, stop, destroy in the order a real finish follows; a screen the test already
        // finished is still destroyed here.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Cleared so the next test starts with no controllers; otherwise old screens would be
        // destroyed a second time.
        screens.clear();
    }

    /** The game started (the platform has run Facebook's init provider) and a guest's tokens stored. */
    static void gameWithGuest(SdkFixture sdk, String deviceId) {
        sdk.startGame();
        sdk.signInGuest(deviceId);
    }

    /**
     * Same as gameWithGuest, then the game's own doLogin, blocking until the fixture records
     * result 273 so later steps see a finished login.
     */
    static void guestInGame(SdkFixture sdk, String deviceId) {
        gameWithGuest(sdk, deviceId);
        VS.Companion.doLogin(sdk.game);
        sdk.awaitResult(273);
    }

    /** A guest upgraded on the stand-in to this e-mail and password, then the game's login. */
    static void passwordAccountInGame(SdkFixture sdk, String email, String password) {
        // The e-mail also serves as the device id, so each password-account test gets its own
        // guest.
        gameWithGuest(sdk, email);
        VSService service = ServiceUtils.createSgameService();
        // The upgrade takes two calls: the first sends e-mail and password, the second confirms
        // with the OTP the server last issued for that e-mail; blockingFirst makes each finish
        // before the next starts.
        service.updateAccount(form("email", email, "password", password)).blockingFirst();
        service.updateAccount(form("otp", sdk.server.lastCode(email))).blockingFirst();
        VS.Companion.doLogin(sdk.game);
        sdk.awaitResult(273);
    }

    /** Profile fields saved for the signed-in account, confirmed with the OTP sent to otpTo. */
    static void saveProfile(SdkFixture sdk, String otpTo, String... fields) {
        VSService service = ServiceUtils.createSgameService();
        // The fields are submitted first and must come back with error code 20; only the second
        // call, carrying the OTP last sent to otpTo, must report status true, so a profile change
        // needs both steps in this order.
        assertEquals(20, (int) service.updateProfile(form(fields)).blockingFirst().getErrorCode());
        assertTrue(service.updateProfile(form("otp", sdk.server.lastCode(otpTo))).blockingFirst().getStatus());
    }

    static Map<String, String> form(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Keys and values alternate: form("a", "1", "b", "2") gives {a=1, b=2}. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps the
        // later value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** The text of the latest CustomToast (a toast with its own view). */
    static String toast() {
        // Null when no toast has been shown; otherwise the text is read from R.id.toast_text
        // inside the toast's own view, so only toasts built with that layout can be read this way.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** How many requests the stand-in got on a path ending so. */
    static long calls(SdkFixture sdk, String pathEnd) {
        // Counts by suffix over every request recorded so far: calls(sdk, "change-password") stays
        // 0 while the form is still rejected on the device.
        return sdk.server.requests().stream().filter(r -> r.endsWith(pathEnd)).count();
    }

    static String string(int id) {
        // Resolved against the application's current configuration, so after a locale change it
        // gives the new language's text.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The first view in the tree that matches, or null. */
    static View find(View view, Predicate<View> match) {
        // Depth-first, a parent before its children and children in index order, so of two
        // matching views the one earlier in the layout wins.
        if (match.test(view)) return view;
        // The instanceof check in the loop condition ends the loop at leaf views before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    static View labelled(View root, int label) {
        // Matches only a TextView whose whole text equals the resolved string; contentEquals
        // compares against any CharSequence, so styled text such as a Spanned still matches.
        return find(root, v -> v instanceof TextView && string(label).contentEquals(((TextView) v).getText()));
    }

    /** Clicks the view or the nearest ancestor that listens (menu buttons, dialog buttons). */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Runs the listener synchronously once the loop has climbed to a view that has one, since
        // rows and dialog buttons often set it on a container rather than on the label.
        view.performClick();
    }

    static AccountActivity openAccountCentre(SdkFixture sdk) {
        // The game starts the centre for a result; Robolectric only records that intent, so
        // centreStartedByGame has to launch it.
        VS.Companion.doShowProfile(sdk.game);
        return centreStartedByGame(sdk);
    }

    private static AccountActivity centreStartedByGame(SdkFixture sdk) {
        // Takes the latest activity the game started for a result and requires request code 274,
        // so a launch by another path fails here rather than later.
        IntentForResult started = shadowOf(sdk.game).getNextStartedActivityForResult();
        assertEquals(274, started.requestCode);
        AccountActivity centre = open(AccountActivity.class, started.intent);
        // The user id arrives with the profile in the background; a non-empty tv_uid means the
        // centre is filled and ready for clicks.
        sdk.await(() -> ((TextView) centre.findViewById(R.id.tv_uid)).length() > 0);
        return centre;
    }

    static String destination(AccountActivity centre) {
        NavController nav = Navigation.findNavController(centre, R.id.nav_host_fragment);
        // Gives the destination's resource entry name, such as "accountFragment", so tests compare
        // readable names instead of ids.
        return centre.getResources().getResourceEntryName(nav.getCurrentDestination().getId());
    }

    // ---- tests

    @Test
    public void showProfileOpensTheCentreFilledFromTheProfile() {
        guestInGame(sdk, "dev-centre");
        // The id saved at login is what the centre must show in tv_uid.
        String id = VS.Companion.getInstance().getPref().getString("custom_user_id");
        // Goes through the Java bridge class the game calls rather than VS, so that route reaches
        // the same screen.
        new SEASDKManagerJava(sdk.game).OnShowProfile();
        AccountActivity centre = centreStartedByGame(sdk);

        assertEquals(id, ((TextView) centre.findViewById(R.id.tv_uid)).getText().toString());
        // A guest has no real e-mail; the field shows a generated name beginning with guest_.
        assertTrue(((TextView) centre.findViewById(R.id.tv_email)).getText().toString().startsWith("guest_"));
        assertEquals("accountFragment", destination(centre));
        // For a guest the lock entry sits in the second row of buttons.
        assertTrue(labelled(centre.findViewById(R.id.view_row_2), R.string.lbl_container_account_lock) != null);
    }

    @Test
    public void cameraOpensOnlyOnceItsPermissionIsGranted() {
        sdk.startGame();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so the capture intent resolves in the
        // package manager.
        shadowOf(sdk.game.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // A null second argument and a no-op callback: only the permission step and the started
        // intent are checked.
        ImageUploadHelper upload = new ImageUploadHelper(sdk.game, null, uri -> { });

        upload.openCamera();
        // Without a grant the first call asks for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(sdk.game).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(sdk.game).getNextStartedActivity(); // the permission question
        // Nothing else was started after the permission request, so the camera stays closed until
        // the grant.
        assertEquals(null, shadowOf(sdk.game).getNextStartedActivity());

        shadowOf(sdk.game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once granted, the same call starts the capture intent directly.
        upload.openCamera();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(sdk.game).getNextStartedActivity().getAction());
    }

    @Test
    public void openBindingUiOpensTheCentreOnLinking() {
        guestInGame(sdk, "dev-binding");
        new SEASDKManagerJava(sdk.game).OnOpenBindingUI();
        Intent intent = shadowOf(sdk.game).getNextStartedActivity();
        // The navigateTo extra decides the centre's first page; accountLinking opens the linking
        // fragment instead of the account page.
        assertEquals("accountLinking", intent.getStringExtra("navigateTo"));
        AccountActivity centre = open(AccountActivity.class, intent);
        assertEquals("accountLinkingFragment", destination(centre));
    }

    @Test
    public void menuReachesEveryDestination() {
        // companyCode THS changes where the menu buttons sit; the loop looks in row 1 first and
        // falls back to row 2, so every label is found wherever it is placed.
        sdk.server.settings().addProperty("companyCode", "THS");
        guestInGame(sdk, "dev-menu");
        AccountActivity centre = openAccountCentre(sdk);
        int[] labels = {R.string.lbl_container_acc_update, R.string.lbl_container_link_account,
                R.string.lbl_change_pass, R.string.lbl_container_acc_info};
        String[] destinations = {"updateAccountFragment", "accountLinkingFragment", "changePasswordFragment",
                "userProfileFragment"};
        // Each pass clicks one label, checks the destination at the same index, then pops back so
        // the next click starts from the account page.
        for (int i = 0; i < labels.length; i++) {
            // THS: the rows hold every button, the info one too (the header line opens its own screen)
            View button = labelled(centre.findViewById(R.id.view_row_1), labels[i]);
            click(button != null ? button : labelled(centre.findViewById(R.id.view_row_2), labels[i]));
            sdk.idle();
            assertEquals(destinations[i], destination(centre));
            Navigation.findNavController(centre, R.id.nav_host_fragment).popBackStack();
            sdk.idle();
        }
        // The header line starts a separate UserProfileActivity, not the profile fragment inside
        // the centre.
        centre.findViewById(R.id.txt_user_info).performClick();
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    }

    /** Back leaves a page of the centre; a profile update asked for afterwards blocks back again. */
    @Test
    public void backIsBlockedWhenAnUpdateIsRequiredAfterAPageWasLeft() {
        guestInGame(sdk, "dev-back");
        AccountActivity centre = openAccountCentre(sdk);
        // Navigates straight to a page so that back has one to leave; back then returns to
        // accountFragment.
        Navigation.findNavController(centre, R.id.nav_host_fragment).navigate(R.id.accountLinkingFragment);
        sdk.idle();
        centre.getOnBackPressedDispatcher().onBackPressed();
        sdk.idle();
        assertEquals("accountFragment", destination(centre));

        // Posted on the default bus the centre listens on; back is then swallowed, so the centre
        // does not finish.
        EventBus.getDefault().post(new EventBusEditEvent(true));
        centre.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(centre.isFinishing());
    }

    @Test
    public void signOutEndsTheServerSessionAndReports276Once() {
        guestInGame(sdk, "dev-logout");
        // Kept so it can be put back after sign-out to see whether the server still takes it.
        String token = VS.Companion.doGetAccessToken();
        AccountActivity centre = openAccountCentre(sdk);

        // The sign-out label is searched in the whole window, not in one row, since its row
        // depends on the layout.
        click(labelled(centre.getWindow().getDecorView(), R.string.layout_sign_out));
        sdk.awaitResult(276);

        assertTrue(centre.isFinishing());
        // Exactly one 276 among the fixture's results: sign-out must not report twice.
        assertEquals(1, sdk.results.stream().filter(r -> r.code == 276).count());
        assertEquals("", VS.Companion.doGetAccessToken());
        // the logout call carried the token: the server no longer takes it
        VS.Companion.getInstance().getPref().saveString("access_token", token);
        // Restoring the old token in prefs makes this call send it; the 401 shows the sign-out
        // ended that session on the server.
        assertEquals(401, (int) ServiceUtils.createSgameService().getUserProfile1().blockingGet().getErrorCode());
    }

    @Test
    public void closeAccountOpensTheConfiguredPage() {
        // With urlRequestCloseAccount set, the notice's link opens a WebViewActivity carrying that
        // url extra instead of locking.
        sdk.server.settings().addProperty("urlRequestCloseAccount", "https://support.example/close");
        guestInGame(sdk, "dev-close");
        AccountActivity centre = openAccountCentre(sdk);
        confirmCloseAccount(centre);
        Intent web = shadowOf(centre).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://support.example/close", web.getStringExtra("url"));
    }

    /** With no page configured the notice locks the account; a guest has no password to give. */
    @Test
    public void closeAccountWithoutPageLocksAGuest() {
        guestInGame(sdk, "dev-lock");
        String token = VS.Companion.doGetAccessToken();
        AccountActivity centre = openAccountCentre(sdk);
        confirmCloseAccount(centre);

        // The 276 result carries the data string "Logout Successfull" exactly as the code sends
        // it.
        assertEquals("Logout Successfull", sdk.awaitResult(276).data);
        assertEquals(string(R.string.msg_lock_account_success), toast());
        assertTrue(centre.isFinishing());
        VS.Companion.getInstance().getPref().saveString("access_token", token);
        // After the lock the old token no longer fetches the profile, so status is false.
        assertFalse(ServiceUtils.createSgameService().getUserProfile1().blockingGet().getStatus());
    }

    /** With a password: the verify dialog's password goes to the block call; a wrong one gets the server's message. */
    @Test
    public void lockingAnAccountWithAPasswordAsksForIt() {
        passwordAccountInGame(sdk, "locker@example.com", "pw-1");
        AccountActivity centre = openAccountCentre(sdk);

        confirmCloseAccount(centre);
        // Passing null as previous lets any dialog with a text field count on this first attempt.
        Dialog verify = passwordDialog(null, "wrong");
        sdk.await(() -> "The password is incorrect".equals(toast()));
        // A wrong password only shows the server's message; the centre stays open.
        assertFalse(centre.isFinishing());

        confirmCloseAccount(centre);
        // The first dialog is passed as previous so the wait skips it and takes the one the second
        // notice opened.
        passwordDialog(verify, "pw-1");
        sdk.awaitResult(276);
        assertTrue(centre.isFinishing());
        // After the block a login with the right password must return error code 2.
        assertEquals(2, (int) ServiceUtils.createSgameService().login(form("email", "locker@example.com",
                "password", "pw-1", "client_id", "x")).blockingFirst().getErrorCode());
    }

    /** Taps the link in the close-account notice. */
    private void confirmCloseAccount(AccountActivity centre) {
        click(labelled(centre.getWindow().getDecorView(), R.string.lbl_container_account_lock));
        sdk.idle();
        // The notice is a DialogFragment tagged handle_notify, held by the child manager of the
        // first fragment inside the primary navigation fragment; this chain of lookups depends on
        // that nesting.
        DialogFragment notice = (DialogFragment) centre.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("handle_notify");
        TextView content = notice.requireView().findViewById(R.id.content);
        Spanned text = (Spanned) content.getText();
        // The link is a ClickableSpan in the content text; calling onClick on the first span does
        // what a tap on the link would do.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        sdk.idle();
    }

    /** Waits for a new password dialog, types the password and verifies. */
    private Dialog passwordDialog(Dialog previous, String password) {
        Predicate<View> field = v -> v instanceof EditText;
        // Waits until the latest dialog exists, differs from previous and holds an EditText, so a
        // dialog left from an earlier attempt is not reused.
        sdk.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), field) != null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) find(root, field)).setText(password);
        click(labelled(root, R.string.btn_verify));
        // Returned as the latest dialog after the verify click, for use as previous in the next
        // call.
        return ShadowDialog.getLatestDialog();
    }
}

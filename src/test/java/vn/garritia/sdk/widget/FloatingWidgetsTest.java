/*
 * Checks the floating account bubble and the age and play-time warning as windows added through a
 * WindowManager. Each test starts the SDK either through the fixture's startGame or through
 * SEASDKManagerJava's OnInit. It then switches the widgets on or off through SEASDKManagerJava or
 * VS.Companion and finds their windows with shown, which scans Robolectric's record of window
 * views for an attached one holding a given id. The singletons are reset by reflection before each
 * test and both widgets are turned off after it. Several tests bring a second Activity to the
 * front and assert which Activity's context the widget window now has.
 */
package vn.garritia.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selvilia.moonlit.SEASDKManagerJava;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.payment.WebViewActivity;
import vn.garritia.sdk.utils.FloatingAgeManagerSingleton;
import vn.garritia.sdk.utils.FloatingBubbleManagerSingleton;
import vn.garritia.sdk.utils.FloatingBubbleManagerSingletonCopy;

/** The floating account bubble and the age / play-time warning. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWidgetsTest {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    /**
     * Set by startUnityGame or sdk.startGame; removeWidgets treats null as no SDK having been
     * started.
     */
    private Activity game;

    @Before
    public void freshSingletons() throws Exception {
        // The singletons live for the process and keep the preferences of the first VS they saw;
        // each test here starts them anew, as a fresh process would.
        clear(FloatingBubbleManagerSingleton.class, "INSTANCE");
        clear(FloatingAgeManagerSingleton.class, "instance");
        clear(FloatingBubbleManagerSingletonCopy.class, "INSTANCE");
    }

    @After
    public void removeWidgets() {
        if (game != null) {
            // Both widgets are turned off and the looper drained while the Activity still exists,
            // so no window carries over into the next test.
            VS.Companion.doTurnOffWidget();
            VS.Companion.doTurnOffWarningWidget();
            sdk.idle();
        }
    }

    @Test
    public void unityBubbleShowsOverTheGameOpensTheAccountCentreAndFollowsOnResume() {
        ActivityController<Activity> controller = startUnityGame();
        SEASDKManagerJava unity = new SEASDKManagerJava(game);

        unity.OnONFloatWidget();
        sdk.idle();
        // shown searches every window, so it is the assertSame on the context that proves the
        // bubble sits over the game and not over another Activity.
        View bubble = shown(R.id.btn_account);
        assertNotNull("bubble over the game", bubble);
        assertSame(game, bubble.getContext());

        // tap sends a down and an up at the same point; the bubble has to read this as a click and
        // expand its container.
        tap(bubble);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.container).getVisibility());
        bubble.findViewById(R.id.btn_account).performClick();
        // getNextStartedActivity consumes the entry, so later checks on game start from an empty
        // record.
        Intent account = shadowOf(game).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());

        // another screen comes to the front, then the game resumes: the bubble goes with each
        controller.pause();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Checked straight after setup with no idle, so the bubble must move during the other
        // Activity's own lifecycle calls.
        assertSame(other, shown(R.id.btn_account).getContext());
        controller.resume();
        // Unlike the move away, the return is checked only after idle, leaving room for the SDK to
        // post the re-attach.
        sdk.idle();
        assertSame(game, shown(R.id.btn_account).getContext());

        unity.OnOFFFloatWidget();
        sdk.idle();
        // Null means no attached window holds btn_account any longer.
        assertNull(shown(R.id.btn_account));
    }

    @Test
    public void bubbleMenuOffersOnlyTheLinksTheSettingsTurnOn() {
        // Settings are added to the server before the SDK starts, so the first settings fetch
        // already carries them.
        sdk.server.settings().addProperty("showLinkCSKH", true);
        sdk.server.settings().addProperty("urlLinkCSKH", "https://support.example.com/help");
        startUnityGame();
        // Waits until the fetched settings are written to preferences before the bubble is built
        // from them.
        sdk.await(() -> !VS.Companion.getInstance().getPref().getString("link_cskh").isEmpty());

        VS.Companion.doTurnOnWidget(game);
        sdk.idle();
        View bubble = shown(R.id.btn_account);
        tap(bubble);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.btn_support).getVisibility());
        // btn_game stays GONE because the settings turn on no game link.
        assertEquals(View.GONE, bubble.findViewById(R.id.btn_game).getVisibility());

        bubble.findViewById(R.id.btn_support).performClick();
        sdk.idle();
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The url extra carries urlLinkCSKH unchanged, and the click also collapses the menu
        // container.
        assertEquals("https://support.example.com/help", web.getStringExtra("url"));
        assertEquals(View.GONE, bubble.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void warningFromSettingsShowsAgeAndMessageAndFollowsOnResume() {
        sdk.server.settings().addProperty("showWarningAgeAndPlayTime", true);
        sdk.server.settings().addProperty("ageClassification", 16);
        sdk.server.settings().addProperty("warningMessage", "Play at most 180 minutes a day");
        game = sdk.startGame();
        SEASDKManagerJava unity = new SEASDKManagerJava(game);

        // the settings fetched at start rebuild the warning over the game
        sdk.await(() -> shown(R.id.txt_bubble_age) != null);
        View warning = shown(R.id.txt_bubble_age);
        assertSame(game, warning.getContext());
        // The ageClassification value 16 is shown with a plus sign appended, as 16+.
        assertEquals("16+", ((TextView) warning.findViewById(R.id.txt_bubble_age)).getText().toString());
        assertEquals("Play at most 180 minutes a day",
                ((TextView) warning.findViewById(R.id.txt_content)).getText().toString());

        unity.OnTurnOFFWarning();
        sdk.idle();
        // Turning the warning off removes its window rather than just hiding it, since shown only
        // finds attached views.
        assertNull(shown(R.id.txt_bubble_age));
        unity.OnTurnONWarning();
        sdk.idle();
        assertNotNull(shown(R.id.txt_bubble_age));

        // No pause of the game here; building another Activity is enough for the warning to move
        // to it.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(other, shown(R.id.txt_bubble_age).getContext());
    }

    @Test
    public void widgetsStayHiddenWhenInitOrSettingsTurnThemOff() {
        // the game's doInitialize turns the float button off (showFloatButton = false)
        game = sdk.startGame();
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        // Waits for show_age_play_time to be stored, so the asserts below cannot pass merely
        // because the settings had not arrived yet.
        sdk.await(() -> !VS.Companion.getInstance().getPref().getString("show_age_play_time").isEmpty());

        unity.OnONFloatWidget();
        unity.OnTurnONWarning();
        sdk.idle();
        // The Unity calls are dropped rather than deferred: even after idle neither window exists.
        assertNull(shown(R.id.btn_account));
        assertNull(shown(R.id.txt_bubble_age));
    }

    @Test
    public void bothWidgetsLeftInAClosedScreenComeBackOverTheGame() {
        sdk.server.settings().addProperty("showWarningAgeAndPlayTime", true);
        startUnityGame();
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        unity.OnONFloatWidget();
        sdk.await(() -> shown(R.id.txt_bubble_age) != null && shown(R.id.btn_account) != null);

        // both follow another screen; its window is then torn down and drops them
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        WindowManager otherWindows = other.get().getWindowManager();
        // Removing both views through the other Activity's WindowManager, then destroying it,
        // leaves the singletons holding views that no window shows.
        otherWindows.removeViewImmediate(shown(R.id.btn_account));
        otherWindows.removeViewImmediate(shown(R.id.txt_bubble_age));
        other.pause().stop().destroy();

        // Turning both widgets on again must re-add them to game, not to the destroyed screen.
        unity.OnONFloatWidget();
        unity.OnTurnONWarning();
        sdk.idle();
        assertSame(game, shown(R.id.btn_account).getContext());
        assertSame(game, shown(R.id.txt_bubble_age).getContext());
    }

    @Test
    public void warningDestroyedIsShownAgainWhenTurnedOn() {
        sdk.server.settings().addProperty("showWarningAgeAndPlayTime", true);
        game = sdk.startGame();
        sdk.await(() -> shown(R.id.txt_bubble_age) != null);

        // destroy removes the window at once, since the assertNull below runs without idle.
        FloatingAgeManagerSingleton.Companion.getInstance().destroy();
        assertNull(shown(R.id.txt_bubble_age));
        // Turning the warning on after destroy must rebuild it and attach it to game.
        VS.Companion.doTurnOnWarningWidget();
        sdk.idle();
        assertSame(game, shown(R.id.txt_bubble_age).getContext());
    }

    @Test
    public void heldBubbleTakesTheNextScreenOnceItsScreenIsDestroyed() {
        startUnityGame();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // The singleton is given an Activity that is destroyed straight away, so the next init
        // with game meets a held, dead screen.
        FloatingBubbleManagerSingletonCopy.Companion.init(first.get());
        first.pause().stop().destroy();

        FloatingBubbleManagerSingletonCopy.Companion.init(game);
        FloatingBubbleManagerSingletonCopy.Companion.getInstance().showBubble();
        sdk.idle();
        assertNotNull("bubble over the game", shown(R.id.btn_account));
        assertSame(game, shown(R.id.btn_account).getContext());
    }

    /** What a Unity game does: VS.init from its application, then OnInit from its Activity. */
    private ActivityController<Activity> startUnityGame() {
        // No sdk.startGame here, so no result listener is registered and sdk.results records
        // nothing for these tests.
        VS.Companion.init(RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        game = controller.get();
        // OnInit leaves the bubble allowed, which the first test depends on; doInitialize in
        // sdk.startGame turns it off instead.
        new SEASDKManagerJava(game).OnInit("en", true, true, false);
        sdk.idle();
        return controller;
    }

    /** The SDK window holding a view with this id, or null. */
    private View shown(int id) {
        // The tests rely on the application WindowManager's shadow to list windows added through
        // any Activity, so one lookup finds those of game and other alike.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // findViewById matches the root itself or any child; the attached check skips views
            // that are listed but detached, and the first match wins.
            if (view.findViewById(id) != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events are at (5, 5) with the same down time and no MOVE between them, so the
        // position never changes.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // The null target works because the field is static; setAccessible lets the write through
        // whatever the field's visibility.
        f.set(null, null);
    }
}

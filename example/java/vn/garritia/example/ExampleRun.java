/*
 * Drives the example game from launch through a guest login under Robolectric, with a local
 * StubServer as the backend, and prints each stage. run() sets up the environment, starts the
 * server and points the sdk.server.url property at it, then play() walks the numbered steps. After
 * each SDK initialisation, initialisation(n) waits for the n-th result, because results from
 * earlier rounds stay recorded. await() keeps running the main looper until a condition holds,
 * since SDK results are posted back to it. The state read along the way is the server's event list
 * and Robolectric's logs, toasts and started activities, plus UnityPlayer's messages.
 */
package vn.garritia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.stub.server.StubServer;

/**
 * Starts the example game under Robolectric against the stand-in backend and prints what happens
 * (README: "Start the example"). Not named *Test: plain test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Started in run() before play() and stopped in its finally block; play() and appOpens() read
     * its address and recorded events.
     */
    private StubServer server;

    /** The SDK's HTTP log (OkHttp, through java.util.logging): the stand-in prints each request instead. */
    private static final Logger HTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");

    @Test
    public void run() {
        // Records below WARNING from this logger are dropped. The static field holds a strong
        // reference, because java.util.logging keeps loggers weakly and a collected logger would
        // lose this level.
        HTTP_LOG.setLevel(Level.WARNING);
        // Android creates the providers the manifest declares before the app starts; Robolectric
        // leaves that to the run. Facebook's initialises the Facebook SDK the login screen uses; its
        // own background calls to Facebook's servers are dropped.
        FacebookSdk.setExecutor(task -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Every device has an Android id (the guest login's device id when there is no ad id); Robolectric's is unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device-0001");
        // Port 0 is passed in; the address actually used is read back through baseUrl().
        server = StubServer.start(0);
        server.setLogging(true);
        // Set before play() creates the game activity, whose onCreate makes the first SDK calls.
        System.setProperty("sdk.server.url", server.baseUrl());
        try {
            play();
        } finally {
            // Runs even when must() ends the run with an AssertionError, so the server is stopped
            // on failure too.
            server.stop();
        }
    }

    private void play() {
        step("Stand-in backend at " + server.baseUrl() + " (sdk.server.url)");

        step("1. The game starts: VS.init(application), VS.doInitialize(activity, DEV, \"en\"), VS.setResultListener");
        // setup() takes the activity through create, start and resume, so GameActivity.onCreate
        // has made its VS calls by the time this returns.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        initialisation(1);

        step("2. Unity's start-up: SEASDKManagerJava.OnInit(\"en\", true, false, false) (not PROD: STAG)");
        game.unityInit("en");
        // For n = 2 the checks need a second force-update result and a second af_app_open, since
        // the first round's are still recorded.
        initialisation(2);

        step("3. Unity's login: SEASDKManagerJava.OnLogin()");
        game.unity().OnLogin();
        // Runs what OnLogin posted to the main looper before the started screen is looked up.
        idle();
        // Takes the intent off the game's started-activity queue; null means OnLogin opened
        // nothing.
        Intent next = shadowOf(game).getNextStartedActivity();
        if (next == null) {
            System.out.println("OnLogin started no screen");
            return;
        }
        System.out.println("OnLogin opened the login screen " + next.getComponent().getClassName());
        android.app.Activity screen = loginScreen(next);

        // The id is looked up by name. getIdentifier gives 0 when no such id exists, findViewById
        // then returns null, and step 4 is skipped.
        View playNow = screen.findViewById(screen.getResources().getIdentifier("btn_play_now", "id", screen.getPackageName()));
        if (playNow != null && playNow.getVisibility() == View.VISIBLE) {
            step("4. The player taps Play now (guest login)");
            playNow.performClick();
            // Either a UnitySendMessage or a toast counts as an answer. A timeout is only printed,
            // and the run goes on to the summary.
            if (!await(() -> !UnityPlayer.getMessages().isEmpty() || ShadowToast.shownToastCount() > 0)) {
                System.out.println("Nothing came back within 15 s");
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Asked of the login screen, not the game, because any follow-up screen would be
            // started from it.
            Intent after = shadowOf(screen).getNextStartedActivity();
            System.out.println("Login screen " + (screen.isFinishing() ? "closed" : "still open")
                    + (after == null ? "" : "; it opened " + after.getComponent().getClassName()));
        }

        step("Done");
        System.out.println("UnitySendMessage calls: " + UnityPlayer.getMessages());
        List<String> events = new ArrayList<>();
        for (JsonObject e : server.events()) {
            events.add(e.get("event_name").getAsString());
        }
        System.out.println("Events at the tracking stand-in: " + events);
    }

    /** Waits for the n-th initialisation's work at the stand-in and prints it. */
    private void initialisation(int n) {
        // Only the first round checks the preferences.
        if (n == 1) {
            // the last key saveLocalSettings writes
            must("settings saved", () -> prefs().containsKey("onesignal_app_id"));
            System.out.println("Settings fetched and saved in " + PreferenceUtils.PREF_NAME + ": " + prefs());
        }

        // Log lines and events accumulate, so round n needs at least n of them; for example, n = 2
        // after round 1 logged one line waits for a second. A started screen is only peeked here
        // and is taken off the queue below.
        must("the force-update check", () -> logs("NO SHOW POPUP", "ForceUpdateHelper").size() >= n
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Asked of the application's shadow. Taking the intent off the queue keeps the next
        // round's peek from seeing it again.
        Intent dialog = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (dialog != null) {
            System.out.println("Force-update check: a new version, " + dialog.getComponent().getShortClassName()
                    + " opened with " + dialog.getStringExtra("msg"));
        } else {
            System.out.println("Force-update check: " + logs("NO SHOW POPUP", "ForceUpdateHelper").get(n - 1));
        }

        must("af_app_open at the tracking stand-in", () -> appOpens().size() >= n);
        // Index n - 1 picks this round's event, because appOpens() returns all of them in arrival
        // order.
        System.out.println("Tracking stand-in got: " + appOpens().get(n - 1));
    }

    /** Builds the screen the login call started and names what it shows. */
    private android.app.Activity loginScreen(Intent intent) {
        Class<? extends android.app.Activity> type;
        try {
            // asSubclass throws ClassCastException when the named class is not an Activity; a
            // missing class ends the run as an AssertionError.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The intent is passed on so the screen sees its extras; idle() then runs the fragment
        // work that setup() posted.
        android.app.Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        if (screen instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
                if (f.getView() != null) {
                    System.out.println("It shows " + f.getClass().getName() + buttons(f.getView()));
                }
            }
        }
        return screen;
    }

    /** The login buttons (ids btn_*) the screen shows. */
    private static String buttons(View root) {
        List<String> shown = new ArrayList<>();
        collect(root, shown);
        // An empty list gives "", so the printed line ends at the fragment name.
        return shown.isEmpty() ? "" : " with buttons " + shown;
    }

    private static void collect(View v, List<String> shown) {
        // An invisible or gone view hides its whole subtree, so neither it nor its children are
        // listed.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // NO_ID is checked first because getResourceEntryName throws for an id that has no
        // resource entry.
        if (v.getId() != View.NO_ID && v.isClickable()) {
            String name = v.getResources().getResourceEntryName(v.getId());
            if (name.startsWith("btn_")) {
                shown.add(name);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), shown);
            }
        }
    }

    private static Map<String, ?> prefs() {
        // TreeMap sorts the keys so the printout has a stable order.
        return new TreeMap<>(RuntimeEnvironment.getApplication()
                .getSharedPreferences(PreferenceUtils.PREF_NAME, Context.MODE_PRIVATE).getAll());
    }

    /**
     * Rebuilt from the server's full event list on each call, in arrival order, so its size grows
     * round by round.
     */
    private List<JsonObject> appOpens() {
        List<JsonObject> opens = new ArrayList<>();
        for (JsonObject e : server.events()) {
            if ("af_app_open".equals(e.get("event_name").getAsString())) {
                opens.add(e);
            }
        }
        return opens;
    }

    /** The SDK's log lines (tag VIHUB) holding one of these texts. */
    private static List<String> logs(String... texts) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VIHUB")) {
            for (String t : texts) {
                // The break means a line holding several of the texts is added only once.
                if (item.msg.contains(t)) {
                    found.add(item.msg);
                    break;
                }
            }
        }
        return found;
    }

    private static void step(String text) {
        System.out.println();
        System.out.println("=== " + text);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which is where the SDK posts its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void must(String what, BooleanSupplier condition) {
        if (!await(condition)) {
            throw new AssertionError("no " + what + " within 15 s");
        }
    }

    /** Runs the main looper until the condition holds (the SDK's calls post back to it), 15 s at most. */
    private static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The 20 ms sleep gives background threads, such as HTTP calls, time to progress
            // between looper runs.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the run fails.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        // One more looper run after success lets work posted alongside the result finish. A
        // condition that is true on the first check returns after this single idle, with no sleep.
        idle();
        return true;
    }
}

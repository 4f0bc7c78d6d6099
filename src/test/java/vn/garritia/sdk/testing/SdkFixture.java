/*
 * Wraps each test in a JUnit rule that brings up a StubServer before the test, publishes its base
 * URL through the sdk.server.url system property, and stops it afterwards. Tests then call
 * startGame to initialise the SDK on a Robolectric Activity and register a listener that appends
 * every callback to results. The waiting helpers (await, and awaitResult and awaitStarted built on
 * it) keep draining the main looper until their condition holds or 15 seconds pass. signInGuest,
 * account and signIn call the server directly through ServiceUtils and block on the first
 * response.
 */
package vn.garritia.sdk.testing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.account.PlayNowRequest;
import vn.garritia.sdk.data.model.account.RegisterRequest;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.stub.server.StubServer;

/**
 * Test rule: starts the stand-in backend on a free loopback port, points the SDK at it
 * (sdk.server.url) and, on request, starts the SDK the way a game does, recording every result.
 */
public class SdkFixture extends ExternalResource {

    /** One call of VS.HandleResultListener.onActionComplete. */
    public static final class Result {
        public final int code;
        public final Object data;

        /**
         * Built by the listener set in startGame, which passes the callback's first and third
         * arguments and drops the second.
         */
        Result(int code, Object data) {
            this.code = code;
            this.data = data;
        }

        @Override
        public String toString() {
            // Used in the timeout message of await, so a failed wait prints every recorded
            // callback as its code and data.
            return code + " " + data;
        }
    }

    /**
     * Set in before; null until then.
     */
    public StubServer server;
    /**
     * Set by startGame; stays null in tests that build their own Activity and never call it.
     */
    public Activity game;
    /**
     * Copy-on-write, so a callback added while await's condition or awaitResult streams over the
     * list cannot break that iteration.
     */
    public final List<Result> results = new CopyOnWriteArrayList<>();

    @Override
    protected void before() {
        // What the Facebook AAR's manifest provider does as the app starts (Robolectric starts no
        // provider); the Facebook SDK's own background calls to Facebook's servers are dropped.
        FacebookSdk.setExecutor(task -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // Port 0 lets the server take any free port; baseUrl carries whichever port was chosen.
        server = StubServer.start(0);
        // Must be set before startGame or any ServiceUtils call in the test, so they all reach
        // this server.
        System.setProperty("sdk.server.url", server.baseUrl());
        // The message list is reached statically, so it is emptied here to keep messages from an
        // earlier test out of this one.
        UnityPlayer.getMessages().clear();
    }

    @Override
    protected void after() {
        // sdk.server.url stays set: a late background call of this test still goes to loopback
        server.stop();
    }

    /** What a game does at start: VS.init, doInitialize from its Activity, then its listener. */
    public Activity startGame() {
        VS.Companion.init(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // widgetsStayHiddenWhenInitOrSettingsTurnThemOff relies on this call turning the float
        // button off.
        VS.Companion.doInitialize(game, VS.SdkMode.DEV, "en", true, false);
        VS.Companion.setResultListener((code, result, data) -> results.add(new Result(code, data)));
        // Drains the work init queued on the main looper now that the listener is in place to
        // record any result it produces.
        idle();
        return game;
    }

    /** Runs the main looper until the condition holds (background calls post back to it). */
    public void await(BooleanSupplier condition) {
        // Wall-clock deadline of 15,000 ms; each round drains the looper, then sleeps 20 ms so
        // background threads can make progress.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time; results so far: " + results);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the test runner still sees the
                // interruption.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
        // One last drain runs anything posted in the same round that made the condition true.
        idle();
    }

    public void idle() {
        // Runs the tasks currently due on the main looper; delayed tasks stay queued.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A guest signed in by device id, its tokens kept where a login keeps them (startGame first). */
    public void signInGuest(String deviceId) {
        PlayNowRequest request = new PlayNowRequest();
        request.device_id = deviceId;
        request.type = "PLAY_NOW";
        request.client_id = VS.Companion.getStringResource(R.string.currentAppClientID);
        // Reads the client id resource, so startGame must have run; blockingFirst blocks the test
        // thread and rethrows a failed call, failing the test here.
        LoginResponse login = ServiceUtils.createSgameService().playNow(request).blockingFirst();
        // Both tokens are written to the SDK preferences, so later SDK calls in the test run as
        // this guest.
        VS.Companion.getInstance().getPref().saveString("access_token", login.getData().getAccessToken());
        VS.Companion.getInstance().getPref().saveString("refresh_token", login.getData().getRefresh_token());
    }

    /**
     * Waits until a screen of this class has been started for a result; its intent. Robolectric
     * keeps one app-wide record, so screens started earlier are skipped, not taken for it.
     */
    public Intent awaitStarted(Activity from, Class<?> started) {
        Intent[] found = new Intent[1];
        await(() -> {
            // Drains the whole record on every poll: non-matching intents are consumed and lost,
            // and if several matching starts are queued the last one is kept.
            for (IntentForResult next; (next = Shadows.shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                if (next.intent.getComponent().getClassName().equals(started.getName())) found[0] = next.intent;
            }
            // found lives outside the lambda, so a match from an earlier poll still counts on
            // later ones.
            return found[0] != null;
        });
        return found[0];
    }

    /** An e-mail account made on the server (unverified while the server asks for e-mail verification). */
    public static String account(String email, String password) {
        RegisterRequest request = new RegisterRequest();
        request.email = email;
        request.password = password;
        // A literal client id rather than the app resource that signInGuest reads, so this static
        // helper works without startGame.
        request.client_id = "sdk-demo-client";
        request.is_18age_accepted = "";
        request.is_terms_accepted = "";
        // Returns the new account's server id via get_id; a failed registration throws from
        // blockingFirst.
        return ServiceUtils.createSgameService().register(request).blockingFirst().getData().get_id();
    }

    /** The access token of a password login. */
    public static String signIn(String email, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        form.put("password", password);
        form.put("client_id", "sdk-demo-client");
        // Sent as a form map; only the access token is returned and nothing is saved to
        // preferences, unlike signInGuest.
        return ServiceUtils.createSgameService().login(form).blockingFirst().getData().getAccessToken();
    }

    /** The first result with this code, waiting for it. */
    public Result awaitResult(int code) {
        // Waits until any matching result exists, then takes the earliest; get cannot fail because
        // nothing here ever removes from results.
        await(() -> results.stream().anyMatch(r -> r.code == code));
        return results.stream().filter(r -> r.code == code).findFirst().get();
    }
}

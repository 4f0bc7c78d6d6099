/*
 * Tests the Retrofit service from ServiceUtils against a StubServer started for each test, whose
 * base URL goes into the sdk.server.url system property before doInitialize. They cover sign-up
 * with email verification and login, keeping passwords and tokens out of OkHttp's log output, and
 * AuthInterceptor retrying a call with a token that a concurrent call refreshed. Tokens from a
 * login are saved into the SDK's preferences before the calls that need a session.
 */
package vn.garritia.sdk.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.RegisterResponse;
import vn.garritia.sdk.data.model.account.PlayNowRequest;
import vn.garritia.sdk.data.model.account.RegisterRequest;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        // Set before any service is created, so each test's requests go to that test's own server.
        System.setProperty("sdk.server.url", server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // doInitialize writes the mode preference ServiceUtils reads
        VS.Companion.doInitialize(activity, VS.SdkMode.DEV, "en", true, false);
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the system property stays set until the next setUp
        // overwrites it.
        server.stop();
    }

    @Test
    public void newAccountSignsUpSignsInAndItsTokenOpensTheProfile() {
        VSService service = ServiceUtils.createSgameService();
        String email = "player@example.com";
        String clientId = VS.Companion.getStringResource(R.string.currentAppClientID);

        RegisterRequest request = new RegisterRequest();
        request.email = email;
        request.password = "s3cret!";
        request.client_id = clientId;
        // The acceptance flags are sent empty, and registration is still expected to succeed.
        request.is_18age_accepted = "";
        request.is_terms_accepted = "";
        RegisterResponse registered = service.register(request).blockingFirst();
        assertTrue(registered.getStatus());

        Map<String, String> verify = new HashMap<>();
        verify.put("email", email);
        // lastCode reads the verification code the server recorded for this email when it handled
        // register, so verify must come after register.
        verify.put("code", server.lastCode(email));
        assertTrue(service.verify(verify).blockingFirst().getStatus());

        LoginResponse login = service.login(credentials(email, "s3cret!", clientId)).blockingFirst();
        assertTrue(login.getStatus());
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        // The tokens go into preferences rather than into the request. The service created next
        // must read them from there to open the profile.
        pref.saveString("access_token", login.getData().getAccessToken());
        pref.saveString("refresh_token", login.getData().getRefresh_token());

        UserProfile profile = ServiceUtils.createSgameService().getUserProfile1().blockingGet();
        assertTrue(profile.getStatus());
        // The profile's id matches the id returned by registration, which shows the token belongs
        // to the new account.
        assertEquals(registered.getData().get_id(), profile.getData().get_id());
        assertEquals(email, profile.getData().getEmail());

        LoginResponse wrong = service.login(credentials(email, "not-it", clientId)).blockingFirst();
        assertFalse(wrong.getStatus());
    }

    @Test
    public void passwordsSentAndTokensReceivedStayOutOfTheLogs() {
        // off Android, OkHttp's logger writes through java.util.logging
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger okHttp = Logger.getLogger("okhttp3.OkHttpClient");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // The logger is global, so its old level is saved here and restored, together with
        // removing the handler, in the finally block.
        Level level = okHttp.getLevel();
        okHttp.setLevel(Level.INFO);
        okHttp.addHandler(handler);
        try {
            // a password in a JSON body and in a form body, tokens in a response body
            VSService service = ServiceUtils.createSgameService();
            RegisterRequest request = new RegisterRequest();
            request.email = "player@example.com";
            request.password = "s3cret!";
            request.client_id = "sdk-demo-client";
            // The register and login answers are ignored; only what reached the log is checked.
            service.register(request).blockingFirst();
            service.login(credentials("player@example.com", "s3cret!", "sdk-demo-client")).blockingFirst();
            LoginResponse guest = service.playNow(guest("device-log")).blockingFirst();

            String log = String.join("\n", logged);
            // Seeing the play-now URL proves logging was on, so the missing password and tokens
            // mean they were kept out, not that nothing was logged.
            assertTrue(log.contains("v1/sdk/play-now"));
            assertFalse(log.contains("s3cret"));
            assertFalse(log.contains(guest.getData().getAccessToken()));
            assertFalse(log.contains(guest.getData().getRefresh_token()));
        } finally {
            okHttp.removeHandler(handler);
            okHttp.setLevel(level);
        }
    }

    @Test
    public void expiredTokenCallRetriesWithTheTokenAnotherCallRefreshedMeanwhile() throws Exception {
        // A negative TTL makes the guest's tokens expire as soon as they are issued. The positive
        // TTL set after storing them lets the later refresh hand out valid tokens.
        server.setAccessTokenTtl(-1);
        LoginResponse login = ServiceUtils.createSgameService().playNow(guest("device-refresh")).blockingFirst();
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        pref.saveString("access_token", login.getData().getAccessToken());
        pref.saveString("refresh_token", login.getData().getRefresh_token());
        server.setAccessTokenTtl(3600);
        // the expired-token answer reaches this call only after another call has refreshed
        boolean[] first = {true};
        // AuthInterceptor is added first, so in OkHttp it is the outer interceptor. The lambda
        // sits between it and the network and sees each response before AuthInterceptor does.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new AuthInterceptor()).addInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            if (first[0]) {
                first[0] = false;
                // On the first response only, a separate profile call with the same expired token
                // runs to completion. Its refresh has therefore already happened by the time the
                // expired-token answer returns to AuthInterceptor.
                assertTrue(ServiceUtils.createSgameService().getUserProfile1().blockingGet().getStatus());
            }
            return response;
        }).build();
        // The URL goes through ServiceUtils.baseUrl like the services' own, so this raw call
        // reaches the same server.
        String url = ServiceUtils.baseUrl("https://api.dev.sdk-host.example/id/vihub-api/") + "v1/auth/profile";
        try (Response response = client.newCall(new Request.Builder().url(url).post(RequestBody.create(new byte[0])).build()).execute()) {
            // A true status means the call was finally answered with a valid token after the
            // retry.
            assertTrue(new JSONObject(response.body().string()).getBoolean("status"));
        }
    }

    private static PlayNowRequest guest(String deviceId) {
        PlayNowRequest request = new PlayNowRequest();
        request.device_id = deviceId;
        request.type = "PLAY_NOW";
        request.client_id = "sdk-demo-client";
        return request;
    }

    private static Map<String, String> credentials(String email, String password, String clientId) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        map.put("client_id", clientId);
        return map;
    }
}

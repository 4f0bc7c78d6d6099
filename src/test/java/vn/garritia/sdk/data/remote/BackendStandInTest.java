package vn.garritia.sdk.data.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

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
import vn.garritia.sdk.data.model.account.RegisterRequest;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty("sdk.server.url", server.baseUrl());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // doInitialize writes the mode preference ServiceUtils reads
        VS.Companion.doInitialize(activity, VS.SdkMode.DEV, "en", true, false);
    }

    @After
    public void tearDown() {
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
        request.is_18age_accepted = "";
        request.is_terms_accepted = "";
        RegisterResponse registered = service.register(request).blockingFirst();
        assertTrue(registered.getStatus());

        Map<String, String> verify = new HashMap<>();
        verify.put("email", email);
        verify.put("code", server.lastCode(email));
        assertTrue(service.verify(verify).blockingFirst().getStatus());

        LoginResponse login = service.login(credentials(email, "s3cret!", clientId)).blockingFirst();
        assertTrue(login.getStatus());
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        pref.saveString("access_token", login.getData().getAccessToken());
        pref.saveString("refresh_token", login.getData().getRefresh_token());

        UserProfile profile = ServiceUtils.createSgameService().getUserProfile1().blockingGet();
        assertTrue(profile.getStatus());
        assertEquals(registered.getData().get_id(), profile.getData().get_id());
        assertEquals(email, profile.getData().getEmail());

        LoginResponse wrong = service.login(credentials(email, "not-it", clientId)).blockingFirst();
        assertFalse(wrong.getStatus());
    }

    private static Map<String, String> credentials(String email, String password, String clientId) {
        Map<String, String> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        map.put("client_id", clientId);
        return map;
    }
}

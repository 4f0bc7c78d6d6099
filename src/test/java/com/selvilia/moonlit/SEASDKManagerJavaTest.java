/*
 * Drives the SEASDKManagerJava bridge under Robolectric against SdkFixture, which starts the game
 * Activity and provides a fake server. Answers are read from the messages UnityPlayer records,
 * filtered to the YGameLibGo object and the callback's method name. Each test calls one bridge
 * method and then checks the last message, the fake server's records or a return value.
 */
package com.selvilia.moonlit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Environment;
import android.view.DisplayCutout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vn.garritia.sdk.testing.SdkFixture;

@RunWith(RobolectricTestRunner.class)
public class SEASDKManagerJavaTest {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    private SEASDKManagerJava bridge;

    @Before
    public void setUp() {
        // The game must already be running, because the bridge is built around sdk.game.
        sdk.startGame();
        bridge = new SEASDKManagerJava(sdk.game);
    }

    /** The last message Unity got on this callback. */
    private static String unity(String method) {
        // Scans every recorded message so the latest match wins; returns null if the callback
        // never fired.
        List<UnityPlayer.Message> messages = UnityPlayer.getMessages();
        String last = null;
        for (UnityPlayer.Message m : messages) {
            if (m.gameObject.equals("YGameLibGo") && m.method.equals(method)) last = m.message;
        }
        return last;
    }

    @Test
    public void translatedTextReachesUnity() {
        bridge.OnTranslateText("Good luck", "vi");
        // The fixture's translation puts the target language in brackets before the input.
        assertEquals("[vi] Good luck", unity("SEAOnTranslateTextCallback"));
    }

    @Test
    public void announcementsReachUnityAsJsonOrZeroWhenThereAreNone() {
        bridge.OnGetAnnouncement();
        // With no announcements, the callback gets the string "0", not an empty JSON array.
        assertEquals("0", unity("SEAOnGetAnnouncementCallback"));

        sdk.server.addAnnouncement("Maintenance", "Servers restart at 10:00");
        bridge.OnGetAnnouncement();
        JsonArray list = JsonParser.parseString(unity("SEAOnGetAnnouncementCallback")).getAsJsonArray();
        assertEquals(1, list.size());
        JsonObject item = list.get(0).getAsJsonObject();
        assertEquals("Maintenance", item.get("title").getAsString());
        assertEquals("Servers restart at 10:00", item.get("content").getAsString());
        assertFalse(item.get("id").getAsString().isEmpty());
        assertFalse(item.get("publishedDate").getAsString().isEmpty());
    }

    @Test
    public void exchangeCodeSendsServerAndCharacterInTheirFieldsAndAnswersZeroOrTheMessage() {
        sdk.signInGuest("device-bridge");

        bridge.OnAddExchangeCode("WELCOME", "server-7", "hero-42");
        // Success is "0". The server's record shows that the two ids landed in server_id and
        // character_id.
        assertEquals("0", unity("SEAOnExchangeCodeCallback"));
        JsonObject redeemed = sdk.server.redemptions().get(0);
        assertEquals("server-7", redeemed.get("server_id").getAsString());
        assertEquals("hero-42", redeemed.get("character_id").getAsString());

        bridge.OnAddExchangeCode("WELCOME", "server-7", "hero-42");
        // Redeeming the same code for the same character fails, and Unity gets the server's
        // message text in place of "0".
        assertEquals("This gift code was already redeemed for this character", unity("SEAOnExchangeCodeCallback"));
    }

    @Test
    public void storageFiguresAreTheDevicesFreeMegabytes() {
        // 4096-byte blocks: 51200 free blocks are 200 MB, the 40000 an app may use 156 MB
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 51_200, 40_000);
        // 40000 × 4096 = 163,840,000 bytes, which is 156.25 MB of 1,048,576 bytes, so the result
        // is truncated. OnGetDeviceStorage reads available blocks and OnGetDeviceStorageByFree
        // reads free ones.
        assertEquals(156, bridge.OnGetDeviceStorage());
        assertEquals(200, bridge.OnGetDeviceStorageByFree());
    }

    @Test
    public void notchIsReadFromTheWindowsDisplayCutout() throws Exception {
        Activity game = sdk.game;
        assertFalse(SamsungNotchUtils.hasNotch(game));
        assertEquals(0, SamsungNotchUtils.getNotchHeight(game));
        assertFalse(SmartisanNotchUtils.hasNotch(game));

        // the window reports a 90-px cutout on the left edge, as a landscape phone would
        showCutout(game, new DisplayCutout(Insets.of(90, 0, 0, 0), new Rect(0, 400, 90, 600), null, null, null));
        assertTrue(SamsungNotchUtils.hasNotch(game));
        // The height is the cutout's inset thickness on whichever edge it sits, here 90 on the
        // left.
        assertEquals(90, SamsungNotchUtils.getNotchHeight(game));

        // held upright, the notch is an 80-px cutout at the top
        showCutout(game, new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 600, 80), null, null));
        assertEquals(80, SamsungNotchUtils.getNotchHeight(game));
    }

    private void showCutout(Activity game, DisplayCutout cutout) throws Exception {
        // ViewRootImpl, its insets controller and InsetsState are not public API, so they are
        // reached by reflection.
        Object viewRoot = ReflectionHelpers.callInstanceMethod(game.getWindow().getDecorView(), "getViewRootImpl");
        Object insets = ReflectionHelpers.callInstanceMethod(viewRoot, "getInsetsController");
        Class<?> stateClass = Class.forName("android.view.InsetsState");
        // A copy of the controller's current state is given the new cutout and pushed back through
        // onStateChanged, as if the window had reported it.
        Object state = ReflectionHelpers.callConstructor(stateClass,
                ClassParameter.from(stateClass, ReflectionHelpers.callInstanceMethod(insets, "getState")),
                ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(state, "setDisplayCutout", ClassParameter.from(DisplayCutout.class, cutout));
        ReflectionHelpers.callInstanceMethod(insets, "onStateChanged", ClassParameter.from(stateClass, state));
        // Runs the queued work so the new insets reach the views before the assertions.
        sdk.idle();
    }
}

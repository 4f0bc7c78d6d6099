/*
 * Hosts the SDK in a plain Activity for the example run. onCreate initialises VS with a printing
 * result listener and then builds the Unity bridge. unityInit lets the bridge set itself up and
 * then wraps its listener. onActivityResult passes screen results on to VS. Result codes are
 * printed under the name of the matching VS constant.
 */
package vn.garritia.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.selvilia.moonlit.SEASDKManagerJava;

import java.lang.reflect.Field;

import vn.garritia.sdk.VS;

/**
 * The example game: the host's part and no more. onCreate starts the SDK the way an Android game
 * does; unity() is the bridge a Unity game's player calls (OnInit, OnLogin, ...). Every result the
 * SDK hands back is printed; UnitySendMessage prints itself (the UnityPlayer stand-in).
 */
public class GameActivity extends Activity {

    /**
     * Assigned in onCreate, so unity() and unityInit() are only usable after onCreate has run.
     */
    private SEASDKManagerJava unity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        title.setText("Garritia example game");
        setContentView(title);

        VS.Companion.init(getApplication());
        VS.Companion.doInitialize(this, VS.SdkMode.DEV, "en", true, false);
        VS.Companion.setResultListener(GameActivity::print);

        // Created after the VS calls above, once the SDK has been initialised.
        unity = new SEASDKManagerJava(this);
    }

    /** The Unity bridge on this Activity, as the Unity player makes it. */
    public SEASDKManagerJava unity() {
        return unity;
    }

    /**
     * What Unity's start-up calls: OnInit initialises the SDK again and puts the bridge's listener
     * in place; the game listens in front of it so each result is printed before the bridge turns
     * it into a UnitySendMessage.
     */
    public void unityInit(String langCode) {
        unity.OnInit(langCode, true, false, false);
        // Read before the replacement below, so the wrapper forwards to the listener OnInit put in
        // place rather than to itself.
        VS.HandleResultListener bridge = VS.Companion.getHandleResultListener();
        VS.Companion.setResultListener((code, result, data) -> {
            print(code, result, data);
            bridge.onActionComplete(code, result, data);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results of screens started from this activity to the SDK.
        VS.Companion.onActivityResult(requestCode, resultCode, data);
    }

    private static void print(int code, String result, Object data) {
        System.out.println("[result] " + name(code) + " (" + code + ") " + result + " " + data);
    }

    /** The VS constant with this value, e.g. REQUEST_LOGIN_SUCCESS. */
    private static String name(int code) {
        for (Field f : VS.class.getFields()) {
            try {
                // getFields lists only public fields. getInt(null) throws NullPointerException for
                // an instance field, which is then skipped. The first match wins.
                if (f.getType() == int.class && f.getInt(null) == code) {
                    return f.getName();
                }
            } catch (IllegalAccessException | NullPointerException e) {
                // not a static constant
            }
        }
        // Fallback name, printed for example as "code (999)".
        return "code";
    }
}

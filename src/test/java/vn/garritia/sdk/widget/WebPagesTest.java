/*
 * Checks the SDK's in-app web view and its web dialog. OnOpenWebView and doOpenWebView start
 * WebViewActivity for ordinary URLs, but a plain ACTION_VIEW intent for the listed social and
 * video hosts, and the page's Close button finishes the page. The dialog from OnOpenDialog or
 * doOpenDialog loads its URL; closing it either sends a message to Unity, read back from
 * UnityPlayer's recorded list, or posts a DIALOG_CLOSED result to the fixture carrying the request
 * id. find and text walk a view tree, so widgets are reached by type and text rather than by id.
 */
package vn.garritia.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selvilia.moonlit.SEASDKManagerJava;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.testing.SdkFixture;
import vn.garritia.sdk.ui.payment.WebViewActivity;

/** The web view (in-app or external by the URL) and the web dialog closing with 290. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Rule
    public SdkFixture sdk = new SdkFixture();

    private Activity game;

    @Before
    public void start() {
        game = sdk.startGame();
    }

    @Test
    public void unityWebViewOpensThePageInAppUnderItsTitleAndCloses() {
        new SEASDKManagerJava(game).OnOpenWebView("Events", "https://game.example.com/events");
        // Idles first so any work the SDK posted for the open has run before the intent is read.
        sdk.idle();
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());

        // The page is checked by content rather than by id: its one WebView must have loaded the
        // URL, a TextView must show the title, and the view showing the btn_Close string is the
        // one clicked.
        Activity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        View root = page.findViewById(android.R.id.content);
        assertEquals("https://game.example.com/events", shadowOf(find(root, WebView.class).get(0)).getLastLoadedUrl());
        assertNotNull(text(root, "Events"));
        text(root, page.getString(vn.garritia.sdk.R.string.btn_Close)).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void socialAndVideoLinksGoToTheBrowserOthersStayInApp() {
        // Covers www and bare hosts as well as the short fb.com form; each must leave the app with
        // the exact URL as the intent's data.
        String[] external = {"https://www.facebook.com/game", "https://youtube.com/watch?v=1", "https://discord.gg/abc",
                "https://www.tiktok.com/@game", "https://x.com/game", "https://fb.com/game"};
        for (String url : external) {
            VS.Companion.doOpenWebView(url, "t");
            sdk.idle();
            Intent open = shadowOf(game).getNextStartedActivity();
            // The URL is the assertion message, so a failure names the link that stayed in the
            // app.
            assertEquals(url, Intent.ACTION_VIEW, open.getAction());
            assertEquals(Uri.parse(url), open.getData());
        }
        // Any other host, here a support page, must still open WebViewActivity.
        VS.Companion.doOpenWebView("https://support.example.com/ticket", "t");
        sdk.idle();
        assertEquals(WebViewActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unityDialogLoadsTheUrlAndReportsClosingToUnity() {
        SEASDKManagerJava unity = new SEASDKManagerJava(game);
        unity.OnInit("en", true, false, false);
        sdk.idle();

        unity.OnOpenDialog("https://game.example.com/notice", "notice-7", 80);
        sdk.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View root = dialog.findViewById(android.R.id.content);
        assertEquals("https://game.example.com/notice", shadowOf(find(root, WebView.class).get(0)).getLastLoadedUrl());

        // The close control is found by its ✕ text; after idle the dialog must be gone, and the
        // recorded list must hold just one message, SEAOnCloseWebViewCallback on YGameLibGo with
        // argument 1.
        text(root, "✕").performClick();
        sdk.idle();
        assertFalse(dialog.isShowing());
        assertEquals("[YGameLibGo.SEAOnCloseWebViewCallback(1)]", UnityPlayer.getMessages().toString());
    }

    @Test
    public void dialogGivesItsRequestIdOnceWhenBackClosesIt() {
        VS.Companion.doOpenDialog(game, "https://game.example.com/poll", "poll-3", 90);
        sdk.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Back and then an explicit dismiss are both applied; the count check requires the request
        // id to be delivered once, not once per way of closing.
        dialog.onBackPressed();
        dialog.dismiss();
        sdk.idle();
        // The DIALOG_CLOSED result must carry the request id given to doOpenDialog as its data.
        assertEquals("poll-3", sdk.awaitResult(VS.DIALOG_CLOSED).data);
        assertEquals(1, sdk.results.stream().filter(r -> r.code == VS.DIALOG_CLOSED).count());
    }

    /**
     * Depth-first walk that collects every view of the type, the root included, in tree order;
     * e.g. a content frame holding one WebView gives a one-item list, read with get(0).
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns the first TextView in find's order whose text equals the string exactly, or null;
     * Buttons match too, being TextViews, and contentEquals lets styled text match.
     */
    private static TextView text(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }
}

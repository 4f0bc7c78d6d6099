/*
 * Checks that the Unity bridge's image and screenshot shares write a PNG into a new MediaStore
 * image entry and offer that entry through an ACTION_CHOOSER wrapping ACTION_SEND. It also checks
 * that VS's link and content-URI shares put what they are given straight into the SEND intent.
 * Robolectric's ShadowContentResolver acts as the media store: nextEntry predicts the Uri of the
 * coming insert, written routes bytes written there into memory, and shared pops and unwraps the
 * chooser the game Activity started. Each test starts the game once, before any share.
 */
package vn.garritia.sdk.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.selvilia.moonlit.SEASDKManagerJava;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.testing.SdkFixture;

/** Share an image, a screenshot or a link through the system share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The first four bytes of the PNG signature; only this prefix of what the SDK wrote is
     * compared, not the whole image.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Rule
    public SdkFixture sdk = new SdkFixture();

    private Activity game;
    /**
     * Shadow of the game's resolver, used both to catch the written bytes and to list the entries
     * deleted later.
     */
    private ShadowContentResolver resolver;

    @Before
    public void start() {
        game = sdk.startGame();
        resolver = shadowOf(game.getContentResolver());
    }

    @Test
    public void unityImageAndScreenshotReachTheShareSheetAsPngEntries() throws Exception {
        // A real 8 by 8 red PNG on disk, so OnShareImage has a file path to read.
        File picture = new File(game.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SEASDKManagerJava unity = new SEASDKManagerJava(game);

        // The Uri and its byte sink are set up before the share call, because the SDK inserts and
        // writes during OnShareImage itself.
        Uri imageEntry = nextEntry();
        ByteArrayOutputStream imageBytes = written(imageEntry);
        unity.OnShareImage(picture.getPath());
        Intent send = shared("Share Image");
        assertEquals("image/*", send.getType());
        // The shared stream must be the very entry predicted above, and the receiving app must be
        // granted read access to it.
        assertEquals(imageEntry, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A PNG signature at the start of the entry shows the picture reached it as PNG.
        assertArrayEquals(PNG, Arrays.copyOf(imageBytes.toByteArray(), 4));

        Uri screenEntry = nextEntry();
        ByteArrayOutputStream screenBytes = written(screenEntry);
        // The screenshot takes the same path, with its own chooser title and no file argument.
        unity.OnShareScreen();
        assertEquals(screenEntry, shared("Screen Shot").getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertArrayEquals(PNG, Arrays.copyOf(screenBytes.toByteArray(), 4));

        // the shared entries are deleted a minute later
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(resolver.getDeletedUris().containsAll(Arrays.asList(imageEntry, screenEntry)));
    }

    @Test
    public void linkAndContentUriGoToTheShareSheetAsGiven() {
        // A link goes out as EXTRA_TEXT of type text/plain.
        VS.Companion.doShareLink(game, "https://game.example.com/invite/42");
        Intent link = shared("Share Link");
        assertEquals("text/plain", link.getType());
        assertEquals("https://game.example.com/invite/42", link.getStringExtra(Intent.EXTRA_TEXT));

        Uri picture = Uri.parse("content://vn.garritia.sdk.sdkfileprovider/screenshots/a.png");
        // A content Uri is shared unchanged: the extra must equal the given Uri, not a new
        // MediaStore entry.
        VS.Companion.doShareImage(picture, game);
        assertEquals(picture, shared("Share Image").getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /** The MediaStore entry the next insert makes: Robolectric's media store numbers them in order. */
    private Uri nextEntry() {
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // Inserts a blank probe row to learn the last id used and predicts the next insert as that
        // id plus one; e.g. if the probe gets id 3, the SDK's own insert is expected at id 4. The
        // probe row stays in the store, so each call moves the numbering on.
        long last = ContentUris.parseId(game.getContentResolver().insert(images, new ContentValues()));
        return ContentUris.withAppendedId(images, last + 1);
    }

    /**
     * Registers an in-memory stream for the entry, so whatever the SDK writes there through the
     * resolver lands in it for the test to read.
     */
    private ByteArrayOutputStream written(Uri entry) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resolver.registerOutputStream(entry, bytes);
        return bytes;
    }

    /** The SEND intent inside the chooser the game's Activity started, checking its title. */
    private Intent shared(String title) {
        // Pops the oldest started intent, so shares must be read in the order they were made.
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The SEND intent is nested in the chooser's EXTRA_INTENT; the typed getParcelableExtra
        // overload used here exists from API 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}

/*
 * Both methods wrap an ACTION_SEND intent in a chooser, so the user picks a target each time
 * instead of a remembered default.
 */
package vn.garritia.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the system share sheet for an image or a link; the title heads the chooser.
 */
public class ShareUtils {

    /**
     * The receiving app gets temporary read access to the content Uri.
     */
    public static void shareImage(Activity activity, Uri imageUri, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Without this grant, the receiving app could not open a content Uri it does not own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void shareLink(Activity activity, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, title));
    }
}

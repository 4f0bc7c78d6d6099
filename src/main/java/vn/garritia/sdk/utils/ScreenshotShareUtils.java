package vn.garritia.sdk.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Utility class for capturing and sharing screenshots.
 * This class provides functionality to capture the current screen as a bitmap
 * and share it.
 */
public class ScreenshotShareUtils {
    static String TAG = "VIHUB";

    /**
     * Captures a screenshot of the current screen and shares it
     * 
     * @param activity The activity to capture the screen from
     * @param shareMessage The message to share along with the screenshot
     */
    public static void captureAndShare(Activity activity, String shareMessage) {
        // If capture fails, the result is null and nothing is shared.
        Bitmap bitmap = captureScreen(activity);
        if (bitmap != null) {
            shareBitmap(activity, bitmap, shareMessage);
        }
    }

    /**
     * Captures the current screen as a bitmap
     * 
     * @param activity The activity to capture the screen from
     * @return Bitmap of the current screen or null if capture fails
     */
    private static Bitmap captureScreen(Activity activity) {
        try {
            View rootView = activity.getWindow().getDecorView().getRootView();
            // ARGB_8888 uses 4 bytes per pixel, e.g. 1080x2400 is about 10.4 MB. A view that is
            // not laid out yet has width 0, so createBitmap throws, and the catch turns that into
            // null.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            rootView.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Lỗi khi chụp ảnh màn hình::", e);
            return null;
        }
    }

    /**
     * Shares a bitmap
     * 
     * @param context The context to use for sharing
     * @param bitmap The bitmap to share
     * @param shareMessage The message to share along with the image
     */
    public static void shareBitmap(Context context, Bitmap bitmap, String shareMessage) {
        try {
            Uri imageUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ (API 29+)
                imageUri = saveToMediaStore(context, bitmap);
                // The entry is deleted after 60000 ms, so the receiving app has one minute to read
                // it. The main-thread Handler keeps the context alive until then.
                scheduleDelete(context, imageUri, 60000); // 1 phút sau
            } else {
                // Android 9 (API 28) và thấp hơn
                File imageFile = saveToCacheFile(context, bitmap);
                // The authority must match the provider declared in the manifest. getUriForFile
                // throws if the file is outside the provider's configured paths, and the catch
                // below logs it.
                imageUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".sdkfileprovider", imageFile);
                scheduleFileDelete(imageFile, 60000); // 1 phút sau
            }

            if (imageUri == null) throw new IOException("Failed to get Uri from bitmap");

            // Casting to Activity throws if context is not one, and the exception is only logged.
            ShareUtils.shareImage((Activity) context, imageUri, shareMessage);
        } catch (Exception e) {
            Log.e(TAG, "Lỗi khi chia sẻ ảnh màn hình::", e);
        }
    }

    /**
     * Saves a bitmap to the MediaStore on Android 10+
     * 
     * @param context The context to use for saving
     * @param bitmap The bitmap to save
     * @return Uri of the saved image
     * @throws IOException If saving fails
     */
    private static Uri saveToMediaStore(Context context, Bitmap bitmap) throws IOException {
        ContentValues values = new ContentValues();
        // The name comes from the current time in ms, so two saves in the same millisecond get the
        // same display name.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "screenshot_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // IS_PENDING=1 keeps the entry hidden from other apps while the bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri == null) throw new IOException("Insert MediaStore failed");

        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out != null) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        values.clear();
        // Clearing IS_PENDING publishes the entry. This must happen after the stream is closed.
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Saves a bitmap to the app's cache directory on versions below Android 10
     * 
     * @param context The context to use for saving
     * @param bitmap The bitmap to save
     * @return File containing the saved image
     * @throws IOException If saving fails
     */
    private static File saveToCacheFile(Context context, Bitmap bitmap) throws IOException {
        File cacheDir = new File(context.getCacheDir(), "screenshots");
        // mkdirs returning false while the dir is still missing is treated as failure.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Không thể tạo thư mục cache: " + cacheDir.getAbsolutePath());
        }

        File imageFile = new File(cacheDir, "screenshot_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return imageFile;
    }

    /**
     * Schedules deletion of a MediaStore entry after a specified delay
     * 
     * @param context The context to use for deletion
     * @param uri The Uri of the entry to delete
     * @param delayMs The delay in milliseconds before deletion
     */
    private static void scheduleDelete(Context context, Uri uri, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // Runs on the main thread. Failures are logged, not rethrown.
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                Log.e(TAG, "Lỗi scheduleDelete::", e);
            }
        }, delayMs);
    }

    /**
     * Schedules deletion of a file after a specified delay
     * 
     * @param file The file to delete
     * @param delayMs The delay in milliseconds before deletion
     */
    private static void scheduleFileDelete(File file, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                // A file already gone counts as done. A failed delete only logs a warning.
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "Không thể xoá file: " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                Log.e(TAG, "Lỗi scheduleFileDelete::", e);
            }
        }, delayMs);
    }

}

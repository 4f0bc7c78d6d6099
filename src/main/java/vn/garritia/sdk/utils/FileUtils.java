/*
 * Turns a Uri into a File: content Uris are copied into the app cache directory under a name taken
 * from the provider, file Uris map straight to their path, and any other scheme, including a null
 * scheme, yields null. getFileNameFromUri supplies the name and toCacheFileName reduces it to a
 * bare file name before it is joined to the cache directory.
 */
package vn.garritia.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class FileUtils {
    public static File getFileFromUri(Uri uri, Context context) throws IOException {
        File file = null;

        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Nếu là content:// (gallery hoặc media provider)
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            // The copy is written to getCacheDir() under the display name, so a second Uri with
            // the same name overwrites the earlier copy.
            String fileName = toCacheFileName(getFileNameFromUri(uri, context));
            file = new File(context.getCacheDir(), fileName);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                if (inputStream != null) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    // read returns -1 at end of stream, which ends the loop; a null stream leaves
                    // an empty file.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }
            } finally {
                if (inputStream != null) inputStream.close();
            }
        } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            // Nếu là file:// trực tiếp
            file = new File(Objects.requireNonNull(uri.getPath()));
        }

        return file;
    }

    private static String toCacheFileName(String name) {
        // File.getName keeps only the last path segment, e.g. "../x/photo.jpg" becomes
        // "photo.jpg", so separators in the provider's name add no directories.
        String base = name == null ? "" : new File(name).getName();
        // Names that would resolve to the cache directory itself or its parent fall back to
        // temp_file.
        if (base.isEmpty() || ".".equals(base) || "..".equals(base)) {
            return "temp_file";
        }
        return base;
    }

    private static String getFileNameFromUri(Uri uri, Context context) {
        String result = "temp_file";
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // Keeps temp_file when the provider has no DISPLAY_NAME column or returns no rows;
                // getString can still give null, which toCacheFileName maps to temp_file.
                if (nameIndex != -1 && cursor.moveToFirst()) {
                    result = cursor.getString(nameIndex);
                }
                cursor.close();
            }
        } else {
            result = uri.getLastPathSegment();
        }
        return result;
    }
}

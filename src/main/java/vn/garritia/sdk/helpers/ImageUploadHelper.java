/*
 * Starts the system gallery picker or the camera for the host activity and hands the chosen
 * image's URI to a callback. Both flows use startActivityForResult with their own request codes,
 * so the host must forward its onActivityResult arguments to handleActivityResult. The camera flow
 * first creates an empty file, passes a FileProvider URI for it to the camera app and keeps that
 * URI in photoUri. handleActivityResult reports that URI once the capture succeeds.
 */
package vn.garritia.sdk.helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import vn.garritia.sdk.VS;

public class ImageUploadHelper {

    /**
     * These request codes are matched in handleActivityResult, so the host's other requests should
     * use different values.
     */
    private static final int REQUEST_IMAGE_PICK = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    private final Activity activity;
    private final ImageUploadCallback callback;
    /**
     * Set by openCamera before the capture starts and read back in handleActivityResult; each new
     * capture replaces it.
     */
    private Uri photoUri;

    public ImageUploadHelper(Activity activity, Fragment fragment, ImageUploadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void openGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        activity.startActivityForResult(pickPhoto, REQUEST_IMAGE_PICK);
    }

    public void openCamera() {
        try {
            // If either permission is missing, both are requested.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, VS.REQUEST_PERMISSIONS);
                // Without the camera permission the camera opens on a later call, once it is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
            }
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Without an app that can take pictures, nothing is launched and the callback is never
            // called.
            if (takePicture.resolveActivity(activity.getPackageManager()) != null) {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    // The authority is the package name plus .fileprovider, so a provider with
                    // that authority must cover the file's directory; otherwise getUriForFile
                    // throws and the exception is logged below.
                    photoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", photoFile);
                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    activity.startActivityForResult(takePicture, REQUEST_IMAGE_CAPTURE);
                }
            }
        } catch (Exception ex) {
            Log.e("VIHUB", "Error opening camera::" + ex.getMessage());
        }
    }

    private File createImageFile() {
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile inserts random characters between prefix and suffix, so two captures
            // in the same second still get distinct files; an IOException returns null and the
            // camera is not opened.
            return File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            return null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_PICK && data != null) {
                Uri imageUri = data.getData();
                callback.onImageSelected(imageUri);
            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                callback.onImageSelected(photoUri);
            }
        }
    }

    public interface ImageUploadCallback {
        void onImageSelected(Uri imageUri) throws IOException;
    }
}

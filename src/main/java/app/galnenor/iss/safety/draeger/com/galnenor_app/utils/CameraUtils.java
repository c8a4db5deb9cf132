/*
 * Creates a destination URI for a new photo or video in a Galnenor folder under DCIM.
 * getOutputMediaFileUri picks the path by API level: from Android 10 on it inserts a MediaStore
 * entry, and before that it builds a File in the public DCIM directory and wraps it through
 * FileProvider. Both paths name the file from a timestamp and return null for an unknown type or a
 * failed step.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CameraUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CameraUtils.class);

    //image type
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Callers pass one of these two values as the type; any other number yields a null URI on both
     * paths.
     */
    public static final int MEDIA_TYPE_VIDEO = 2;


    private CameraUtils() {
        // Utility class
        throw new IllegalStateException("Utility class");
    }

    public static Uri getOutputMediaFileUri(int type, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return createMediaStoreUri(type, context);
        } else {
            return createLegacyFileUri(type, context);
        }
    }

    /**
     * Creates a MediaStore URI for saving an image or video for API 29+
     */
    private static Uri createMediaStoreUri(int type, Context context) {
        // As in getOutputMediaFile, the name has one-second resolution: a capture at 14:05:09
        // gives a name ending in "_140509.jpg", and two captures in the same second get the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        ContentValues values = new ContentValues();

        if (type == MEDIA_TYPE_IMAGE) {
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + timeStamp + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Galnenor");
            // The returned content URI points at the entry just inserted with these values; this
            // path creates no File or directory itself.
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else if (type == MEDIA_TYPE_VIDEO) {
            values.put(MediaStore.Video.Media.DISPLAY_NAME, "VID_" + timeStamp + ".mp4");
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Galnenor");
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }


    /**
     * Legacy method for creating file URI (for older versions)
     */
    private static Uri createLegacyFileUri(int type, Context context) {
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
            LOGGER.debug("Failed to create output file.");
            return null;
        } else {
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared for the app, or getUriForFile fails.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", mediaFile);
        }
    }

    /**
     * Creates a File for saving an image or video (for API < 29)
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Galnenor");

        // The directory is created only when it is missing; if creation fails, null goes back to
        // the caller, which logs its own failure.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            LOGGER.debug("Failed to create directory: {}", mediaStorageDir.getAbsolutePath());
            return null;
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir, "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");
        }

        return mediaFile;
    }
}

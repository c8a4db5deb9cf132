/*
 * Shows one photo as a thumbnail tile with an optional remove icon, for the list kept by
 * PhotoViewManager. A photo comes either from a content URI or from a bitmap that is already
 * decoded. The constructors set the manager and file name, inflate the layout, then load the
 * image. A URI is decoded downsampled toward MAX_WIDTH, the gallery is asked to scan the file, and
 * a scaled thumbnail is drawn. Views compare equal by file name, which is how the manager tells
 * added photos from removed ones.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a single image as a thumbnail view, which then can be rendered in the
 * photo list of a {@link PhotoViewManager}
 */
public class PhotoView {
    /**
     * Target size in pixels for decoding; calculateInSampleSize divides the longer side by it, so
     * images shrink by whole-number factors toward this size.
     */
    public static final int MAX_WIDTH = 1920;
    private static final Logger LOGGER = LoggerFactory.getLogger(PhotoView.class);
    /**
     * The view's identity: equals and hashCode compare only this, so PhotoViewManager's contains
     * and indexOf treat two views with the same file name as the same photo.
     */
    private final String fileName;
    private final PhotoViewManager photoViewManager;
    private LinearLayout layout;
    private ImageView thumbnail;
    /**
     * Stays null for views built from a bitmap.
     */
    private Uri fileUri;
    /**
     * The full decoded bitmap kept for saving; the thumbnail shown is a scaled copy of it.
     */
    private Bitmap imageToSave;

    public PhotoView(PhotoViewManager photoViewManager, Uri uri) {
        this(photoViewManager, uri, true);
    }

    /**
     * The file name is derived from the URI, so photoViewManager must be set first. initLayout
     * must run before setImage because the thumbnail ImageView is created there.
     */
    public PhotoView(PhotoViewManager photoViewManager, Uri uri, boolean isRemovableImage) {
        this.photoViewManager = photoViewManager;
        this.fileUri = uri;
        this.fileName = parseUriForFileName(uri);
        this.initLayout(isRemovableImage);
        this.setImage(uri);
    }

    /**
     * Keeps the last path segment when it already contains a dot; otherwise asks the content
     * resolver for the MIME type and appends its extension, e.g. segment "1234" with image/jpeg
     * gives "1234.jpg". Returns the bare segment when no extension is found, and null when the URI
     * has no path.
     */
    private String parseUriForFileName(Uri fileUri) {
        String fileName = fileUri.getLastPathSegment();
        if (fileName == null) {
            return null;
        }
        if (fileName.contains(".")) {
            return fileName;
        }
        ContentResolver cR = this.photoViewManager.getActivity().getContentResolver();
        String mime = cR.getType(fileUri);
        String fileExtension = null;
        if (mime != null) {
            MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
            fileExtension = mimeMap.getExtensionFromMimeType(mime);
        }
        if (fileExtension != null) {
            return fileName + "." + fileExtension;
        }
        return fileName;
    }

    public PhotoView(PhotoViewManager photoViewManager, Bitmap documentBitmapToRender,
                     String fileName, boolean isRemovableImage) {
        this.photoViewManager = photoViewManager;
        this.fileName = fileName;
        this.initLayout(isRemovableImage);
        this.setImage(documentBitmapToRender);
    }

    public PhotoView(PhotoViewManager photoViewManager, Uri uri, String fileName,
                     boolean isRemovableImage) {
        this.photoViewManager = photoViewManager;
        this.fileUri = uri;
        this.fileName = fileName;
        this.initLayout(isRemovableImage);
        this.setImage(uri);
    }

    /**
     * Inflates without a parent because the manager attaches the layout to its container. The
     * remove icon either hands this view to the manager for removal or is hidden when the image
     * must stay.
     */
    private void initLayout(boolean isRemovableImage) {
        LayoutInflater vi = LayoutInflater.from(this.photoViewManager.getActivity().getBaseContext());

        this.layout = (LinearLayout) vi.inflate(R.layout.photo_view, null, false);
        this.thumbnail = this.layout.findViewById(R.id.image);
        ImageView removeIcon = this.layout.findViewById(R.id.remove_icon);

        if (isRemovableImage) {
            removeIcon.setOnClickListener(view -> this.photoViewManager.removeImage(this));
        } else {
            removeIcon.setVisibility(View.GONE);
        }

    }

    public LinearLayout getLayout() {
        return this.layout;
    }

    public Uri getFileUri() {
        return this.fileUri;
    }

    public String getFileName() {
        return this.fileName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PhotoView photoView = (PhotoView) o;
        return this.fileName.equals(photoView.fileName);
    }

    @Override
    public int hashCode() {
        return this.fileName.hashCode();
    }

    private void setImage(Bitmap bitmap) {
        try {
            this.imageToSave = bitmap;
            this.setImageToView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a downsampled bitmap, asks the media scanner about the file, then draws the
     * thumbnail. Any exception, including one from a null bitmap after a failed decode, is only
     * printed and leaves the view without an image.
     */
    private void setImage(Uri imageUri) {
        try {
            this.imageToSave = this.decodeSampledBitmapFromUri(imageUri, MAX_WIDTH);
            this.notifyGallery();
            this.setImageToView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the media scanner to index the file under DCIM/Galnenor so it appears in the
     * gallery. The callback only logs the result.
     */
    private void notifyGallery() {
        // The path is built from fileName alone, so the scan finds a file only if one with that
        // name exists in this DCIM subfolder.
        MediaScannerConnection.scanFile(getLayout().getContext(),
                new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                        + "/Galnenor/" + this.fileName},
                null,
                (path, uri1) -> {
                    LOGGER.info("[ExternalStorage] Scanned: {}", path);
                    LOGGER.info("[ExternalStorage] uri={}", uri1);
                });
    }

    /**
     * Fits the thumbnail to the container's current width and keeps the aspect ratio: a 4000x3000
     * image in a 600 px container gives ratio 1.33 and a 600x450 thumbnail.
     */
    private void setImageToView() {
        int newWH = this.photoViewManager.getPhotoViewsLayout().getWidth();

        float ratio = (float) this.imageToSave.getWidth() / this.imageToSave.getHeight();
        thumbnail.setImageBitmap(
                ThumbnailUtils.extractThumbnail(this.imageToSave,
                        newWH,
                        (int) ((float) newWH / ratio)
                ));
    }

    /**
     * Reads the URI twice. The first pass with inJustDecodeBounds only fills outWidth and
     * outHeight, and it consumes its stream, so a fresh stream is opened for the real decode. On
     * an IOException the error is shown as a toast and null is returned.
     */
    public Bitmap decodeSampledBitmapFromUri(Uri fileUri, int targetWidth) {
        Bitmap imageBitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream boundsStream = this.photoViewManager.getActivity().
                    getContentResolver().openInputStream(fileUri)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }

            options.inSampleSize = calculateInSampleSize(options, targetWidth);
            options.inJustDecodeBounds = false;

            try (InputStream imageStream = this.photoViewManager.getActivity().
                    getContentResolver().openInputStream(fileUri)) {
                imageBitmap = BitmapFactory.decodeStream(imageStream, null, options);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.photoViewManager.getActivity().getApplicationContext(),
                    e.toString(), Toast.LENGTH_LONG).show();
        }
        return imageBitmap;
    }

    /**
     * Scales only when the width exceeds reqWidth, then divides the longer side by MAX_WIDTH and
     * rounds. For example, 4000x3000 gives round(2.08) = 2, 3000x4000 also gives 2, and an image
     * 1920 wide stays at 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float) width / (float) MAX_WIDTH);
            } else {
                inSampleSize = Math.round((float) height / (float) MAX_WIDTH);
            }
        }
        return inSampleSize;
    }

    public Bitmap getImageToSave() {
        return this.imageToSave;
    }

}

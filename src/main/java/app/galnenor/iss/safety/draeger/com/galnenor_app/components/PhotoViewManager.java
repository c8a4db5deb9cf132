/*
 * Keeps the photo tiles of an activity's "photos" container and tracks how they differ from the
 * photos first loaded from stored documents. Images enter from a camera launch (openCamera, then
 * addCapturedImage), from a gallery URI, or from document bytes. Each is wrapped in a PhotoView,
 * appended to photoViews and to the container in the same order. Removal is triggered by a tile's
 * own icon and reported back to the activity. Comparing photoViews with originPhotoViews by file
 * name tells whether the set was changed.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.components;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PersonTrainingActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.person_qualification.PersonQualificationActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Document;
import app.galnenor.iss.safety.draeger.com.galnenor_app.utils.CameraUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoViewManager {

    /**
     * Request codes handed to startActivityForResult, so the returned result can be matched to the
     * launch.
     */
    public static final int CAMERA_REQUEST = 147852369;
    public static final int GALLERY_REQUEST = 147852380;
    private static final Logger LOGGER = LoggerFactory.getLogger(PhotoViewManager.class);
    /**
     * The current photos, in the same order as the child views of photoViewsLayout; removeImage
     * relies on this order to remove by position.
     */
    private final List<PhotoView> photoViews;
    /**
     * Photos loaded from stored documents. They are also present in photoViews, so comparing the
     * two lists shows what was added or removed.
     */
    private final List<PhotoView> originPhotoViews;
    private final Activity activity;
    private LinearLayout photoViewsLayout;
    /**
     * Output URI of the last camera launch, read by addCapturedImage; it is null after a failed
     * launch.
     */
    private Uri fileUri;

    public PhotoViewManager(Activity activity) {
        this.activity = activity;
        this.photoViews = new ArrayList<>();
        this.originPhotoViews = new ArrayList<>();
        this.initLayout();
    }

    public void initLayout() {
        this.photoViewsLayout = this.activity.findViewById(R.id.photos);
    }

    /**
     * Must follow a successful openCamera, since the view is built from the URI stored there.
     */
    public void addCapturedImage() {
        PhotoView photoView = new PhotoView(this, this.fileUri);

        this.photoViews.add(photoView);
        this.photoViewsLayout.addView(photoView.getLayout());
    }

    //checkstyle: suppress next ExecutableStatementCount
    public void addGalleryImage(Uri fileUri, ContentResolver contentResolver) {

        // getFileExtensionFromUrl returns an empty string when the URI shows no extension. Only
        // then, and when a MIME type is known, is the name built from the document id and the MIME
        // extension, e.g. id "42" with image/png gives "42.png". Otherwise PhotoView derives the
        // name itself.
        if (fileUri != null) {
            String fileName;
            PhotoView photoView;
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String extension =
                    MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());

            String mimeType = contentResolver.getType(fileUri);
            if (mimeType != null && !mimeType.isEmpty()
                    && Objects.equals(extension, "")) {
                extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
                fileName = this.parseUriForFileId(fileUri);
                photoView = new PhotoView(this, fileUri, fileName + "." + extension, true);
            } else {
                photoView = new PhotoView(this, fileUri, true);
            }

            this.photoViews.add(photoView);
            this.photoViewsLayout.addView(photoView.getLayout());
        }
    }

    /**
     * Takes the part after the first colon, e.g. "image:42" becomes "42"; segments without a colon
     * are kept as they are.
     */
    private String parseUriForFileId(Uri fileUri) {
        String fileName = fileUri.getLastPathSegment();
        String parsedFileName;
        if (fileName != null && fileName.contains(":")) {
            String[] split = fileName.split(":");
            parsedFileName = split[1];
        } else {
            parsedFileName = fileName;
        }

        return parsedFileName;
    }

    public void addCapturedImage(boolean isRemovable) {
        PhotoView photoView = new PhotoView(this, this.fileUri, isRemovable);

        this.photoViews.add(photoView);
        this.photoViewsLayout.addView(photoView.getLayout());
    }

    /**
     * Finds the view by file name, then removes that same index from the list and from the
     * container, and notifies the activity.
     */
    public void removeImage(PhotoView photoView) {
        int pos = photoViews.indexOf(photoView);
        this.photoViews.remove(pos);
        this.photoViewsLayout.removeViewAt(pos);
        this.activityActionOnRemoveImage();
    }

    /**
     * Only these two activity types receive the onImageRemoved callback; any other activity is not
     * told.
     */
    private void activityActionOnRemoveImage() {
        if (this.activity instanceof PersonQualificationActivity) {
            ((PersonQualificationActivity) this.activity).onImageRemoved();
        } else if (this.activity instanceof PersonTrainingActivity) {
            ((PersonTrainingActivity) this.activity).onImageRemoved();
        }
    }

    /**
     * Originals go into both lists, so they count as neither added nor removed until the user
     * removes one.
     */
    public void addOriginImage(Document documentPojo, boolean isRemovable) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(documentPojo.getDocument(),
                0,
                documentPojo.getDocument().length);
        PhotoView photoView = new PhotoView(this, bitmap, documentPojo.getFileName(), isRemovable);
        this.originPhotoViews.add(photoView);
        this.photoViews.add(photoView);
        this.photoViewsLayout.addView(photoView.getLayout());

    }

    public void addOriginImage(byte[] document, String fileName, boolean isRemovable) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(document, 0, document.length);
        PhotoView photoView = new PhotoView(this, bitmap, fileName, isRemovable);
        this.originPhotoViews.add(photoView);
        this.photoViews.add(photoView);
        this.photoViewsLayout.addView(photoView.getLayout());
    }

    public Activity getActivity() {
        return activity;
    }

    public LinearLayout getPhotoViewsLayout() {
        return this.photoViewsLayout;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<PhotoView> getPhotoViews() {
        return this.photoViews;
    }

    public void openCamera() {
        // create Intent to take a picture and return control to the calling application
        try {
            // The target URI is stored before launching so addCapturedImage can read it when the
            // camera returns. The read and write grants plus the clip data let the camera app
            // write to that URI.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            this.fileUri = CameraUtils.getOutputMediaFileUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                    activity); // create a file to save the image
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, this.fileUri));
            this.activity.startActivityForResult(intent, CAMERA_REQUEST);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            this.fileUri = null;
            Toast.makeText(this.activity, R.string.camera_not_opened, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isDirty() {
        // The size check is a shortcut. Equal sizes can still hide one photo swapped for another,
        // which the added and removed lists catch.
        if (this.originPhotoViews.size() != this.photoViews.size()) {
            return true;
        }
        if (!this.getAddedPhotos().isEmpty()) {
            return true;
        }
        return !this.getRemovedPhotos().isEmpty();
    }

    /**
     * Membership uses PhotoView.equals, so a new photo with the same file name as an original is
     * not reported as added.
     */
    public List<PhotoView> getAddedPhotos() {
        List<PhotoView> addedPhotos = new LinkedList<>();
        for (PhotoView photo : this.photoViews) {
            if (!this.originPhotoViews.contains(photo)) {
                addedPhotos.add(photo);
            }
        }
        return addedPhotos;
    }

    public List<PhotoView> getRemovedPhotos() {
        List<PhotoView> removedPhotos = new LinkedList<>();
        for (PhotoView photo : this.originPhotoViews) {
            if (!this.photoViews.contains(photo)) {
                removedPhotos.add(photo);
            }
        }
        return removedPhotos;
    }

}

/*
 * Crops plain white margins from a bitmap. It counts white rows from the top and the bottom, then
 * white columns from the left and the right, checking columns only within the rows that remain. It
 * then returns that inner region as a new bitmap.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Helper class for image utilities
 */
public class ImageHelper {

    private ImageHelper() {

    }

    /**
     * Crop the given bitmap image to a shape without white frame
     *
     * @param bitmap the image to crop
     * @return the cropped image
     */
    public static Bitmap removeWhiteCorners(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        // The bottom and right bounds are exclusive, so right - left and bottom - top give the
        // crop size directly.
        int top = 0, bottom = height, left = 0, right = width;

        // find top border
        for (int y = 0; y < height; y++) {
            if (isWhiteRow(bitmap, y)) {
                top++;
            } else {
                break;
            }
        }

        // If every row is white, the same bitmap is returned, so no zero-height crop is ever
        // requested.
        if (top == height) {
            return bitmap;
        }

        // find bottom border
        for (int y = height - 1; y > top; y--) {
            if (isWhiteRow(bitmap, y)) {
                bottom--;
            } else {
                break;
            }
        }

        // find left border
        for (int x = 0; x < width; x++) {
            // Only rows top to bottom - 1 are checked, so pixels in rows already cut off do not
            // stop the column trimming.
            if (isWhiteColumn(bitmap, x, top, bottom)) {
                left++;
            } else {
                break;
            }
        }

        // find right border
        for (int x = width - 1; x > left; x--) {
            if (isWhiteColumn(bitmap, x, top, bottom)) {
                right--;
            } else {
                break;
            }
        }

        // For example, a 10x10 image with content in rows 2 to 7 and columns 3 to 5 gives top 2,
        // bottom 8, left 3 and right 6, which yields a 3x6 crop at (3,2).
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private static boolean isWhiteRow(final Bitmap bitmap, final int row) {
        final int width = bitmap.getWidth();
        for (int i = 0; i < width; i++) {
            // The comparison is an exact ARGB match, so near-white or transparent pixels count as
            // content.
            if (bitmap.getPixel(i, row) != Color.WHITE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isWhiteColumn(final Bitmap bitmap, final int col, final int top, final int bottom) {
        for (int i = top; i < bottom; i++) {
            if (bitmap.getPixel(col, i) != Color.WHITE) {
                return false;
            }
        }
        return true;
    }
}

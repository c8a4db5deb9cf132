package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.PrintActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.activities.test.TestActivity;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.OutputStream;

/**
 * Writes the device barcode as images and starts PrintActivity. The request codes tell the results
 * apart.
 */
public class PrintUtils {

    public static final int REQ_PRINT_DEVICE = 2001;
    public static final int REQ_PRINT_TEST = 2002;

    public static final String PRINT_MODE = "mode";
    public static final String PRINT_DEVICE_ID = "deviceId";
    public static final String PRINT_PRUFANLASS = "prufanlass";
    public static final String PRINT_STARTED_FROM_LAUFKARTE = "startedFromLaufkarte";
    public static final String PRINT_TEMPLATE_KEY = "templateKey";
    public static final String PRINT_TEMPLATE_FOLDER = "templateFolder";
    public static final String MODE_DEVICE = "device";
    public static final String MODE_TEST = "test";

    private final Device device;

    public PrintUtils(Device device) {
        this.device = device;
    }

    /**
     * Generates barcode images and starts {@link PrintActivity} in device mode.
     *
     * @param context the activity context
     */
    public void printLabelForDevice(Context context) {
        // Images are written before the check and before launch. A failed write is only logged,
        // and printing does not start.
        if (!createCode(context, BarcodeFormat.CODE_128, "barcode.jpg")
                || !createCode(context, BarcodeFormat.DATA_MATRIX, "qrcode.jpg")) {
            return;
        }

        final Activity activity = (context instanceof Activity) ?
                (Activity) context :
                null;
        // A context that is not an Activity throws after the images have been written.
        if (activity == null) {
            throw new IllegalArgumentException("Context must be an Activity");
        }
        Intent printer = new Intent(activity, PrintActivity.class);
        printer.putExtra(PRINT_MODE, MODE_DEVICE);
        printer.putExtra(PRINT_DEVICE_ID, device.getLfdNr());
        printer.putExtra(PRINT_TEMPLATE_KEY, "printTemplateDevice");
        printer.putExtra(PRINT_TEMPLATE_FOLDER, PrintActivity.EQUIPMENT_TEMPLATE_FOLDER);
        activity.startActivityForResult(printer, REQ_PRINT_DEVICE);
    }

    /**
     * Generates barcode images and starts printing for a test.
     *
     * @param context           activity providing the context
     * @param prufanlass        test occasion (may be null)
     * @param startedFromLaufkarte true if test started from a Laufkarte
     */
    public void printLabelForTest(TestActivity context, Prufanlass prufanlass, boolean startedFromLaufkarte) {
        if (!createCode(context, BarcodeFormat.CODE_128, "barcode.jpg")
                || !createCode(context, BarcodeFormat.DATA_MATRIX, "qrcode.jpg")) {
            // No label is printed; the test screen is left as it is when printing is off.
            if (!startedFromLaufkarte) {
                context.redirectToDeviceActivity();
            } else {
                context.redirectToLaufkarteActivity();
            }
            return;
        }

        Intent printer = new Intent(context, PrintActivity.class);
        printer.putExtra(PRINT_MODE, MODE_TEST);
        printer.putExtra(PRINT_DEVICE_ID, device.getLfdNr());
        // The extra is an Integer, or null when no prufanlass is given.
        printer.putExtra(PRINT_PRUFANLASS, prufanlass != null ? Integer.valueOf(prufanlass.getLfdNr()) : null);
        printer.putExtra(PRINT_STARTED_FROM_LAUFKARTE, startedFromLaufkarte);
        printer.putExtra(PRINT_TEMPLATE_KEY, "printTemplate");
        printer.putExtra(PRINT_TEMPLATE_FOLDER, PrintActivity.TEST_TEMPLATE_FOLDER);
        context.startActivityForResult(printer, REQ_PRINT_TEST);
    }

    /**
     * Encodes the device barcode as text at 300x100 for both formats and trims the white border.
     * Each call inserts a new JPEG at quality 100 into Documents/galnenor/images via
     * MediaStore. RELATIVE_PATH needs API 29 or higher.
     */
    private boolean createCode(Context context, BarcodeFormat barcodeFormat, String s) {
        try {
            Bitmap scanqrcode;
            int width = 300;
            int height = 100;
            String bytes = String.valueOf(device.getBarcode());
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            scanqrcode = barcodeEncoder.encodeBitmap(bytes, barcodeFormat, width, height);

            scanqrcode = ImageHelper.removeWhiteCorners(scanqrcode);

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, s);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/galnenor/images");

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), contentValues);
            // insert may return null; then nothing is written and no error is raised.
            if (uri != null) {
                try (OutputStream fos = resolver.openOutputStream(uri)) {
                    // Writes data out to the stream
                    scanqrcode.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            }
        } catch (Exception e) {
            // Every failure is reported to the caller as false, so printing does not start.
            e.printStackTrace();
            return false;
        }
        return true;
    }
}

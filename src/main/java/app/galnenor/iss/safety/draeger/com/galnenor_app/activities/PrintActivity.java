/*
 * Builds an HTML page for one device, and optionally its last test, from a Chunk template stored
 * on shared storage. It renders that page in an invisible WebView and passes it to the Android
 * print framework. onCreate looks up the device and test reason from the intent ids, reads the
 * template name from preferences and loads the page. The first onPageFinished starts the print job
 * and a 75 ms poll of its state. When the job ends, or when Back is pressed, finishFlow returns
 * RESULT_OK with the caller's "startedFromLaufkarte" and "mode" extras and destroys the WebView.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.galnenor.iss.safety.draeger.com.galnenor_app.R;
import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.DeviceDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrpWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrsWartDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.PrufanlassDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.dao.TestDAO;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Device;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrpWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.PrsWart;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Prufanlass;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.SystemInfo;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.Test;

import com.x5.template.Chunk;
import com.x5.template.Theme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintActivity extends Activity {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrintActivity.class);

    /**
     * Templates live under Documents/galnenor/templates on shared external storage; buildHtml
     * picks the "test" or "equipment" subfolder below.
     */
    public static final File TEMPLATES_BASE_FOLDER = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "galnenor/templates");
    public static final String TEST_TEMPLATE_FOLDER = new File(TEMPLATES_BASE_FOLDER, "test").getAbsolutePath();
    public static final String EQUIPMENT_TEMPLATE_FOLDER = new File(TEMPLATES_BASE_FOLDER, "equipment").getAbsolutePath();

    /**
     * The prefix includes an opening double quote, and fillTemplate appends a closing one, so each
     * image value is a full quoted data URI such as quote + data:image/jpeg;base64, + base64 text
     * + quote.
     */
    public static final String DATA_IMAGE_JPEG_BASE_64 = "\"data:image/jpeg;base64,";

    private WebView webView;
    /**
     * Template file name without extension, read from preferences under the key given by the
     * "templateKey" extra; it is empty when nothing is stored.
     */
    private String templatePref;
    private GalnenorApp app;

    private SystemInfo systemInfo;
    private Device device;
    private Prufanlass prufanlass;
    private Test test;
    private SharedPreferences preferences;

    /**
     * Set by startPrint and read by the poll runnable; it stays null if no print service was
     * available.
     */
    private PrintJob printJob;
    /**
     * Guards onPageFinished so that printing and polling are started once per activity instance.
     */
    private boolean printStarted;
    /**
     * Set by finishFlow so that a poll run already queued stops instead of reposting itself.
     */
    private boolean finished;

    /**
     * Bound to the main looper, so each poll runs on the UI thread together with the WebView and
     * activity callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Runnable pollRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        app = (GalnenorApp) getApplication();
        preferences = app.getSharedPreferences("local_settings", MODE_PRIVATE);
        systemInfo = app.getSystemInfo();

        // Missing extras default to -1, and an id of 0 or less skips the lookup, leaving device or
        // prufanlass null.
        int deviceId = getIntent().getIntExtra("deviceId", -1);
        int prufanlassId = getIntent().getIntExtra("prufanlass", -1);

        if (deviceId > 0) {
            DeviceDAO deviceDAO = new DeviceDAO(app);
            device = deviceDAO.find(deviceId);
        }
        if (prufanlassId > 0) {
            PrufanlassDAO prufanlassDAO = new PrufanlassDAO(app);
            prufanlass = prufanlassDAO.find(prufanlassId);
        }

        String templateKey = getIntent().getStringExtra("templateKey");
        templatePref = preferences.getString(templateKey, "");

        webView = new WebView(this);
        // The WebView only serves as the print source, so it is never shown.
        webView.setVisibility(View.INVISIBLE);
        WebSettings settings = webView.getSettings();

        // Script, file and content access are all turned off; the images the page needs arrive
        // inline as base64 data URIs from fillTemplate.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        setContentView(webView);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can be reported more than once for a load, and without this check
                // a second print job would be queued.
                if (printStarted) {
                    return;
                }
                // No print job is started once the activity is closing.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                printStarted = true;
                startPrint(view);
                // If startPrint already ended the flow, finished is true, so the first poll run
                // returns without reposting.
                startPolling();
            }
        });

        String html = buildHtml();

        // The HTML is passed as a string with a null base URL, so relative references in the
        // template have nothing to resolve against.
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    }

    /**
     * Creates the print adapter from the content the WebView has loaded, asks for zero minimum
     * margins and keeps the returned PrintJob for polling. Without a PrintManager it ends the flow
     * at once.
     */
    private void startPrint(WebView view) {
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
        if (printManager == null) {
            finishFlow();
            return;
        }

        String jobName = getString(R.string.app_name) + " Document";
        PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(jobName);

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        printJob = printManager.print(jobName, adapter, attributes);
    }

    // Checks the print job state periodically and closes the activity once it has ended
    private void startPolling() {
        // Checks the job on each tick and reposts every 75 ms until the job reports completed,
        // cancelled or failed, or finished is set. While printJob is null it keeps polling.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }

                if (printJob != null) {
                    if (printJob.isCompleted() || printJob.isCancelled() || printJob.isFailed()) {
                        finishFlow();
                        return;
                    }
                }

                handler.postDelayed(this, 75);
            }
        };

        handler.postDelayed(pollRunnable, 75);
    }

    /**
     * Every exit path reports RESULT_OK, whatever the job outcome, and echoes the caller's two
     * extras back to it.
     */
    private void finishFlow() {
        finished = true;

        Intent back = new Intent();
        back.putExtra("startedFromLaufkarte", getIntent().getBooleanExtra("startedFromLaufkarte", false));
        back.putExtra("mode", getIntent().getStringExtra("mode"));
        setResult(RESULT_OK, back);

        cleanup();
        finish();
    }

    /**
     * Can run more than once. Clearing webView means the onDestroy call that follows finishFlow
     * skips the second destroy.
     */
    private void cleanup() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
        }

        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        finishFlow();
    }

    private String buildHtml() {
        String mode = getIntent().getStringExtra("mode");
        // Only mode "device" selects the equipment folder; any other value, including a missing
        // extra, uses the test folder.
        String templateDir = "device".equals(mode) ? EQUIPMENT_TEMPLATE_FOLDER : TEST_TEMPLATE_FOLDER;

        Theme theme = new Theme(templateDir, "");
        theme.setClasspathThemesFolder("/");

        // Templates stored as .txt are renamed so that Chunk finds them as .chtml
        File txtTemplate = new File(templateDir, templatePref + ".txt");
        if (txtTemplate.exists()) {
            File templateRenamed = new File(txtTemplate.getPath().replace(".txt", ".chtml"));

            // A failed rename is only logged; rendering then goes on with whatever template files
            // the folder already holds.
            if (!txtTemplate.renameTo(templateRenamed)) {
                LOGGER.error("Failed to rename template file");
            }
        }

        return fillTemplate(theme).toString();
    }

    private Chunk fillTemplate(Theme theme) {
        if(prufanlass != null){
            // A test is loaded only when a test reason was given; otherwise test stays null and
            // the next-test date comes from the device alone.
            findTest();
        }

        PrsWartDAO prsWartDAO = new PrsWartDAO(app);

        // In Chunk, "name#snippet" selects the snippet named template_edit inside the template
        // file named by templatePref.
        Chunk chunkTemplate = theme.makeChunk(templatePref + "#template_edit");

        chunkTemplate.set("GERAETENR", device.getGeraetenr());
        chunkTemplate.set("BARCODE_TEXT", device.getBarcode());
        chunkTemplate.set("RFID", device.getRFID());
        chunkTemplate.set("AUSGEMUST", device.getAusgemust());
        chunkTemplate.set("AUSGEGRUND", device.getAusgegrund());
        chunkTemplate.set("SERIENNR", device.getSeriennr());
        chunkTemplate.set("BESITZER", device.getBesitzer());
        chunkTemplate.set("BESITZERKA", device.getBesitzerka());
        chunkTemplate.set("HERSTELL", device.getHerstell());
        chunkTemplate.set("LIEFERAN", device.getLieferan());
        chunkTemplate.set("EIGENTUE", device.getEigentue());
        chunkTemplate.set("HERSTELLD", device.getHerstelld());
        chunkTemplate.set("LIEFERD", device.getLieferd());
        chunkTemplate.set("BEMERKUNG", device.getBemerkung());
        chunkTemplate.set("WIEDERVORLAGE", device.getWiedervorlage());
        chunkTemplate.set("AKTSTAND", device.getAktstand());
        chunkTemplate.set("MODI_D", device.getModiD());
        chunkTemplate.set("MODI_Z", device.getModiZ());
        chunkTemplate.set("BEARBEITER", device.getBearbeiter());
        // Module, type of equipment and model are read through their objects' getBezeich.
        chunkTemplate.set("MODUL", device.getModul().getBezeich());
        chunkTemplate.set("ART", device.getArt().getBezeich());
        chunkTemplate.set("TYP", device.getTyp().getBezeich());
        chunkTemplate.set("INVENTARNR", device.getInventarnr());

        chunkTemplate.set("AUSGABE_AN", device.getAttachedPerson());
        chunkTemplate.set("KENNZEICHEN", device.getKennzeichen());
        chunkTemplate.set("ABGENOMMEN", device.getAbgenommen());
        chunkTemplate.set("INDIENST", device.getIndienst());
        chunkTemplate.set("GARANTIE", device.getGarantie());

        // TEXT_1 and TEXT_2 are free texts from the local_settings preferences and default to
        // empty.
        chunkTemplate.set("TEXT_1", preferences.getString("printEdit1", ""));
        chunkTemplate.set("TEXT_2", preferences.getString("printEdit2", ""));


        // With a test, BEMERKUNG is set again from the test note, replacing the device remark set
        // above.
        if(test != null) {
            chunkTemplate.set("DATUM", test.getDatum());
            chunkTemplate.set("UHRZEIT", test.getUhrzeit());
            chunkTemplate.set("PRUEFGRUND", test.getPrufanlass());
            chunkTemplate.set("PRUEFER", test.getTester());
            chunkTemplate.set("FUNKTION", test.getFunktionstuchtig());
            chunkTemplate.set("SICHTPR", test.getSicht());
            chunkTemplate.set("BELASTPR", test.getBelas());
            chunkTemplate.set("FUNKTPR", test.getFunktional());
            chunkTemplate.set("AKT_KM", test.getAktKm());
            chunkTemplate.set("AKT_BETR_H", test.getAktBetrH());
            chunkTemplate.set("BEMERKUNG", test.getNote());
            chunkTemplate.set("LAUFL_D", test.getLauflD());
            chunkTemplate.set("STANDORTNR", test.getStandortNr());
            chunkTemplate.set("STANDORTB", test.getStandortName());
            chunkTemplate.set("STANDORT2", test.getStandort2Nr());
            chunkTemplate.set("STANDORT2B", test.getStandort2Name());
            chunkTemplate.set("STANDORT3", test.getStandort3Nr());
            chunkTemplate.set("STANDORT3B", test.getStandort3Name());
            chunkTemplate.set("STANDORT4", test.getStandort4Nr());
            chunkTemplate.set("STANDORT4B", test.getStandort4Name());
            chunkTemplate.set("STANDORT5", test.getStandort5Nr());
            chunkTemplate.set("STANDORT5B", test.getStandort5Name());
            chunkTemplate.set("STANDORT6", test.getStandort6Nr());
            chunkTemplate.set("STANDORT6B", test.getStandort6Name());
            chunkTemplate.set("STANDORT7", test.getStandort7Nr());
            chunkTemplate.set("STANDORT7B", test.getStandort7Name());
            chunkTemplate.set("PR_ORGANIS", test.getPrOrganis());

            // The next-test date comes from the PrsWart matching the device and its first PrpWart.
            // If either list is empty, PRUEF_NEXT is left unset.
            PrpWartDAO prpWartDAO = new PrpWartDAO(app);
            List<PrpWart> prpWarts = prpWartDAO.loadPrpWarts(device);
            if (!prpWarts.isEmpty()) {
                List<PrsWart> prsWarts = prsWartDAO.findByDeviceAndPrWart(device.getLfdNr(),
                        prpWarts.get(0).getPrWartId());
                if (!prsWarts.isEmpty()) {
                    chunkTemplate.set("PRUEF_NEXT", prsWarts.get(0).getNaechste());
                }
            }
        } else {
            // Without a test, the first PrsWart recorded for the device supplies the next-test
            // date.
            List<PrsWart> prsWarts = prsWartDAO.findByDevice(device.getLfdNr());
            if (!prsWarts.isEmpty()) {
                chunkTemplate.set("PRUEF_NEXT", prsWarts.get(0).getNaechste());
            }
        }

        // PRUFER holds the logged-in user's name, separate from PRUEFER, which holds the test's
        // tester.
        chunkTemplate.set("PRUFER", app.getSystemInfo().getLoggedUserUsername());
        // Barcode and QR code images are read from Documents/galnenor/images. A missing file gives
        // an empty base64 part, so the data URI carries no image data.
        File barcode = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "galnenor/images/barcode.jpg");
        File qrCode = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "galnenor/images/qrcode.jpg");

        // logo.jpg must be written before it is read on the next lines. If writing fails, any
        // logo.jpg left from an earlier run is used.
        createLogo();
        File logo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "galnenor/images/logo.jpg");
        String mBarcode = getImageAsBase64(barcode);
        String mQrCode = getImageAsBase64(qrCode);
        String mLogo = getImageAsBase64(logo);
        chunkTemplate.set("BARCODE", DATA_IMAGE_JPEG_BASE_64 + mBarcode + "\"");
        chunkTemplate.set("QRCODE", DATA_IMAGE_JPEG_BASE_64 + mQrCode + "\"");
        chunkTemplate.set("LOGO", DATA_IMAGE_JPEG_BASE_64 + mLogo + "\"");

        return chunkTemplate;
    }

    /**
     * findLastTest returns a test id for the device's lfdNr and the reason's description, and find
     * loads that test.
     */
    private void findTest() {
        TestDAO testDAO = new TestDAO(app);
        test = testDAO.find(testDAO.findLastTest(device.getLfdNr(), prufanlass.getBezeich()));
    }

    /**
     * Reads the whole file into an array sized from File.length, looping because read may return
     * fewer bytes. A short read or any exception gives "", so a zero-length or missing file also
     * gives "". NO_WRAP keeps the output on one line inside the attribute value.
     */
    private String getImageAsBase64(File pic) {
        try (FileInputStream img2 = new FileInputStream(pic)) {
            byte[] data = new byte[(int) pic.length()];

            int size = 0;
            while (size < data.length) {
                int read = img2.read(data, size, data.length - size);
                if (read == -1) {
                    break;
                }
                size += read;
            }

            if (size != data.length) {
                return "";
            }

            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Decodes the base64 logo from SystemInfo and writes it to images/logo.jpg as JPEG at quality
     * 100, creating the folder first. Undecodable data or a write error is only logged as a
     * warning.
     */
    private void createLogo() {
        try {
            byte[] logoBytes = Base64.decode(systemInfo.getLogo(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);

            File imagesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "galnenor/images");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }

            if (bitmap == null) {
                throw new IllegalStateException("Logo data could not be decoded");
            }

            File outputFile = new File(imagesDir, "logo.jpg");
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
    }
}

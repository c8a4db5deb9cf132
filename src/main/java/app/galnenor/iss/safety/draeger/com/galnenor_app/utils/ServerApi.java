/*
 * Wraps the app's HTTP calls to a REST server under baseUrl + "/app/...", using one OkHttp client
 * that all instances share. loginViaRestApi must run first: it posts device and key data and
 * stores the returned LoginData, whose token is then sent with the license, settings, data, upload
 * and logout calls. Most calls go through sendRequestWithRetry, which pauses and then retries
 * sendRequest on I/O failures. sendRequest reads each whole response into an ApiResponse of code
 * and body. getData can walk numbered pages, handing each page to a StreamingCallback until a
 * short page arrives, and network failures surface as ServerIsDownException.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import app.galnenor.iss.safety.draeger.com.galnenor_app.application.GalnenorApp;
import app.galnenor.iss.safety.draeger.com.galnenor_app.data.pojo.LoginData;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.ServerIsDownException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.SyncKeyException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.TooManyRequestsException;
import app.galnenor.iss.safety.draeger.com.galnenor_app.services.UploadDataException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerApi {
    public static final String GENERIC = "generic";

    /**
     * Lowest accepted server version, checked in isVersionUpToDate: the year first, then the
     * number after it.
     */
    public static final int MIN_DRW_VERSION_YEAR = 2026;
    public static final int MIN_DRW_VERSION_NUMBER = 2;

    private final static Logger LOGGER = LoggerFactory.getLogger(ServerApi.class);
    private static final int CONNECT_TIMEOUT_SECONDS = 30;
    private static final int READ_TIMEOUT_SECONDS = 180;
    private static final int WRITE_TIMEOUT_SECONDS = 180;
    /**
     * Emulators get longer timeouts and smaller pages; isEmulator picks these values when the
     * client is built and when paging.
     */
    private static final int EMULATOR_CONNECT_TIMEOUT_SECONDS = 90;
    private static final int EMULATOR_READ_TIMEOUT_SECONDS = 300;
    private static final int EMULATOR_WRITE_TIMEOUT_SECONDS = 300;
    /**
     * A page holding fewer records than this ends paging in getData.
     */
    private static final int PAGE_SIZE = 10000;
    private static final int EMULATOR_PAGE_SIZE = 100;
    /**
     * Pause before a request group, applied once per sendRequestWithRetry call and once per upload
     * POST.
     */
    private static final long REQUEST_DELAY_MS = 200;
    /**
     * Total attempts, not extra retries: five attempts mean at most four waits.
     */
    private static final int MAX_RETRIES = 5;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");


    private final GalnenorApp application;
    /**
     * Set by a login whose reply has a body; its token authorizes every later call, and it stays
     * null until then.
     */
    private LoginData loginData;

    /**
     * Static, so every ServerApi shares one client and its connection pool.
     */
    private static OkHttpClient client;

    // =========================
    //  PAGING SUPPORT
    // =========================

    private static boolean isEmulator() {
        // Matches emulator build strings; "sdk" also covers "sdk_gphone" products. It is checked
        // again on each call.
        return Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk_gphone")
                || Build.PRODUCT.contains("sdk")
                || Build.FINGERPRINT.contains("generic");
    }

    /**
     * Appends the page number as a query parameter, using "&" if the URL already has a query.
     * Example: ".../app/items" with page 2 becomes ".../app/items?page=2", and on an emulator
     * ".../app/items?page=2&pageSize=100". Off the emulator no size is sent, so the server's own
     * page size decides.
     */
    private String withPaging(String url, int page) {
        StringBuilder sb = new StringBuilder(url);
        sb.append(url.contains("?") ? "&" : "?");
        sb.append("page=").append(page);
        if (isEmulator())
            sb.append("&pageSize=").append(EMULATOR_PAGE_SIZE);
        return sb.toString();
    }

    /**
     * Counts records in a page body: a top-level JSON array gives its length, and an object gives
     * the length of its "data" array. Null, blank, unparsable or other shapes give 0, which
     * getData treats as a last page.
     */
    private int countRecords(String body) {
        if (body == null) return 0;
        body = body.trim();
        if (body.isEmpty()) return 0;

        try {
            if (body.startsWith("["))
                return new JSONArray(body).length();
            if (body.startsWith("{")) {
                JSONObject obj = new JSONObject(body);
                if (obj.has("data") && obj.get("data") instanceof JSONArray)
                    return obj.getJSONArray("data").length();
            }
        } catch (JSONException e) {
            LOGGER.warn(e.getMessage());
        }
        return 0;
    }

    public ServerApi(GalnenorApp application) {
        this.application = application;
        initClient();
    }

    /**
     * Builds the shared client once, and later calls return at once; synchronized so two threads
     * cannot both build it. It uses HTTP/1.1 only, retries on connection failure, and keeps up to
     * five idle connections for 30 seconds.
     */
    private static synchronized void initClient() {
        if (client != null) return;

        try {
            int connectTimeout = isEmulator() ? EMULATOR_CONNECT_TIMEOUT_SECONDS : CONNECT_TIMEOUT_SECONDS;
            int readTimeout    = isEmulator() ? EMULATOR_READ_TIMEOUT_SECONDS    : READ_TIMEOUT_SECONDS;
            int writeTimeout   = isEmulator() ? EMULATOR_WRITE_TIMEOUT_SECONDS   : WRITE_TIMEOUT_SECONDS;

            client = new OkHttpClient.Builder()
                    .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .connectionPool(new ConnectionPool(5, 30, TimeUnit.SECONDS))
                    .build();

        } catch (Exception e) {
            // Leaves client null so that the next sendRequest tries to build it again.
            client = null;
            throw new RuntimeException("Failed to initialize OkHttpClient", e);
        }
    }

    /**
     * On interrupt the sleep ends early and the interrupt flag is set again for the caller to see.
     */
    private void throttle() {
        try {
            Thread.sleep(REQUEST_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Closes the pooled idle connections so the next request must open a new one;
     * sendRequestWithRetry calls it after SSL errors.
     */
    public void evictConnections() {
        if (client != null) {
            client.connectionPool().evictAll();
        }
    }

    /**
     * Any failure while sending the login, including building the JSON, becomes
     * ServerIsDownException. Returns true only for a 2xx reply when the server version passes
     * isVersionUpToDate, which reads loginData.
     */
    public boolean loginViaRestApi(String baseUrl, String accessKey) throws Exception {
        String urlString = baseUrl + "/app/login";
        String rawLogin = buildLoginJSON(accessKey);

        ApiResponse response;
        try {
            response = sendRequestWithRetry(urlString, "POST", rawLogin, null);
        } catch (Exception e) {
            throw new ServerIsDownException("Network error");
        }

        // Before throwing, records sync type 2 and one tick in GalnenorApp, the same as
        // uploadChanges does.
        if (response.code == 429) {
            GalnenorApp.setSyncType(2);
            GalnenorApp.setTicksToStart(1);
            throw new TooManyRequestsException(buildErrorMessage("429 Too many requests", response.body));
        }

        if (response.body != null && !response.body.isEmpty()) {
            // Any body with a "message" key counts as a refused login; its text, if parsable,
            // becomes the exception message.
            if (response.body.contains("\"message\""))
                throw new SyncKeyException(buildErrorMessage("", response.body));
            this.loginData = LoginData.fromJson(response.body);
        }

        return response.is2xx() && isVersionUpToDate();
    }

    /**
     * Returns the body only for exactly 200; any other code, even another 2xx, gives null. Without
     * a login no token header is sent.
     */
    public String getLicenseData(String baseUrl) throws ServerIsDownException {
        String licenseUrl = baseUrl + "/app/license";
        try {
            ApiResponse response = sendRequestWithRetry(licenseUrl, "GET", null, requireToken());
            return response.code == 200 ? response.body : null;
        } catch (Exception e) {
            throw new ServerIsDownException("Network error " + e.getMessage());
        }
    }

    /**
     * Same rules as getLicenseData: body only on 200, and failures as ServerIsDownException.
     */
    public String getSettingsData(String baseUrl) throws ServerIsDownException {
        String settingsUrl = baseUrl + "/app/settings";
        try {
            ApiResponse response = sendRequestWithRetry(settingsUrl, "GET", null, requireToken());
            return response.code == 200 ? response.body : null;
        } catch (Exception e) {
            throw new ServerIsDownException("Network error " + e.getMessage());
        }
    }

    /**
     * Receives the body of each fetched page as a stream.
     */
    public interface StreamingCallback {
        void onStream(InputStream in) throws Exception;
    }

    /**
     * Fetches baseUrl + "/app/" + endpoint once, or page by page from 1 when usePaging is set.
     * Each page is read fully into memory and then handed to callback as a UTF-8 stream. Paging
     * stops when a page counts fewer records than the page size: with 10000 per page and 25000
     * records, pages 1, 2 and 3 are fetched, page 3 holding 5000. With exactly 20000, page 3 is
     * fetched and passed on as well, counting 0. Any failure, including one thrown by the
     * callback, is rethrown as ServerIsDownException naming the endpoint.
     */
    public void getData(String baseUrl, String endpoint, boolean usePaging,
                        StreamingCallback callback) throws ServerIsDownException {
        String baseEndpoint = baseUrl + "/app/" + endpoint;
        try {
            int page = 1;
            while (true) {
                String pageUrl = usePaging ? withPaging(baseEndpoint, page) : baseEndpoint;
                ApiResponse response = sendRequestWithRetry(pageUrl, "GET", null, requireToken());

                // A non-200 code aborts the whole fetch; pages already passed to callback stay
                // delivered.
                if (response.code != 200)
                    throw new IOException("Error: " + response.code);

                String body = response.body != null ? response.body : "";

                if (body.contains("\"message\""))
                    throw new ServerIsDownException(buildErrorMessage("", response.body));

                // Stream this page to the caller before fetching the next
                callback.onStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));

                if (!usePaging)
                    break;

                int records = countRecords(body);
                if (records < (isEmulator() ? EMULATOR_PAGE_SIZE : PAGE_SIZE))
                    break;
                page++;
            }
        } catch (Exception e) {
            throw new ServerIsDownException("Network error on endpoint: " + endpoint + " " + e.getMessage());
        }
    }

    /**
     * One attempt only, with no throttle or retry; errors are logged and the reply is ignored.
     */
    public void logout(String baseUrl) {
        String logoutUrl = baseUrl + "/app/logout";
        try {
            sendRequest(logoutUrl, "POST", null, requireToken());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    // =========================
    //  CORE REQUEST LOGIC
    // =========================

    private ApiResponse sendRequestWithRetry(String urlString, String method,
                                             String body, String token) throws IOException {
        // Only IOExceptions are retried; an HTTP error code is a normal return and is not retried.
        // Non-SSL failures wait 2, 4, 6 and 8 seconds after attempts one to four, about 20 seconds
        // in all before the fifth attempt. An interrupt during a wait stops retrying, and the
        // final IOException carries the last failure's message.
        Exception lastException = null;

        // One pause per call, not per attempt, so retries wait only on the backoff.
        throttle();

        for (int i = 1; i <= MAX_RETRIES; i++) {
            try {
                return sendRequest(urlString, method, body, token);
            } catch (IOException e) {
                lastException = e;
                boolean isSsl = lastException instanceof SSLException;
                if (isSsl)
                    evictConnections();
                // SSL errors are retried at once on a fresh connection, others after a growing delay
                if (i < MAX_RETRIES && !isSsl) {
                    try {
                        Thread.sleep(2000L * i);
                    } catch (InterruptedException ignRegistredItem) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        throw new IOException(lastException != null ? lastException.getMessage()
                : "Request failed after " + MAX_RETRIES + " attempts");
    }

    /**
     * Builds one request and executes it synchronously on the shared client, returning the code
     * and the entire body as text. POST, PUT and PATCH get an empty body when payload is null,
     * DELETE may go without one, and any other method name is sent as GET. Method names match in
     * any case.
     */
    private ApiResponse sendRequest(String urlString, String method,
                                    String payload, String token) throws IOException {
        if (client == null)
            initClient();

        Request.Builder requestBuilder = new Request.Builder().url(urlString);

        // Force a fresh connection for every request.
        requestBuilder.addHeader("Connection", "close");

        if (token != null && !token.isEmpty())
            requestBuilder.addHeader("X-Authorization", "Bearer " + token);

        // Payloads are sent as JSON with a UTF-8 charset.
        RequestBody bodyRequest = (payload != null) ? RequestBody.create(JSON, payload) : null;

        switch (method.toUpperCase()) {
            case "POST":
                requestBuilder.post(bodyRequest != null ? bodyRequest : RequestBody.create(null, new byte[0]));
                break;
            case "PUT":
                requestBuilder.put(bodyRequest != null ? bodyRequest : RequestBody.create(null, new byte[0]));
                break;
            case "DELETE":
                requestBuilder.delete(bodyRequest);
                break;
            case "PATCH":
                requestBuilder.patch(bodyRequest != null ? bodyRequest : RequestBody.create(null, new byte[0]));
                break;
            default:
                requestBuilder.get();
        }

        // try-with-resources closes the response, releasing its connection, even if reading the
        // body fails.
        try (Response response = client.newCall(requestBuilder.build()).execute()) {
            StringBuilder sb = new StringBuilder();
            if (response.body() != null) {
                // charStream decodes with the response's charset, defaulting to UTF-8 in OkHttp.
                try (Reader reader = response.body().charStream()) {
                    char[] buf = new char[8192];
                    int n;
                    while ((n = reader.read(buf)) != -1) {
                        sb.append(buf, 0, n);
                    }
                }
            }
            return new ApiResponse(response.code(), sb.toString());
        }
    }

    /**
     * Returns the current login token, or {@code null} when no session is active.
     */
    private String requireToken() {
        return loginData != null ? loginData.getToken() : null;
    }

    /**
     * sync_key is accessKey when it is given, otherwise the stored key from getCryptKey.
     */
    private String buildLoginJSON(String accessKey) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("identification", getIdentification());
        obj.put("sync_key", (accessKey == null || accessKey.isEmpty()) ? getCryptKey() : accessKey);
        obj.put("version", getAppVersion());
        obj.put("model", android.os.Build.MODEL);
        obj.put("android", android.os.Build.VERSION.RELEASE);
        obj.put("sync_type", GalnenorApp.getSyncType());
        return obj.toString();
    }

    /**
     * Uses the telephony device id when READ_PHONE_STATE is granted and a value comes back, else
     * falls back to ANDROID_ID.
     */
    private String getIdentification() {
        String imei = null;
        if (ContextCompat.checkSelfPermission(application, android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            imei = ((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }
        if (imei == null) {
            imei = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return imei;
    }

    /**
     * Returns the "message" string of a JSON object body, or null for null, empty, non-object or
     * message-free bodies.
     */
    private String extractErrorMessage(String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.has("message")) return json.getString("message");
        } catch (JSONException e) {
            LOGGER.warn(e.getMessage());
        }
        return null;
    }

    /**
     * Joins prefix and extracted message with ": ". Example: prefix "429 Too many requests" and
     * body {"message":"slow down"} give "429 Too many requests: slow down". A non-JSON body gives
     * the prefix alone, and an empty prefix gives the message alone.
     */
    private String buildErrorMessage(String prefix, String body) {
        String extracted = extractErrorMessage(body);
        if (extracted == null) return prefix;
        if (prefix == null || prefix.isEmpty()) return extracted;
        return prefix + ": " + extracted;
    }

    /**
     * Performs a full login, so it sets loginData and applies the 429 handling as side effects.
     */
    public boolean isAddressReachable(String baseUrl, String accessKey) throws Exception {
        return loginViaRestApi(baseUrl, accessKey);
    }

    /**
     * Sends a change to fullUrl with the given method, and "POST-NO_CONTENT" is sent as POST. Only
     * a plain "POST" reads an id from the reply: the "id" field of the JSON body, or null when the
     * body is empty or starts with "<". POST-NO_CONTENT and other methods return null. Any 2xx
     * passes; other codes raise UploadDataException carrying the server's message.
     */
    public String uploadChanges(String fullUrl, String jsonBody, String method) throws Exception {
        String realMethod = method.equals("POST-NO_CONTENT") ? "POST" : method;
        ApiResponse response;

        try {
            // A POST creates a record, so it gets one attempt only; repeating it could store it twice.
            if ("POST".equals(realMethod)) {
                throttle();
                response = sendRequest(fullUrl, realMethod, jsonBody, requireToken());
            } else {
                response = sendRequestWithRetry(fullUrl, realMethod, jsonBody, requireToken());
            }
        } catch (Exception e) {
            throw new ServerIsDownException("Network error during upload: " + e.getMessage());
        }

        if (response.code == 429) {
            GalnenorApp.setSyncType(2);
            GalnenorApp.setTicksToStart(1);
            throw new TooManyRequestsException(buildErrorMessage("429 Too many requests", response.body));
        }
        if (!response.is2xx()) {
            throw new UploadDataException(buildErrorMessage("Upload failed with code: " + response.code, response.body));
        }

        if ("POST".equals(method) && response.body != null && !response.body.isEmpty()) {
            if (response.body.trim().startsWith("<")) return null;
            try {
                return new JSONObject(response.body).getString("id");
            } catch (JSONException e) {
                // A 2xx POST reply with no parsable id fails the upload.
                throw new UploadDataException("Invalid response format: " + response.body);
            }
        }
        return null;
    }

    /**
     * Reads the first four characters of the server version as the year. Example: "2027.0" passes,
     * "2025.9" fails, and in year 2026 the number must be at least 2.
     */
    private boolean isVersionUpToDate() {
        int year = Integer.parseInt(loginData.getVersion().substring(0, 4));
        if (year > MIN_DRW_VERSION_YEAR) return true;
        if (year == MIN_DRW_VERSION_YEAR) return isDRWVersionNumberOk();
        return false;
    }

    private boolean isDRWVersionNumberOk() {
        return getDRWVersionNumber(loginData.getVersion()) >= MIN_DRW_VERSION_NUMBER;
    }

    /**
     * Parses the digits from the sixth character up to the next dot. Example: "2026.3" gives 3,
     * "2026.1.4" gives 1, and "2026" gives 0.
     */
    private int getDRWVersionNumber(String version) {
        int drwVersionNumber = 0;
        if (version.length() > 5) {
            String rest = version.substring(5);
            drwVersionNumber = rest.contains(".")
                    ? Integer.parseInt(rest.substring(0, rest.indexOf(".")))
                    : Integer.parseInt(rest);
        }
        return drwVersionNumber;
    }

    private String getAppVersion() {
        try {
            PackageInfo packageInfo = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the stored sync key, or "" when it is null.
     */
    public String getCryptKey() {
        String crypt = application.getSystemInfo().getSyncKey();
        if (!"".equals(crypt) && crypt != null) return crypt;
        return "";
    }

    /**
     * Result of one exchange: status code and body text; sendRequest always passes a non-null
     * body.
     */
    private static final class ApiResponse {
        final int code;
        final String body;

        ApiResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        /**
         * True for codes 200 to 299.
         */
        boolean is2xx() {
            return code >= 200 && code < 300;
        }
    }
}

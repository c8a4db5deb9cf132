/*
 * Stand-in for the sync REST server that utils/ServerApi, services/SynchronizeService and
 * json/JsonCreator talk to: the real server is an outside part that cannot be had here. Written
 * from those callers. JDK only: HTTPS on 127.0.0.1 with a self-signed certificate made at start.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the tables of a data folder: one file {@code <route>.json} per route (the lower-cased
 * table name), each a JSON array of records with lower-case column names as json/JsonParser
 * reads them. {@code _server.json} holds the sync key and the server version. Uploads are written
 * back into the folder, so a later GET sees them.
 *
 * <pre>
 * POST /app/login      {"sync_key":..}  -> {"token":..,"version":..}, wrong key: 401 {"message":..}
 * GET  /app/license    always 403: the licence check stays in force
 * GET  /app/settings   settings.json
 * GET  /app/ROUTE?page=N&amp;pageSize=M   page N (from 1) of M records, default 10000; all without page
 * POST /app/TABLE      insert, answers {"id":..}; PUT updates, DELETE removes by lfd_nr
 *                      (a test's prpwart rows also move its device's prswart dates)
 * POST /app/soexchange swaps the places of two devices
 * POST /app/logout     ends the token
 * </pre>
 * Every call but login needs the login's token as {@code X-Authorization: Bearer <token>}.
 */
public class SyncServer {

    /** Set once per JVM: path of the PKCS12 key store with the certificate of every SyncServer. */
    public static final String KEYSTORE_PROPERTY = "syncserver.keystore";
    private static final String PASSWORD = "changeit";
    private static final String ALIAS = "syncserver";
    private static final int PAGE_SIZE = 10000;
    private static final String CONFIG_FILE = "_server.json";
    /** Keys JsonCreator adds to every upload; kept only where the table's records have them. */
    private static final Set<String> META_KEYS = Set.of("date", "user", "pv_lfd_nr");
    /** Upload field to stored field, the reverse of the renames in JsonParser. */
    private static final Map<String, Map<String, String>> RENAMES = Map.of(
            "fxuser", Map.of("lfd_nr", "pkuser"),
            "pv_db", Map.of("lfd_nr", "pv_lfd_nr"),
            "bm_all", Map.of("lfd_nr", "bm_nr"),
            "adr_sta", Map.of("lfd_nr", "intnr"),
            "prswart", Map.of("stamm", "pr_stamm"),
            "mangel", Map.of("stamm", "pr_stamm"));

    private final Path dataDir;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public SyncServer(Path dataDir, int port) throws Exception {
        this.dataDir = dataDir;
        trustInThisJvm();
        KeyStore keyStore = load(Paths.get(System.getProperty(KEYSTORE_PROPERTY)));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/app/", this::handle);
        server.setExecutor(executor);
    }

    public SyncServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Makes the certificate once per JVM (keytool) and lets this JVM trust it: a trust store with
     * the JDK's CA certificates plus this one becomes javax.net.ssl.trustStore. It must run before
     * the app builds its HTTP client (ServerApi keeps one static client), e.g. in a test's static
     * block; the constructor calls it too.
     */
    public static synchronized void trustInThisJvm() throws Exception {
        if (System.getProperty(KEYSTORE_PROPERTY) != null) {
            return;
        }
        Path dir = Files.createTempDirectory("syncserver");
        Path keyStorePath = dir.resolve("server.p12");
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", ALIAS,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStorePath.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        String current = System.getProperty("javax.net.ssl.trustStore");
        Path caCerts = current != null ? Paths.get(current)
                : Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        String caPassword = current != null ? System.getProperty("javax.net.ssl.trustStorePassword", "") : PASSWORD;
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (Files.isReadable(caCerts)) {
            try (InputStream in = Files.newInputStream(caCerts)) {
                trustStore.load(in, caPassword.toCharArray());
            }
        } else {
            trustStore.load(null, null);
        }
        trustStore.setCertificateEntry(ALIAS + "-" + dir.getFileName(), load(keyStorePath).getCertificate(ALIAS));
        Path trustStorePath = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustStorePath)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStorePath.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", trustStore.getType());
        System.setProperty(KEYSTORE_PROPERTY, keyStorePath.toString());
    }

    /**
     * Copies the JSON files of a data folder (e.g. the sample folder) into a new temporary folder,
     * so that uploads do not change the original.
     */
    public static Path copyToTemp(Path dataDir) throws IOException {
        Path copy = Files.createTempDirectory("syncserver-data");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "*.json")) {
            for (Path file : files) {
                Files.copy(file, copy.resolve(file.getFileName()));
            }
        }
        return copy;
    }

    private static KeyStore load(Path path) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String route = exchange.getRequestURI().getPath().substring("/app/".length()).toLowerCase();
        int code;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!route.matches("[a-z][a-z0-9_]*")) {
                code = 404;
                answer = message("Unknown route " + route);
            } else if (route.equals("login") && method.equals("POST")) {
                Map<String, Object> config = object(read(CONFIG_FILE));
                if (body.isEmpty() || !String.valueOf(config.get("sync_key")).equals(object(Json.parse(body)).get("sync_key"))) {
                    code = 401;
                    answer = message("Wrong sync key");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    Map<String, Object> login = new LinkedHashMap<>();
                    login.put("token", token);
                    login.put("version", config.get("version"));
                    code = 200;
                    answer = Json.write(login);
                }
            } else if (!tokens.contains(token(exchange))) {
                code = 401;
                answer = message("Not logged in");
            } else if (route.equals("logout") && method.equals("POST")) {
                tokens.remove(token(exchange));
                code = 200;
                answer = "";
            } else if (route.equals("license")) {
                code = 403;
                answer = message("No licence");
            } else if (method.equals("GET")) {
                code = 200;
                answer = Json.write(page(table(route), exchange.getRequestURI().getRawQuery()));
            } else {
                String result = upload(method, route, object(Json.parse(body)));
                code = result != null ? 200 : 404;
                answer = result != null ? result : message("No such record");
            }
        } catch (RuntimeException e) {
            code = 400;
            answer = message(e.toString());
        } catch (IOException e) {
            code = 500;
            answer = message(e.toString());
        }
        System.out.println("SyncServer: " + method + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("X-Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String message(String text) {
        return Json.write(Map.of("message", text));
    }

    private static List<Object> page(List<Object> rows, String query) {
        Map<String, Integer> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                params.put(kv[0], Integer.parseInt(kv[1]));
            }
        }
        if (!params.containsKey("page")) {
            return rows;
        }
        int size = params.getOrDefault("pageSize", PAGE_SIZE);
        int from = Math.min(rows.size(), (params.get("page") - 1) * size);
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    // ---- uploads ----

    /**
     * Returns the answer body, or null when the record to change does not exist.
     */
    private synchronized String upload(String method, String table, Map<String, Object> body) throws IOException {
        if (table.equals("soexchange")) {
            return swapPlaces(key(body.get("lfd_nr")), key(body.get("exchange_lfd_nr"))) ? "" : null;
        }
        List<Object> rows = table(table);
        String idField = RENAMES.getOrDefault(table, Map.of()).getOrDefault("lfd_nr", "lfd_nr");
        String oldId = key(body.get("lfd_nr"));
        Map<String, List<Object>> nested = new LinkedHashMap<>();
        Map<String, Object> record = clean(table, body, rows, nested);
        Map<String, Object> existing = find(rows, idField, key(record.get(idField)));
        String newId = null;
        if (method.equals("POST")) {
            newId = nextId(rows, idField);
            record.put(idField, newId);
            rows.add(record);
        } else if (existing == null) {
            return null;
        } else if (method.equals("DELETE")) {
            rows.remove(existing);
        } else {
            existing.putAll(record);
        }
        write(table, rows);
        for (Map.Entry<String, List<Object>> sub : nested.entrySet()) {
            storeSubRows(table, sub.getKey(), sub.getValue(), oldId, newId);
        }
        if (table.equals("pr_pruf") && nested.containsKey("prpwart")) {
            advanceIntervals((newId != null ? record : existing).get("prlfd_nr"), nested.get("prpwart"));
        }
        return newId != null ? Json.write(Map.of("id", newId)) : "";
    }

    /**
     * Copies the fields to store: nested arrays (sub-table rows) go to {@code nested}, meta keys
     * unknown to the table are dropped, and fields are renamed as the table stores them.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> clean(String table, Map<String, Object> body, List<Object> rows,
                                             Map<String, List<Object>> nested) {
        Map<String, String> renames = RENAMES.getOrDefault(table, Map.of());
        Map<String, Object> record = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : body.entrySet()) {
            String field = e.getKey().toLowerCase();
            if (e.getValue() instanceof List) {
                nested.put(field, (List<Object>) e.getValue());
            } else if (!META_KEYS.contains(field) || rows.stream().anyMatch(r -> object(r).containsKey(field))) {
                record.put(field, e.getValue());
            }
        }
        for (Map.Entry<String, String> rename : renames.entrySet()) {
            if (record.containsKey(rename.getKey())) {
                record.put(rename.getValue(), record.remove(rename.getKey()));
            }
        }
        return record;
    }

    /**
     * Sub-table rows are stored by their own lfd_nr (updated if present, else added). Under a new
     * parent, link fields (…lfd_nr, stamm, the parent table's name) holding the parent's local id
     * get its new id.
     */
    private void storeSubRows(String parentTable, String table, List<Object> subRows, String oldParentId,
                              String newParentId) throws IOException {
        List<Object> rows = table(table);
        for (Object o : subRows) {
            Map<String, List<Object>> nested = new LinkedHashMap<>();
            Map<String, Object> record = clean(table, object(o), rows, nested);
            if (newParentId != null) {
                for (Map.Entry<String, Object> e : record.entrySet()) {
                    String f = e.getKey();
                    boolean link = (f.endsWith("lfd_nr") && !f.equals("lfd_nr")) || f.equals("stamm") || f.equals(parentTable);
                    if (link && oldParentId.equals(key(e.getValue()))) {
                        e.setValue(newParentId);
                    }
                }
            }
            String id = key(record.get("lfd_nr"));
            Map<String, Object> existing = id.isEmpty() ? null : find(rows, "lfd_nr", id);
            if (existing != null) {
                existing.putAll(record);
            } else {
                rows.add(record);
            }
            write(table, rows);
            for (Map.Entry<String, List<Object>> sub : nested.entrySet()) {
                storeSubRows(table, sub.getKey(), sub.getValue(), id, null);
            }
        }
    }

    /**
     * A server's part of a test: for each of its prpwart rows, the prswart row of that pr_wart of
     * the row's device (pr_stamm_master: a set part's own id; else the test's device) takes the
     * row's last and next values (letzte…, naechst…); a missing one is added.
     */
    private void advanceIntervals(Object device, List<Object> prpwartRows) throws IOException {
        List<Object> rows = table("prswart");
        for (Object o : prpwartRows) {
            Map<String, Object> prpwart = object(o);
            Object stamm = prpwart.getOrDefault("pr_stamm_master", device);
            Map<String, Object> interval = rows.stream().map(SyncServer::object).filter(r -> key(stamm).equals(key(r.get("pr_stamm")))
                    && key(prpwart.get("pr_wart")).equals(key(r.get("pr_wart")))).findFirst().orElse(null);
            if (interval == null) {
                interval = new LinkedHashMap<>();
                interval.put("lfd_nr", nextId(rows, "lfd_nr"));
                interval.put("pr_wart", prpwart.get("pr_wart"));
                interval.put("pr_stamm", stamm);
                if (prpwart.containsKey("bezeich")) {
                    interval.put("bezeich", prpwart.get("bezeich"));
                }
                rows.add(interval);
            }
            for (Map.Entry<String, Object> e : prpwart.entrySet()) {
                if (e.getKey().startsWith("letzte") || e.getKey().startsWith("naechst")) {
                    interval.put(e.getKey(), e.getValue());
                }
            }
        }
        write("prswart", rows);
    }

    /**
     * Swaps every place field (standort…) of two devices.
     */
    private boolean swapPlaces(String deviceId, String otherId) throws IOException {
        List<Object> rows = table("pr_stamm");
        Map<String, Object> a = find(rows, "lfd_nr", deviceId);
        Map<String, Object> b = find(rows, "lfd_nr", otherId);
        if (a == null || b == null) {
            return false;
        }
        Map<String, Object> placesOfA = takePlaces(a);
        a.putAll(takePlaces(b));
        b.putAll(placesOfA);
        write("pr_stamm", rows);
        return true;
    }

    private static Map<String, Object> takePlaces(Map<String, Object> device) {
        Map<String, Object> places = new HashMap<>();
        device.forEach((field, value) -> {
            if (field.startsWith("standort")) {
                places.put(field, value);
            }
        });
        device.keySet().removeAll(places.keySet());
        return places;
    }

    // ---- data folder ----

    private Object read(String file) throws IOException {
        Path path = dataDir.resolve(file);
        return Files.exists(path) ? Json.parse(Files.readString(path)) : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private List<Object> table(String route) throws IOException {
        return (List<Object>) read(route + ".json");
    }

    /**
     * One record per line, so the files stay readable. Replaced in one move, so a reader never
     * sees half a file.
     */
    private void write(String table, List<Object> rows) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        String sep = "\n";
        for (Object row : rows) {
            sb.append(sep).append(Json.write(row));
            sep = ",\n";
        }
        Path temp = Files.writeString(dataDir.resolve(table + ".json.tmp"), sb.append("\n]\n").toString());
        Files.move(temp, dataDir.resolve(table + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object o) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("JSON object expected");
        }
        return (Map<String, Object>) o;
    }

    /**
     * Ids compare as numbers when they are numbers, so 12, "12" and 12.0 are one id.
     */
    private static String key(Object value) {
        String text = value == null ? "" : value.toString().trim();
        try {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private static Map<String, Object> find(List<Object> rows, String field, String id) {
        for (Object row : rows) {
            if (!id.isEmpty() && id.equals(key(object(row).get(field)))) {
                return object(row);
            }
        }
        return null;
    }

    private static String nextId(List<Object> rows, String field) {
        long max = 0;
        for (Object row : rows) {
            try {
                max = Math.max(max, Long.parseLong(key(object(row).get(field))));
            } catch (NumberFormatException ignored) {
                // ids that are no numbers do not count
            }
        }
        return String.valueOf(max + 1);
    }

    /**
     * Starts the server standalone. Arguments: data folder, port (0 or none: any free port).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SyncServer DATA_FOLDER [PORT]");
            System.exit(2);
        }
        SyncServer syncServer = new SyncServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("SyncServer: https://127.0.0.1:" + syncServer.getPort() + " serving " + args[0]
                + ", certificate in trust store " + System.getProperty("javax.net.ssl.trustStore")
                + " (password " + PASSWORD + ")");
    }
}

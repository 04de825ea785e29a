/*
 * Stand-in for the app's backend server, which can't be had here. Written from the calls the app
 * makes (SyncService, SyncRunnable, GCMHelper, DocumentStoreSyncService, SendActionTask,
 * BackendService, MediaPlayerService, MediaRecorderHelper, UpgradeService): it serves the group's
 * manifest and signed data items, the content bundle, the app layout, takes statistics and push
 * registrations, and hands the data-object backend (ObjectStore), the document store feeds
 * (DocumentFeed) and downloads on. Everything comes from a data folder (default stubs/server/data)
 * and is read again on each request, so a run can change a file and see the app sync it. It
 * listens on 127.0.0.1 only. It also takes the crash reports that ACRA PUTs, for a run to read.
 */
package dynappserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The server. Layout of a data folder:
 * <pre>
 * items/            the group's data items (without it: the app's shipped src/main/assets/dynapp/data)
 * ondemand/         items the app does not ship and fetches when first opened, listed and served
 *                   with the others
 * categories.json   optional sync category of an item, {"name": "1"|"2"|"3"}; default "2"
 * content.json      the content bundle, {"contents": [{"name", "value", "locale"}]}
 * layout.json       the app layout
 * entities/         data objects and backend data (ObjectStore), at /dynapp/apps/APP/entities/
 *                   (the default and "dataobjects" backends) and at /dynapp/backend/
 * stores/NAME/TYPE/ID.json   documents of document store NAME, feed at /dynapp/stores/NAME
 * downloads/        /dynapp/downloads/*, e.g. the APK that version-android.json points to
 * </pre>
 * Text written with the launcher's address (http://127.0.0.1:8765) is served with this server's
 * own address, so a server on another port hands out URLs that reach it; etags and signatures
 * are made over the bytes as served.
 */
public final class DynappServer {

    public static final int LAUNCHER_PORT = 8765;
    public static final String LAUNCHER_ORIGIN = "http://127.0.0.1:" + LAUNCHER_PORT;
    /** Paths are relative to the project folder, the working folder of Maven runs. */
    public static final File DEFAULT_DATA = new File("stubs/server/data");
    public static final File SHIPPED_ITEMS = new File("src/main/assets/dynapp/data");
    public static final File KEY = new File("stubs/server/content-signer-key.pem");

    static final ObjectMapper JSON = new ObjectMapper();

    private static final Pattern APP = Pattern.compile("/dynapp/apps/([^/]+)(/.*)?");
    private static final Pattern DATA = Pattern.compile("/groups/([^/]+)/data/(.*)");
    private static final Pattern DELAY = Pattern.compile("(?:^|&)delay=(\\d+)");
    private static PrivateKey key;

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        /** Decoded path, e.g. /dynapp/apps/a/statistics. */
        public final String path;
        /** Raw query string or null. */
        public final String query;
        public final Map<String, List<String>> headers =
                new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Received(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers.putAll(exchange.getRequestHeaders());
            body = exchange.getRequestBody().readAllBytes();
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String body() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "");
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final File data;
    private final File items;
    private final File ondemand;
    private final String origin;
    private final ObjectStore objects;
    private final DocumentFeed stores;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final List<String> statistics = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> crashReports = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> pushRegistrations =
            Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private DynappServer(int port, File dataFolder) throws IOException {
        data = dataFolder;
        File own = new File(dataFolder, "items");
        items = own.isDirectory() ? own : SHIPPED_ITEMS;
        ondemand = new File(dataFolder, "ondemand");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        objects = new ObjectStore(this, new File(dataFolder, "entities"));
        stores = new DocumentFeed(this, new File(dataFolder, "stores"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dynapp-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static DynappServer start(int port, File dataFolder) throws IOException {
        DynappServer server = new DynappServer(port, dataFolder);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the app config's baseurl. */
    public String baseUrl() {
        return origin + "/dynapp";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Every request so far, in arrival order. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<Received>(received);
        }
    }

    /** Bodies of the statistics uploads that were accepted. */
    public List<String> statistics() {
        synchronized (statistics) {
            return new ArrayList<String>(statistics);
        }
    }

    /** Bodies of the crash reports that were PUT, in arrival order. */
    public List<String> crashReports() {
        synchronized (crashReports) {
            return new ArrayList<String>(crashReports);
        }
    }

    /** Current push registrations: installation identifier to the JSON body of its PUT. */
    public Map<String, String> pushRegistrations() {
        synchronized (pushRegistrations) {
            return new LinkedHashMap<String, String>(pushRegistrations);
        }
    }

    /**
     * Copies the default data folder to {@code target}, with the app's shipped data items in
     * target/items, so a run can change them there.
     */
    public static File copyData(File target) throws IOException {
        copyTree(DEFAULT_DATA.toPath(), target.toPath());
        copyTree(SHIPPED_ITEMS.toPath(), new File(target, "items").toPath());
        return target;
    }

    private static void copyTree(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Received r = new Received(exchange);
            received.add(r);
            route(exchange, r);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, Received r) throws IOException {
        String path = r.path;
        Matcher delay = DELAY.matcher(r.query != null ? r.query : "");
        if (delay.find()) {
            // A slow server, for the app's request timeouts: ?delay=MILLIS answers that late.
            try {
                Thread.sleep(Long.parseLong(delay.group(1)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        Matcher app = APP.matcher(path);
        if (app.matches()) {
            String rest = app.group(2) == null ? "" : app.group(2);
            Matcher data = DATA.matcher(rest);
            if (rest.isEmpty()) {
                getFile(ex, r, new File(this.data, "layout.json"));
            } else if (data.matches()) {
                // The item name was URL-encoded with URLEncoder, so it is decoded the same way.
                String raw = ex.getRequestURI().getRawPath();
                String name = URLDecoder.decode(raw.substring(raw.lastIndexOf('/') + 1), "UTF-8");
                if (data.group(2).isEmpty()) {
                    manifest(ex, r);
                } else {
                    item(ex, r, name);
                }
            } else if (rest.matches("/groups/[^/]+/content")) {
                getFile(ex, r, new File(this.data, "content.json"));
            } else if (rest.equals("/statistics")) {
                statistics(ex, r);
            } else if (rest.startsWith("/push-registrations/")) {
                pushRegistration(ex, r, rest.substring("/push-registrations/".length()));
            } else if (rest.startsWith("/entities/")) {
                objects.handle(ex, r, rest.substring("/entities/".length()));
            } else {
                notFound(ex);
            }
        } else if (path.startsWith("/dynapp/backend/")) {
            objects.handle(ex, r, path.substring("/dynapp/backend/".length()));
        } else if (path.startsWith("/dynapp/stores/")) {
            stores.handle(ex, r, path.substring("/dynapp/stores/".length()));
        } else if (path.startsWith("/dynapp/crashreports/")) {
            crashReport(ex, r);
        } else if (path.startsWith("/dynapp/downloads/")) {
            getFile(ex, r, new File(new File(data, "downloads"), path.substring("/dynapp/downloads/".length())));
        } else {
            notFound(ex);
        }
    }

    /** The manifest: every item of the items folder with its etag, sync category and size. */
    private void manifest(HttpExchange ex, Received r) throws IOException {
        if (!isGet(ex, r)) {
            return;
        }
        JsonNode categories = JSON.createObjectNode();
        File categoryFile = new File(data, "categories.json");
        if (categoryFile.isFile()) {
            categories = JSON.readTree(categoryFile);
        }
        ObjectNode manifest = JSON.createObjectNode();
        for (File f : itemFiles()) {
            byte[] bytes = served(f);
            ObjectNode entry = manifest.putObject(f.getName());
            entry.put("etag", sha1(bytes));
            entry.put("cat", categories.path(f.getName()).asText("2"));
            entry.put("size", bytes.length);
        }
        sendJson(ex, 200, manifest);
    }

    private List<File> itemFiles() {
        List<File> files = files(items);
        files.addAll(files(ondemand));
        return files;
    }

    /** The files of {@code folder} but hidden ones, by name. */
    private static List<File> files(File folder) {
        List<File> files = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File f : all) {
                if (f.isFile() && !f.getName().startsWith(".")) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    /** One data item with its Etag and X-Content-Signature; 304 when If-None-Match holds it. */
    private void item(HttpExchange ex, Received r, String name) throws IOException {
        if (!isGet(ex, r)) {
            return;
        }
        File f = new File(items, name);
        if (!f.isFile()) {
            f = new File(ondemand, name);
        }
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            notFound(ex);
            return;
        }
        byte[] bytes = served(f);
        String etag = sha1(bytes);
        ex.getResponseHeaders().set("Etag", "\"" + etag + "\"");
        String ifNoneMatch = r.header("If-None-Match");
        if (ifNoneMatch != null && ifNoneMatch.replace("\"", "").equals(etag)) {
            send(ex, 304, null, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("X-Content-Signature", sign(bytes));
        send(ex, 200, type(name), bytes);
    }

    /** Statistics upload: a JSON object with an "actions" array, kept for the run to read. */
    private void statistics(HttpExchange ex, Received r) throws IOException {
        if (!"POST".equals(r.method)) {
            send(ex, 405, null, new byte[0]);
            return;
        }
        JsonNode body = readJson(r);
        if (body == null || !body.path("actions").isArray()) {
            sendJson(ex, 400, error("expected {\"actions\": [...]}"));
            return;
        }
        statistics.add(r.body());
        ObjectNode answer = JSON.createObjectNode();
        answer.put("received", body.path("actions").size());
        sendJson(ex, 200, answer);
    }

    /** Crash report: ACRA PUTs it to crashreports/REPORT_ID; kept for the run to read. */
    private void crashReport(HttpExchange ex, Received r) throws IOException {
        if (!"PUT".equals(r.method)) {
            send(ex, 405, null, new byte[0]);
            return;
        }
        crashReports.add(r.body());
        send(ex, 201, null, new byte[0]);
    }

    /** Push registration of one installation: PUT {"regId", ...} stores it, DELETE removes it. */
    private void pushRegistration(HttpExchange ex, Received r, String installation) throws IOException {
        if (installation.isEmpty() || installation.contains("/")) {
            notFound(ex);
        } else if ("PUT".equals(r.method)) {
            JsonNode body = readJson(r);
            if (body == null || !body.path("regId").isTextual()) {
                sendJson(ex, 400, error("expected {\"regId\": ...}"));
                return;
            }
            boolean known = pushRegistrations.put(installation, r.body()) != null;
            sendJson(ex, known ? 200 : 201, body);
        } else if ("DELETE".equals(r.method)) {
            if (pushRegistrations.remove(installation) == null) {
                notFound(ex);
            } else {
                send(ex, 200, null, new byte[0]);
            }
        } else {
            send(ex, 405, null, new byte[0]);
        }
    }

    private void getFile(HttpExchange ex, Received r, File f) throws IOException {
        if (!isGet(ex, r)) {
            return;
        }
        if (r.path.contains("..") || !f.isFile()) {
            notFound(ex);
            return;
        }
        send(ex, 200, type(f.getName()), served(f));
    }

    private boolean isGet(HttpExchange ex, Received r) throws IOException {
        if ("GET".equals(r.method)) {
            return true;
        }
        send(ex, 405, null, new byte[0]);
        return false;
    }

    /** The file's bytes as served: the launcher's address replaced by this server's. */
    byte[] served(File f) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (origin.equals(LAUNCHER_ORIGIN)) {
            return bytes;
        }
        // ISO-8859-1 maps every byte to one char and back, so only the address changes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        return text.contains(LAUNCHER_ORIGIN)
                ? text.replace(LAUNCHER_ORIGIN, origin).getBytes(StandardCharsets.ISO_8859_1)
                : bytes;
    }

    static JsonNode readJson(Received r) {
        try {
            return JSON.readTree(r.body);
        } catch (IOException e) {
            return null;
        }
    }

    static ObjectNode error(String message) {
        return JSON.createObjectNode().put("error", message);
    }

    static String type(String name) {
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (name.endsWith(".m4a")) {
            return "audio/mp4";
        }
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    static void notFound(HttpExchange ex) throws IOException {
        sendJson(ex, 404, error("not found"));
    }

    static void sendJson(HttpExchange ex, int status, JsonNode json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(json));
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body.length == 0 || status == 304;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Signs data as the server signs content: SHA1withRSA with the key that matches
     * src/main/assets/content-signer-certificate.pem, base64 (the X-Content-Signature value and
     * the values of signatures.json).
     */
    public static String sign(byte[] data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key());
            signer.update(data);
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Can't sign with " + KEY, e);
        }
    }

    private static synchronized PrivateKey key() throws IOException, GeneralSecurityException {
        if (key == null) {
            String pem = new String(Files.readAllBytes(KEY.toPath()), StandardCharsets.US_ASCII);
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        }
        return key;
    }

    /**
     * Writes {"name": "signature"} for every file of {@code folder} (none: {}) to {@code out}, and
     * to {@code manifest} the app's own manifest, {"name": "etag"}, for those files and the
     * on-demand items of the default data, with the etags that this server on the launcher's port
     * gives them, so that a first sync finds them current.
     */
    static void signFolder(File folder, File out, File manifest) throws IOException {
        ObjectNode signatures = JSON.createObjectNode();
        ObjectNode etags = JSON.createObjectNode();
        for (File f : files(folder)) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            signatures.put(f.getName(), sign(bytes));
            etags.put(f.getName(), sha1(bytes));
        }
        for (File f : files(new File(DEFAULT_DATA, "ondemand"))) {
            etags.put(f.getName(), sha1(Files.readAllBytes(f.toPath())));
        }
        JSON.writerWithDefaultPrettyPrinter().writeValue(out, signatures);
        JSON.writerWithDefaultPrettyPrinter().writeValue(manifest, etags);
    }

    /**
     * {@code [port [dataFolder]]} serves (default 8765, stubs/server/data);
     * {@code sign <folder> <signatures.json> <manifest.json>} writes the signatures and the
     * manifest of the items in folder.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 4 && "sign".equals(args[0])) {
            signFolder(new File(args[1]), new File(args[2]), new File(args[3]));
            System.out.println("Wrote " + args[2] + " and " + args[3]);
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : LAUNCHER_PORT;
        File folder = args.length > 1 ? new File(args[1]) : DEFAULT_DATA;
        DynappServer server = start(port, folder);
        System.out.println("Server stand-in at " + server.baseUrl() + " serving " + folder
                + " (items from " + server.items + "); Ctrl-C stops it");
    }
}

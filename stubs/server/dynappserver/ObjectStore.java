/*
 * Stand-in for the data-object store of the app's backend server (an app's "entities"), which
 * can't be had here. The app calls it as its default and "dataobjects" backend: backend-request
 * (SendActionTask: GET, JSON POST, multipart POST), the backend service (lists, booking, form
 * dropdowns, the JavaScript bridge), the push-to-talk upload (MediaRecorderHelper: PUT audio, GET
 * the object, PUT it back) and the audio player (data-objects:// URIs).
 */
package dynappserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Objects are addressed by path below the entities folder. Reading (GET):
 * <ul>
 * <li>a file at the path (image, audio, any JSON file by its full name) is sent as it is;</li>
 * <li>PATH.json is the JSON document of object PATH;</li>
 * <li>an object with children (folder PATH/ or written children) also gets "items", the objects
 * below it, and a "name": "PATH/name" entry per attached non-JSON file; objects get an "id" (the
 * last path segment) when their document has none;</li>
 * <li>query parameters keep the items whose field equals the value.</li>
 * </ul>
 * Writing is kept in memory, never in the folder: PUT stores the body at the path; POST creates
 * the object PATH/NNNN (first free of 0001, 0002, ...) from a JSON body or from a multipart body
 * (fields become entries, a file becomes the attachment PATH/NNNN/field) and answers with it.
 * A folder holding .realm.json {"realm", "domain"?, "users": {"name": "password"}} needs
 * Authorization: Basic base64(domain\name:password) for itself and everything below it, else
 * 401 with WWW-Authenticate naming the realm.
 */
final class ObjectStore {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private static final class Stored {
        final String type;
        final byte[] bytes;

        Stored(String type, byte[] bytes) {
            this.type = type != null ? type : "application/octet-stream";
            this.bytes = bytes;
        }

        boolean isJson() {
            return type.contains("json");
        }
    }

    private final DynappServer server;
    private final File root;
    private final Map<String, Stored> written = new HashMap<String, Stored>();

    ObjectStore(DynappServer server, File root) {
        this.server = server;
        this.root = root;
    }

    synchronized void handle(HttpExchange ex, DynappServer.Received r, String rawPath) throws IOException {
        String path = rawPath.replaceAll("/+", "/").replaceAll("^/|/$", "");
        if (path.matches("(.*/)?\\.[^/]*(/.*)?")) {
            // Hidden names (.realm.json) and ".." are not part of the store.
            DynappServer.notFound(ex);
            return;
        }
        String realm = deniedRealm(path, r.header("Authorization"));
        if (realm != null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
            DynappServer.sendJson(ex, 401, DynappServer.error("unauthorized").put("realm", realm));
        } else if ("GET".equals(r.method)) {
            get(ex, r, path);
        } else if ("PUT".equals(r.method)) {
            written.put(path, new Stored(r.header("Content-Type"), r.body));
            JsonNode node = node(path);
            DynappServer.sendJson(ex, 200, node != null ? node : DynappServer.JSON.createObjectNode()
                    .put("id", last(path)).put("path", path).put("size", r.body.length));
        } else if ("POST".equals(r.method)) {
            post(ex, r, path);
        } else {
            DynappServer.send(ex, 405, null, new byte[0]);
        }
    }

    private void get(HttpExchange ex, DynappServer.Received r, String path) throws IOException {
        Stored stored = written.get(path);
        File file = new File(root, path);
        if (stored != null && !stored.isJson()) {
            DynappServer.send(ex, 200, stored.type, stored.bytes);
        } else if (stored == null && file.isFile()) {
            DynappServer.send(ex, 200, DynappServer.type(file.getName()), server.served(file));
        } else {
            JsonNode node = node(path);
            if (node == null) {
                DynappServer.notFound(ex);
                return;
            }
            filter(node, r.query);
            DynappServer.sendJson(ex, 200, node);
        }
    }

    private void post(HttpExchange ex, DynappServer.Received r, String path) throws IOException {
        int id = 1;
        while (node(child(path, String.format("%04d", id))) != null) {
            id++;
        }
        String objectPath = child(path, String.format("%04d", id));
        String type = r.header("Content-Type");
        ObjectNode object;
        if (type != null && type.startsWith("multipart/")) {
            object = multipart(r.body, type, objectPath);
            if (object == null) {
                DynappServer.sendJson(ex, 400, DynappServer.error("unreadable multipart body"));
                return;
            }
        } else {
            JsonNode body = DynappServer.readJson(r);
            if (body == null || body.isMissingNode()) {
                DynappServer.sendJson(ex, 400, DynappServer.error("expected a JSON body"));
                return;
            }
            if (!body.isObject()) {
                written.put(objectPath, new Stored("application/json", r.body));
                DynappServer.sendJson(ex, 200, body);
                return;
            }
            object = (ObjectNode) body;
        }
        written.put(objectPath, new Stored("application/json", DynappServer.JSON.writeValueAsBytes(object)));
        DynappServer.sendJson(ex, 200, node(objectPath));
    }

    /** The fields of a multipart body as an object; its files are stored beside it. */
    private ObjectNode multipart(byte[] body, String type, String objectPath) {
        Matcher boundary = BOUNDARY.matcher(type);
        if (!boundary.find()) {
            return null;
        }
        ObjectNode object = DynappServer.JSON.createObjectNode();
        // ISO-8859-1 keeps one char per byte, so part contents can be cut out byte for byte.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split(Pattern.quote("--" + boundary.group(1)));
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            int split = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (FILENAME.matcher(headers).find()) {
                String attachment = child(objectPath, name.group(1));
                Matcher partType = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                written.put(attachment, new Stored(partType.find() ? partType.group(1) : null, bytes));
                object.put(name.group(1), attachment);
            } else {
                object.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return object;
    }

    /** The JSON of the object at path, or null when there is nothing there. */
    private JsonNode node(String path) throws IOException {
        Stored stored = written.get(path);
        File doc = new File(root, path + ".json");
        byte[] bytes = stored != null && stored.isJson() ? stored.bytes
                : stored == null && doc.isFile() ? server.served(doc) : null;
        Set<String> children = children(path);
        boolean folder = path.isEmpty() || new File(root, path).isDirectory() || !children.isEmpty();
        if (bytes == null && !folder) {
            return null;
        }
        JsonNode node = bytes != null ? DynappServer.JSON.readTree(bytes) : DynappServer.JSON.createObjectNode();
        if (!node.isObject()) {
            return node;
        }
        ObjectNode object = (ObjectNode) node;
        if (!object.has("id")) {
            object.put("id", last(path));
        }
        if (folder) {
            ArrayNode items = object.putArray("items");
            for (String name : children) {
                String childPath = child(path, name);
                Stored childStored = written.get(childPath);
                boolean attachment = childStored != null ? !childStored.isJson()
                        : new File(root, childPath).isFile();
                if (attachment) {
                    if (!object.has(name)) {
                        object.put(name, childPath);
                    }
                } else {
                    JsonNode childNode = node(childPath);
                    if (childNode != null) {
                        items.add(childNode);
                    }
                }
            }
        }
        return object;
    }

    /** Names below path: files (JSON files without .json), folders and written paths. */
    private Set<String> children(String path) {
        Set<String> names = new TreeSet<String>();
        File[] files = new File(root, path).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (!name.startsWith(".")) {
                    names.add(f.isFile() && name.endsWith(".json") ? name.substring(0, name.length() - 5) : name);
                }
            }
        }
        String prefix = path.isEmpty() ? "" : path + "/";
        for (String key : written.keySet()) {
            if (key.startsWith(prefix) && key.length() > prefix.length()) {
                names.add(key.substring(prefix.length()).split("/")[0]);
            }
        }
        return names;
    }

    /** Keeps the items whose field equals each query parameter. */
    private static void filter(JsonNode node, String query) throws UnsupportedEncodingException {
        if (query == null || !node.path("items").isArray()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String field = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            for (Iterator<JsonNode> it = node.path("items").elements(); it.hasNext();) {
                if (!value.equals(it.next().path(field).asText(null))) {
                    it.remove();
                }
            }
        }
    }

    /** The realm of the deepest .realm.json above path when the credentials don't match it. */
    private String deniedRealm(String path, String authorization) throws IOException {
        File realmFile = null;
        File folder = root;
        for (String segment : ("/" + path).split("/")) {
            folder = segment.isEmpty() ? folder : new File(folder, segment);
            if (new File(folder, ".realm.json").isFile()) {
                realmFile = new File(folder, ".realm.json");
            }
        }
        if (realmFile == null) {
            return null;
        }
        JsonNode realm = DynappServer.JSON.readTree(realmFile);
        if (authorization != null && authorization.startsWith("Basic ")) {
            String credentials;
            try {
                credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                credentials = "";
            }
            int colon = credentials.indexOf(':');
            int slash = credentials.indexOf('\\');
            if (colon > slash) {
                String domain = slash < 0 ? "" : credentials.substring(0, slash);
                String user = credentials.substring(slash + 1, colon);
                String password = credentials.substring(colon + 1);
                if (domain.equals(realm.path("domain").asText("")) && !user.isEmpty()
                        && password.equals(realm.path("users").path(user).asText(null))) {
                    return null;
                }
            }
        }
        return realm.path("realm").asText("");
    }

    private static String child(String path, String name) {
        return path.isEmpty() ? name : path + "/" + name;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}

/*
 * Stand-in for the document store update feed of the app's backend server, which can't be had
 * here. DocumentStoreSyncService GETs a store's "url" with Last-Event-ID and reads
 * {"operations": [UPDATE / DELETE / LAST]} (store/DefaultUpdateParser).
 */
package dynappserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Store NAME is the folder stores/NAME; each TYPE/ID.json in it is document ID of table TYPE
 * (doc_type; doc_lastmodified is the file's time unless the document has one). Each request
 * compares the folder with what the feed saw before and numbers every new, changed or removed
 * document as an event; the answer holds the documents changed after Last-Event-ID (all of them
 * without one) and LAST with the newest event number.
 */
final class DocumentFeed {

    private static final class Feed {
        final Map<String, String> seen = new HashMap<String, String>();
        final Map<String, Long> changedAt = new HashMap<String, Long>();
        long last;
    }

    private final DynappServer server;
    private final File root;
    private final Map<String, Feed> feeds = new HashMap<String, Feed>();

    DocumentFeed(DynappServer server, File root) {
        this.server = server;
        this.root = root;
    }

    synchronized void handle(HttpExchange ex, DynappServer.Received r, String name) throws IOException {
        File folder = new File(root, name);
        if (!"GET".equals(r.method)) {
            DynappServer.send(ex, 405, null, new byte[0]);
            return;
        }
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !folder.isDirectory()) {
            DynappServer.notFound(ex);
            return;
        }
        Map<String, File> current = new TreeMap<String, File>();
        for (File type : list(folder)) {
            for (File doc : list(type)) {
                if (doc.isFile() && doc.getName().endsWith(".json")) {
                    current.put(type.getName() + "/" + doc.getName().replaceAll("\\.json$", ""), doc);
                }
            }
        }
        Feed feed = feeds.computeIfAbsent(name, n -> new Feed());
        for (Map.Entry<String, File> e : current.entrySet()) {
            String hash = DynappServer.sha1(server.served(e.getValue()));
            if (!hash.equals(feed.seen.put(e.getKey(), hash))) {
                feed.changedAt.put(e.getKey(), ++feed.last);
            }
        }
        for (String key : new ArrayList<String>(feed.seen.keySet())) {
            if (!current.containsKey(key)) {
                feed.seen.remove(key);
                feed.changedAt.put(key, ++feed.last);
            }
        }

        long since = -1;
        try {
            String lastEventId = r.header("Last-Event-ID");
            since = lastEventId != null ? Long.parseLong(lastEventId.trim()) : -1;
        } catch (NumberFormatException e) {
            since = -1;
        }
        if (since > feed.last) {
            since = -1;
        }
        List<Map.Entry<String, Long>> changes = new ArrayList<Map.Entry<String, Long>>(feed.changedAt.entrySet());
        changes.sort(Map.Entry.comparingByValue());

        ObjectNode answer = DynappServer.JSON.createObjectNode();
        ArrayNode operations = answer.putArray("operations");
        for (Map.Entry<String, Long> change : changes) {
            String key = change.getKey();
            String identifier = key.substring(key.indexOf('/') + 1);
            File doc = current.get(key);
            if (change.getValue() <= since || (doc == null && since < 0)) {
                continue;
            }
            ObjectNode operation = operations.addObject();
            operation.put("operation", doc != null ? "UPDATE" : "DELETE");
            ObjectNode parameters = operation.putObject("parameters");
            parameters.put("identifier", identifier);
            if (doc != null) {
                JsonNode json = DynappServer.JSON.readTree(server.served(doc));
                ObjectNode object = json.isObject() ? (ObjectNode) json : DynappServer.JSON.createObjectNode();
                object.put("doc_type", key.substring(0, key.indexOf('/')));
                if (!object.has("doc_lastmodified")) {
                    object.put("doc_lastmodified", Instant.ofEpochMilli(doc.lastModified()).toString());
                }
                parameters.set("object", object);
            }
        }
        operations.addObject().put("operation", "LAST").putObject("parameters")
                .put("last", String.valueOf(feed.last));
        DynappServer.sendJson(ex, 200, answer);
    }

    private static List<File> list(File folder) {
        List<File> files = new ArrayList<File>();
        File[] all = folder.listFiles();
        if (all != null) {
            for (File f : all) {
                if (!f.getName().startsWith(".")) {
                    files.add(f);
                }
            }
        }
        return files;
    }
}

// Stand-in for Google's Drive v3 server, which can't be reached here: an HTTP server on the loopback address that
// does the Drive v3 REST work the plugin's calls send (resumable upload and update, list, media download, delete),
// files kept in memory. It holds the app data folder alone, so each request needs a bearer token (see the
// GoogleAuthUtil stand-in) whose scopes hold drive.appdata.
package googleapis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DriveServer implements HttpHandler {

    private static final String APPDATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private final HttpServer server;
    private final Map<String, JSONObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>(); // upload id -> metadata, with "id" for an update
    private int lastId;
    private int lastUpload;
    private long lastTime;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        try {
            // Lets through any token whose space-separated words include the app data scope; real
            // Drive instead checks the token with Google's OAuth service.
            if (auth == null || !auth.startsWith("Bearer ")) { error(exchange, 401, "Login Required."); }
            else if (!Arrays.asList(auth.split(" ")).contains(APPDATA_SCOPE)) { error(exchange, 403, "Insufficient Permission."); }
            else { route(exchange); }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        URI uri = exchange.getRequestURI();
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) { method = exchange.getRequestMethod(); }
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String path = uri.getPath();
        boolean upload = path.startsWith("/upload/");
        String id = path.replaceFirst("^/(upload/)?drive/v3/files/?", "");
        JSONObject file = files.get(id);
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) { in = new GZIPInputStream(in); }
        byte[] body = in.readAllBytes();

        if (!path.matches("/(upload/)?drive/v3/files(/[^/]+)?")) {
            error(exchange, 404, "Not Found");
        } else if (!id.isEmpty() && file == null) {
            error(exchange, 404, "File not found: " + id + ".");
        } else if (upload && method.equals("PUT")) {
            // Takes the whole content in one PUT and ignores Content-Range; real Drive also
            // accepts a session in chunks, answering 308 until the last one.
            finishUpload(exchange, uploads.remove(query.get("upload_id")), body);
        } else if (upload && "resumable".equals(query.get("uploadType")) && (method.equals("POST") || method.equals("PATCH"))) {
            JSONObject metadata = new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            if (file != null) { metadata.put("id", id); }
            String uploadId = String.valueOf(++lastUpload);
            uploads.put(uploadId, metadata);
            exchange.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            send(exchange, 200, null, new byte[0]);
        } else if (method.equals("GET") && file == null) {
            list(exchange, query);
        } else if (method.equals("GET")) {
            if ("media".equals(query.get("alt"))) { send(exchange, 200, "application/octet-stream", contents.get(id)); }
            else { json(exchange, 200, file); }
        } else if (method.equals("DELETE")) {
            files.remove(id);
            contents.remove(id);
            send(exchange, 204, null, new byte[0]);
        } else {
            error(exchange, 405, "Method Not Allowed");
        }
    }

    private void finishUpload(HttpExchange exchange, JSONObject metadata, byte[] body) throws IOException, JSONException {
        if (metadata == null) { error(exchange, 404, "No such upload."); return; }
        String id = metadata.optString("id", null);
        JSONObject file = id == null ? null : files.get(id);
        if (id != null && file == null) { error(exchange, 404, "File not found: " + id + "."); return; }
        if (file == null) {
            id = String.valueOf(++lastId);
            lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
            // Files get no mimeType here, though real Drive gives every file one.
            file = new JSONObject().put("kind", "drive#file").put("id", id).put("createdTime", Instant.ofEpochMilli(lastTime).toString());
            files.put(id, file);
        }
        String name = metadata.optString("name", null);
        if (name != null) {
            file.put("name", name);
            file.put("fileExtension", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : null);
        }
        file.put("size", String.valueOf(body.length));
        contents.put(id, body);
        json(exchange, 200, file);
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String q = query.get("q");
        // Only name-equality queries are understood; real Drive's query language has many more
        // terms, which this answers with 400.
        if (q != null && !q.matches("name = '.*'")) { error(exchange, 400, "Invalid Value"); return; }
        String name = q == null ? null : q.substring(8, q.length() - 1).replaceAll("\\\\(.)", "$1");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject file : files.values()) {
            if ("appDataFolder".equals(query.get("spaces")) && (name == null || name.equals(file.optString("name")))) { found.add(file); }
        }
        if ("createdTime desc".equals(query.get("orderBy"))) {
            found.sort(Comparator.comparing((JSONObject file) -> Instant.parse(file.optString("createdTime"))).reversed());
        }
        int from = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int to = Math.min(found.size(), from + (query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100));
        // Lists whole file objects whatever fields asks for; real Drive gives only the fields
        // asked for, or a small default set.
        JSONObject answer = new JSONObject().put("kind", "drive#fileList").put("files", new JSONArray(found.subList(Math.min(from, to), to)));
        if (to < found.size()) { answer.put("nextPageToken", String.valueOf(to)); }
        json(exchange, 200, answer);
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException, JSONException {
        JSONObject error = new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("domain", "global").put("message", message)));
        json(exchange, code, new JSONObject().put("error", error));
    }

    private void json(HttpExchange exchange, int code, JSONObject body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) { exchange.getResponseHeaders().set("Content-Type", type); }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}

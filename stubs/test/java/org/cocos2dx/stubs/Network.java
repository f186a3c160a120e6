/*
 * install starts one local server. Connection sends each allowed https request there, with the
 * host as the first path segment. handle records every request and answers /install_data/ paths
 * from conversion, other AppsFlyer paths with "ok" and graph paths through graph. graph resolves
 * "me" through tokens, returns nodes or pages of edges, deletes nodes and collects posted custom
 * events.
 */
package org.cocos2dx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the network: https to graph.* (Facebook's Graph API) and *.appsflyer.com goes to a
 * local server answering from the social graph and AppsFlyer conversion data set here; any other
 * host fails as with no network. Every request is recorded.
 */
public class Network {
    public record Request(String host, String method, String path, String query, String body) {
        @Override public String toString() { return method + " " + host + path + (query == null ? "" : "?" + query) + " " + body; }
    }

    public static final List<Request> requests = new CopyOnWriteArrayList<Request>();
    /** Custom app events posted to /{app id}/activities, in order. */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();
    /** Answer to AppsFlyer's install conversion data request, or conversionStatus when not 200. */
    public static JSONObject conversion;
    public static int conversionStatus;
    static final int PAGE = 2;
    static final Map<String, JSONObject> nodes = new HashMap<String, JSONObject>();
    static final Map<String, List<String>> edges = new HashMap<String, List<String>>();
    static final Map<String, String> tokens = new HashMap<String, String>();
    static HttpServer server;

    /** Routes https here (once per JVM; the port is this sandbox's server) and empties the graph and records. */
    public static synchronized void install() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", Network::handle);
            server.start();
            // URL.setURLStreamHandlerFactory throws if called twice in a JVM, so the port property
            // marks it as done. The handler reads the port on every connection.
            if (System.getProperty("stubs.network.port") == null)
                URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException {
                        String host = u.getHost();
                        if (!host.startsWith("graph.") && !host.endsWith(".appsflyer.com"))
                            throw new UnknownHostException(host);
                        return new Connection(u, new URL("http://127.0.0.1:" + System.getProperty("stubs.network.port") + "/" + host + u.getFile()));
                    }
                } : null);
            System.setProperty("stubs.network.port", "" + server.getAddress().getPort());
        }
        requests.clear(); events.clear(); nodes.clear(); edges.clear(); tokens.clear();
        conversion = new JSONObject();
        conversionStatus = 200;
    }

    /** A user who granted the app public_profile and user_friends except those declined. */
    public static synchronized void user(String id, String name, String picture, String gender, String... declined) throws JSONException {
        JSONArray permissions = new JSONArray();
        for (String p : new String[] {"public_profile", "user_friends"})
            permissions.put(new JSONObject().put("permission", p).put("status", List.of(declined).contains(p) ? "declined" : "granted"));
        nodes.put(id, new JSONObject().put("id", id).put("name", name).put("gender", gender)
                .put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)))
                .put("permissions", new JSONObject().put("data", permissions)));
    }

    /** On Facebook's login screen the user grants those of the asked permissions that are known. */
    public static synchronized void grant(String id, Collection<String> asked) throws JSONException {
        JSONArray permissions = nodes.get(id).getJSONObject("permissions").getJSONArray("data");
        for (int i = 0; i < permissions.length(); i++)
            if (asked.contains(permissions.getJSONObject(i).getString("permission")))
                permissions.getJSONObject(i).put("status", "granted");
    }

    public static synchronized void friends(String id, String... friends) {
        for (String friend : friends) {
            link(id + "/friends", friend);
            link(friend + "/friends", id);
        }
    }

    /** An app request to user `to` sent from app appId; data may be null. */
    public static synchronized void appRequest(String to, String id, String appId, String data) throws JSONException {
        nodes.put(id, new JSONObject().put("id", id).putOpt("data", data).put("application", new JSONObject().put("id", appId)));
        link(to + "/apprequests", id);
    }

    /** A new access token for the user, as Facebook's login issues it. */
    public static synchronized String token(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    static void link(String edge, String id) {
        edges.computeIfAbsent(edge, k -> new ArrayList<String>()).add(id);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String[] hostPath = exchange.getRequestURI().getRawPath().split("/", 3);
        String query = exchange.getRequestURI().getRawQuery();
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        Request request = new Request(hostPath[1], exchange.getRequestMethod(), "/" + hostPath[2], query, body);
        requests.add(request);
        System.out.println("network: " + request);
        int status = 200;
        String answer = "ok";
        try {
            if (!request.host().startsWith("graph.")) {
                if (request.path().startsWith("/install_data/")) {
                    status = conversionStatus;
                    answer = conversion.toString();
                }
            } else {
                // A null query gives the pair "null", which has no "=" and is skipped. On a
                // duplicate key the body's value wins because it is put later.
                JSONObject out = graph(request, form(query + "&" + body));
                status = out.has("error") ? 400 : 200;
                answer = out.toString();
            }
        } catch (JSONException e) {
            status = 500;
        }
        bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static JSONObject graph(Request request, Map<String, String> params) throws JSONException {
        List<String> parts = new ArrayList<String>();
        for (String part : request.path().split("/"))
            if (!part.isEmpty() && !part.matches("v\\d.*"))
                parts.add(part);
        String id = parts.get(0).equals("me") ? tokens.get(params.get("access_token")) : parts.get(0);
        if (id == null)
            return new JSONObject().put("error", new JSONObject().put("code", 190).put("message", "Invalid OAuth access token."));
        String fields = params.getOrDefault("fields", "id,name");
        if (request.method().equals("DELETE")) {
            boolean found = nodes.remove(id) != null;
            for (List<String> ids : edges.values())
                ids.remove(id);
            return new JSONObject().put("success", found);
        }
        if (parts.size() == 1)
            return nodes.containsKey(id) ? select(nodes.get(id), fields) : new JSONObject().put("id", id);
        if (request.method().equals("POST")) {
            JSONArray posted = new JSONArray(params.getOrDefault("custom_events", "[]"));
            for (int i = 0; i < posted.length(); i++)
                events.add(posted.getJSONObject(i));
            return new JSONObject().put("success", true);
        }
        List<String> all = edges.getOrDefault(id + "/" + parts.get(1), List.of());
        // indexOf gives -1 for a missing cursor, so a page starts at 0. With five friends, "after"
        // set to the second starts at index 2 and ends before 4. The last page holds index 4 alone
        // and has no next link.
        int from = all.indexOf(params.get("after")) + 1, to = Math.min(from + PAGE, all.size());
        JSONArray data = new JSONArray();
        for (String item : all.subList(from, to))
            data.put(select(nodes.get(item), fields));
        JSONObject page = new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", all.size()));
        if (to > from) {
            String after = all.get(to - 1);
            page.put("paging", new JSONObject().put("cursors", new JSONObject().put("after", after))
                    .putOpt("next", to < all.size() ? "https://" + request.host() + request.path() + "?after=" + after : null));
        }
        return page;
    }

    /** The node's fields named in a Graph fields list such as "id,picture.width(100),application{id}". */
    static JSONObject select(JSONObject node, String fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String field : fields.split(","))
            out.putOpt(field.split("[.{]")[0], node.opt(field.split("[.{]")[0]));
        return out;
    }

    static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Passes the SDKs' calls to the local server; streaming mode is applied only when a body is written. */
    static class Connection extends HttpURLConnection {
        final HttpURLConnection local;

        Connection(URL url, URL localUrl) throws IOException {
            super(url);
            local = (HttpURLConnection) localUrl.openConnection();
        }

        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { super.setRequestMethod(method); local.setRequestMethod(method); }
        @Override public void setRequestProperty(String key, String value) { local.setRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return local.getRequestProperty(key); }
        @Override public void setDoOutput(boolean doOutput) { local.setDoOutput(doOutput); }
        @Override public OutputStream getOutputStream() throws IOException {
            // chunkLength is set by setChunkedStreamingMode on this wrapper and reaches the local
            // connection only here.
            if (chunkLength > 0)
                local.setChunkedStreamingMode(chunkLength);
            return local.getOutputStream();
        }
        @Override public void connect() throws IOException { local.connect(); }
        @Override public void disconnect() { local.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public int getResponseCode() throws IOException { return local.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return local.getInputStream(); }
        @Override public InputStream getErrorStream() { return local.getErrorStream(); }
    }
}

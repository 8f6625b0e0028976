// Stand-in for the app's web server (navigation, device registration, pages), written from the app's callers.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AppServer {
    private final HttpServer server;
    private final Map<String, String> machineNos = new HashMap<>();
    private int counter;

    private AppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("GET".equals(method) && "/navigation".equals(path)) {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "127.0.0.1:" + getPort();
            JsonObject nav = new JsonObject(), domain = new JsonObject();
            domain.addProperty("release", "http://" + host + "/");
            nav.add("domain", domain);
            nav.add("weburl", JsonParser.parseString("{\"intro\":\"intro\",\"launcher\":\"launcher\",\"index\":\"index\","
                    + "\"registerDevice\":\"api/device/register\"}"));
            send(ex, 200, "application/json", nav.toString());
        } else if ("POST".equals(method) && "/api/device/register".equals(path)) {
            String uuid = null;
            try (InputStream in = ex.getRequestBody()) {
                JsonObject body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (body.has("uuid") && !body.get("uuid").isJsonNull()) uuid = body.get("uuid").getAsString();
            } catch (RuntimeException ignored) {
            }
            if (uuid == null || uuid.isEmpty()) {
                send(ex, 400, "application/json", "{\"error\":\"uuid required\"}");
            } else {
                send(ex, 200, "application/json", "{\"machineNo\":\"" + machineNo(uuid) + "\"}");
            }
        } else if ("GET".equals(method)) {
            send(ex, 200, "text/html", "<html><body><h1>" + path.replace("&", "&amp;").replace("<", "&lt;") + "</h1></body></html>");
        } else {
            send(ex, 405, "text/plain", "method not allowed");
        }
    }

    private synchronized String machineNo(String uuid) {
        return machineNos.computeIfAbsent(uuid, k -> String.format("%06d", ++counter));
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8365);
        System.out.println("AppServer listening on http://127.0.0.1:" + s.getPort() + "/");
    }
}

/* Part of the server stand-ins (the activation and portal servers can't be had here): a JSON
   server on loopback that records what it receives. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public abstract class JsonServer {
    /** Each request body (GET: its query) by the name of the page asked. */
    public final Map<String, List<JSONObject>> received = new ConcurrentHashMap<>();
    private HttpServer server;
    private int port;

    /** Starts, after a stop on the same port, and gives the server's address. */
    public synchronized String start() throws IOException {
        server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public synchronized void stop() { server.stop(0); }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/";
    }

    public List<JSONObject> received(String page) {
        return received.getOrDefault(page, Collections.emptyList());
    }

    /** The answer to one request, or null for a page this server doesn't have. */
    protected abstract JSONObject answer(String page, JSONObject request) throws Exception;

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1);
            String text = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            JSONObject request = text.isEmpty()
                    ? query(exchange.getRequestURI().getRawQuery()) : new JSONObject(text);
            received.computeIfAbsent(page, name -> Collections.synchronizedList(
                    new ArrayList<>())).add(request);
            JSONObject answer = answer(page, request);
            byte[] out = (answer == null ? "{}" : answer.toString())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private static JSONObject query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        return new JSONObject(values);
    }
}

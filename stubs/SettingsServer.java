/*
 * Stand-in for the app's settings server, which is outside and can't be had here. The real one
 * takes the app's conversion reports and forwards them to the ad platforms; that forwarding is
 * not rebuilt. This one only checks each report's form and answers as the app expects.
 *
 * Run: java stubs/SettingsServer.java PORT   (listens on 127.0.0.1 only)
 *
 * POST /AppSettings.ashx?type=85 (oppo) answers {"ret":0} and ?type=88 (vivo) answers {"code":0}
 * when the multipart form holds non-empty params and userCode parts; a report lacking either gets
 * a non-zero ret or code with a message. Any other type gets 404. One line is printed a request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsServer {

    private static final Pattern TYPE = Pattern.compile("(?:^|&)type=([^&]*)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AppSettings.ashx", SettingsServer::handle);
        server.start();
        System.out.println("settings server stand-in on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher typeMatcher = TYPE.matcher(query == null ? "" : query);
        String type = typeMatcher.find() ? typeMatcher.group(1) : "";
        String field = type.equals("85") ? "ret" : type.equals("88") ? "code" : null;
        if (field == null || !exchange.getRequestMethod().equals("POST")) {
            System.out.println("type=" + type + " " + exchange.getRequestMethod() + ": 404");
            respond(exchange, 404, "{\"msg\":\"not found\"}");
            return;
        }
        Map<String, String> form = readForm(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        String params = form.getOrDefault("params", "");
        String userCode = form.getOrDefault("userCode", "");
        boolean accepted = !params.isEmpty() && !userCode.isEmpty();
        System.out.println("type=" + type + " userCode=" + userCode + " params=" + params.length()
                + (accepted ? " accepted" : " rejected"));
        respond(exchange, 200, accepted ? "{\"" + field + "\":0}"
                : "{\"" + field + "\":1,\"msg\":\"params and userCode are required\"}");
    }

    /**
     * The parts of a multipart/form-data body, by name; empty when the body isn't one.
     */
    private static Map<String, String> readForm(String contentType, byte[] body) {
        Map<String, String> form = new HashMap<>();
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return form;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = PART_NAME.matcher(part.substring(0, headersEnd));
            if (name.find()) {
                String value = part.substring(headersEnd + 4);
                form.put(name.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }
        return form;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

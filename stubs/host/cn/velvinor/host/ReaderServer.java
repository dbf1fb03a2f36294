/*
 * Stand-in for the app's two servers, s.reader.example and static.reader.example, which can't be
 * had. The app reaches it through the JVM's http.proxyHost/http.proxyPort, pointed at 127.0.0.1.
 * Any path answers the file <root>/<host>/<path> (a folder answers its sid<N>.html for ?sid=N);
 * /mobile/webServer/htmlParser fetches the page it is asked about and lists its images.
 */
package cn.velvinor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderServer {

    private static final Pattern IMG = Pattern.compile("<img[^>]*\\ssrc=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    private final File root;
    private final HttpServer server;

    /**
     * Serves the files under root on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it.
     */
    public ReaderServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        Map<String, String> query = query(uri.getRawQuery());
        byte[] body;
        int status = 200;
        try {
            if (uri.getPath().equals("/mobile/webServer/htmlParser")) {
                body = parse(query.get("url"), query.get("fileName"), query.get("restypes")).getBytes(StandardCharsets.UTF_8);
            } else {
                File file = new File(new File(root, host), uri.getPath());
                if (file.isDirectory()) {
                    file = new File(file, "sid" + query.get("sid") + ".html");
                }
                body = Files.readAllBytes(file.toPath());
            }
        } catch (IOException | JSONException e) {
            status = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Fetches the page, lists each of its images with the path of its local copy, and gives the
     * page pointing at those copies, to be saved as mobile/webview/bookIndex/fileName.html.
     */
    private String parse(String pageUrl, String fileName, String restypes) throws IOException, JSONException {
        URL page = new URL(pageUrl);
        String html = new String(fetch(page), StandardCharsets.UTF_8);
        String local = "mobile/webview/bookIndex/" + fileName + ".html";
        JSONArray resources = new JSONArray();
        StringBuffer localHtml = new StringBuffer();
        Matcher matcher = IMG.matcher(html);
        while (restypes.contains("img") && matcher.find()) {
            URL href = new URL(page, matcher.group(1));
            String resourceLocal = href.getPath().substring(1);
            resources.put(new JSONObject().put("href", href.toString()).put("local", resourceLocal));
            String relative = "../../../" + resourceLocal;
            matcher.appendReplacement(localHtml, Matcher.quoteReplacement(matcher.group().replace(matcher.group(1), relative)));
        }
        matcher.appendTail(localHtml);
        JSONObject result = new JSONObject()
                .put("resource", resources)
                .put("htmlData", new JSONArray().put(new JSONObject().put("html", localHtml.toString()).put("local", local)));
        return new JSONObject().put("flag", 1).put("result", result).toString();
    }

    private byte[] fetch(URL url) throws IOException {
        Proxy self = new Proxy(Proxy.Type.HTTP, server.getAddress());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(self);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}

/*
 * Stand-in for the app's two servers, s.reader.example and static.reader.example, which can't be
 * had. The app reaches it through the JVM's http.proxyHost/http.proxyPort, pointed at 127.0.0.1,
 * and over HTTPS through https.proxyHost/https.proxyPort: a CONNECT tunnel to a TLS side whose
 * certificate, made by keytool at start, the JVM's HTTPS connections are told to trust.
 * Any path answers the file <root>/<host>/<path> (a folder answers its sid<N>.html for ?sid=N);
 * /mobile/webServer/htmlParser fetches the page it is asked about and lists its images.
 */
package cn.velvinor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderServer {

    private static final Pattern IMG = Pattern.compile("<img[^>]*\\ssrc=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static SSLContext selfSignedContext;

    private final File root;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    /** The paths asked for over TLS. */
    public final Set<String> securePaths = ConcurrentHashMap.newKeySet();

    /**
     * Serves the files under root on free ports of 127.0.0.1 and points the JVM's HTTP and HTTPS
     * proxies at them.
     */
    public ReaderServer(File root) throws IOException, GeneralSecurityException, InterruptedException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        SSLContext tls = selfSigned();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.setExecutor(Executors.newCachedThreadPool());
        secureServer.createContext("/", this::handle);
        secureServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * A key and a certificate for both hosts, made once by the JDK's keytool, trusted by the context.
     */
    private static synchronized SSLContext selfSigned() throws IOException, GeneralSecurityException, InterruptedException {
        if (selfSignedContext != null) {
            return selfSignedContext;
        }
        File store = File.createTempFile("reader", ".p12");
        store.delete();
        char[] password = "reader".toCharArray();
        new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "reader", "-alias", "reader", "-keyalg", "RSA",
                "-dname", "CN=reader.example", "-ext", "san=dns:s.reader.example,dns:static.reader.example")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        selfSignedContext = SSLContext.getInstance("TLS");
        selfSignedContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return selfSignedContext;
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void daemon(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (IOException e) {
                // the other end closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() throws IOException {
        while (true) {
            Socket client = tunnel.accept();
            daemon(() -> connect(client));
        }
    }

    /**
     * Answers a CONNECT request, then carries its bytes to and from the TLS side.
     */
    private void connect(Socket client) throws IOException {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int tail = 0; tail != 0x0d0a0d0a; ) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                tail = tail << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                in.transferTo(target.getOutputStream());
                target.shutdownOutput();
            });
            target.getInputStream().transferTo(client.getOutputStream());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        if (exchange instanceof HttpsExchange) {
            securePaths.add(uri.getPath());
        }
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

/*
 * Each request call starts its own thread, reads the whole response body, decodes it as UTF-8 and
 * posts it to the handler as a message with the caller's what code. The handler's looper decides
 * which thread sees it. A failed request posts nothing, so the caller gets no reply at all.
 */
package cn.velvinor.service.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs a URL on a worker thread and sends the reply text to the handler.
 */
public class HttpRequester {

    private final Handler handler;

    public HttpRequester(Context context, Handler handler) {
        this.handler = handler;
    }

    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active.
        return manager.getActiveNetworkInfo();
    }

    public void request(final String url, final int what) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.obtainMessage(what, get(url)).sendToTarget();
                } catch (IOException e) {
                    // no reply, nothing to hand on
                }
            }
        }).start();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read blocks until it has bytes or returns -1 at the end, so the loop stops only at
            // the end of the body.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are in keeps a character whose bytes span two reads
            // whole.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

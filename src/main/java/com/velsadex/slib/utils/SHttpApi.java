/*
 * Sends form-encoded POST requests to a server and turns the JSON replies into typed results or
 * error codes. post builds the full address from the instance's prefix and runs the exchange on a
 * shared thread pool. request encodes the fields, sends them, and signals any status other than
 * 200 by throwing HttpError. Back in post, every failure becomes an error code, and the outcome is
 * passed to the main thread through the shared SHandler. init creates the pool and handler once,
 * and all instances share them.
 */
package com.velsadex.slib.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsadex.slib.core.SHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form fields to the server's API and parses its replies, which read
 * {"err": code, "errMsg": text, "body": {...}}. A reply whose err is not 0, an HTTP status other
 * than 200, a network failure or an unreadable reply goes to onError; the rest is parsed into the
 * callback's class and handed to onDone. Callbacks arrive on the main thread; post may be called
 * from any thread.
 */
public class SHttpApi {
    private static final String TAG = "SHttpApi";
    private static final boolean DEBUG = false;

    public static final int ERR_NETWORK = -1;
    public static final int ERR_PARSE = -2;
    private static final int TIMEOUT_MS = 15000;

    /**
     * Static, so every SHttpApi instance uses the same pool and the same handler; both are set
     * only inside init.
     */
    private static ExecutorService sExecutor;
    private static SHandler sHandler;

    private final String mUrlPrefix;

    /**
     * The base of every reply class; the reply's err and errMsg are read before parsing.
     */
    public static class Resp {
    }

    public interface Callback {
        /**
         * The Resp subclass the reply is parsed into; null hands onDone a null.
         */
        Class<?> getParseClass();

        void onDone(Resp resp);

        void onError(int err, String errDesc);
    }

    /**
     * Synchronized so that the first posts from several threads create one pool and one handler;
     * once they exist, later calls change nothing.
     */
    public static synchronized void init() {
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
            sHandler = new SHandler();
        }
    }

    public SHttpApi(String urlPrefix) {
        mUrlPrefix = urlPrefix;
    }

    public void post(String path, Map<String, String> fields, Callback callback) {
        init();
        final String url = mUrlPrefix + path;
        // The callback's getParseClass is called on a pool thread, not the main thread; only
        // onDone and onError are posted back.
        sExecutor.execute(() -> {
            int err = 0;
            String errDesc = "";
            Resp resp = null;
            try {
                JsonObject reply = JsonParser.parseString(request(url, fields)).getAsJsonObject();
                // A reply with no err key counts as a success (0).
                err = reply.has("err") ? reply.get("err").getAsInt() : 0;
                // A missing or JSON-null errMsg becomes an empty string, so onError never gets a
                // null from a server reply.
                errDesc = reply.has("errMsg") && !reply.get("errMsg").isJsonNull() ? reply.get("errMsg").getAsString() : "";
                Class<?> parseClass = callback.getParseClass();
                // Gson maps the whole reply object onto the parse class, so its fields must match
                // top-level keys such as "body". An error reply is never parsed and leaves resp
                // null.
                if (err == 0 && parseClass != null) {
                    resp = (Resp) new Gson().fromJson(reply, parseClass);
                }
            } catch (HttpError e) {
                err = e.status;
                errDesc = e.getMessage();
            } catch (IOException e) {
                err = ERR_NETWORK;
                errDesc = String.valueOf(e.getMessage());
            } catch (RuntimeException e) {
                err = ERR_PARSE;
                errDesc = String.valueOf(e.getMessage());
            }
            log(url + " err " + err + " " + errDesc);
            // The lambda below needs effectively final copies, because err, errDesc and resp are
            // reassigned in the branches above.
            final int code = err;
            final String desc = errDesc;
            final Resp result = resp;
            sHandler.post(() -> {
                // Success does not mean a non-null result: when getParseClass returns null, onDone
                // gets null.
                if (code == 0) {
                    callback.onDone(result);
                } else {
                    callback.onError(code, desc);
                }
            });
        });
    }

    private static class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Builds the form body in the map's iteration order. For example, {"a":"1 2","b":null} gives
     * "a=1+2&b=", because URLEncoder writes a space as '+' and a null value is sent as empty.
     */
    private static String request(String url, Map<String, String> fields) throws IOException {
        StringBuilder form = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, becomes an HttpError, so the
            // body is read only on 200.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpError(status, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Collects the whole body in memory, 8 KB at a time, until read returns -1 at the
                // end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on success, on HttpError and on any I/O failure alike.
            connection.disconnect();
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}

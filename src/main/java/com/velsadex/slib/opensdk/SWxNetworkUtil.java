package com.velsadex.slib.opensdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls WeChat's web API off the main thread and hands the reply body to the handler as the
 * "result" string of a message with the given what. A failed call sends nothing.
 */
public class SWxNetworkUtil {
    private static final String TAG = "SWxNetworkUtil";
    private static final boolean DEBUG = false;

    public static void sendWxAPI(Handler handler, String url, int what) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                    Message msg = Message.obtain(handler, what);
                    Bundle data = new Bundle();
                    data.putString("result", body.toString("UTF-8"));
                    msg.setData(data);
                    msg.sendToTarget();
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                if (DEBUG) Log.i(TAG, "sendWxAPI " + e.getMessage());
            }
        }).start();
    }
}

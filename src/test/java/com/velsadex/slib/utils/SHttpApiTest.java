package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The reply and error paths that every server call rests on, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class SHttpApiTest {
    static class Echo extends SHttpApi.Resp {
        static class Body {
            String name;
        }
        Body body;
    }

    private HttpServer mServer;
    private String mPrefix;

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            int status = path.endsWith("broken") ? 500 : 200;
            String reply = path.endsWith("refused")
                    ? "{\"err\":100007,\"errMsg\":\"unknown id\",\"body\":{}}"
                    : "{\"err\":0,\"errMsg\":\"\",\"body\":{\"name\":\"" + form + "\"}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        mServer.start();
        mPrefix = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    /** Posts and waits on the main looper for the callback; returns "done:<name>" or "error:<code>:<text>". */
    private static String call(String prefix, String path, Map<String, String> fields, Class<?> parseClass) throws Exception {
        final String[] result = {null};
        new SHttpApi(prefix).post(path, fields, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return parseClass;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                result[0] = "done:" + (resp == null ? null : ((Echo) resp).body.name);
            }

            @Override
            public void onError(int err, String errDesc) {
                result[0] = "error:" + err + ":" + errDesc;
            }
        });
        for (int i = 0; i < 200 && result[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return result[0];
    }

    @Test
    public void formFieldsPostedAndBodyParsed() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("pkg", "a b&c");
        assertEquals("done:pkg=a+b%26c", call(mPrefix, "stat/ckin", fields, Echo.class));
        assertEquals("done:null", call(mPrefix, "groups/setparams", fields, null));
    }

    @Test
    public void serverErrorsAndFailuresGoToOnError() throws Exception {
        assertEquals("error:100007:unknown id", call(mPrefix, "refused", new HashMap<>(), Echo.class));
        assertEquals(500, Integer.parseInt(call(mPrefix, "broken", new HashMap<>(), Echo.class).split(":")[1]));
        mServer.stop(0);
        String failed = call(mPrefix, "stat/ckin", new HashMap<>(), Echo.class);
        assertEquals("error:" + SHttpApi.ERR_NETWORK, failed.substring(0, failed.lastIndexOf(':')));
    }
}

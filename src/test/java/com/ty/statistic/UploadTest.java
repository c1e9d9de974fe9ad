/*
 * Runs uploadTodayStatistic against an in-process HTTP server on a free local port, which queues
 * each request body and answers with the status field. The tests decrypt the posted data with the
 * library's AES key and check the summary JSON. It holds the mac, platform and versions, plus one
 * entry per building with the person, first time, time span, and counts of search keys and POIs.
 * The tests also check three outcomes: success empties the store and changes the person ID, a
 * failure keeps the rows, and an empty store sends nothing.
 */
package com.ty.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.ty.util.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    /**
     * Volatile because the server thread reads the status the test thread sets.
     */
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        new StatisticStore(null).deleteAllStatistic();
        TYStatistic.setStatisticEnable(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(MAC);
        // Port 0 lets the system pick a free port, which is read back below to build serverUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            requests.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body, so HttpHandler reads an empty string on
            // success.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        HttpHandler.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void uploadSendsTodaysSummaryAndEmptiesTheStore() throws Exception {
        TYStatistic.setStastisticMapVersion("2.1.0");
        TYStatistic.setStastisticLocVersion("3.4.5");
        String person = TYStatistic.getPersonID();
        TYStatistic.stastisticMapLoadTimes("B1");
        TYStatistic.stastisticKeySearch("B1", "cafe");
        TYStatistic.stastisticKeySearch("B1", "cafe bar");
        TYStatistic.stastisticKeySearch("B1", "cafe bar");
        TYStatistic.stastisticKeySearch("B1", "gate");
        TYStatistic.stastisticPoi("B1", "p1");
        // The 20 ms pause makes the last B1 row later than the first, so useTime is above zero.
        Thread.sleep(20);
        TYStatistic.stastisticPoi("B1", "p1");
        TYStatistic.stastisticPoi("B2", "p2");
        List<StatisticRecord> rows = new StatisticStore(null).getTodayStatistc();
        // useTime is the seconds from the first B1 row (index 0) to the last B1 row (index 6, the
        // second p1 tap). For example, rows 25 ms apart give 0.025. Index 7 is the B2 row.
        double useTime = (rows.get(6).getOperationTime() - rows.get(0).getOperationTime()) / 1000.0;

        TYStatistic.uploadTodayStatistic();
        // This is checked right after the call returns, so a new person ID is made at once, not
        // when the server answers.
        assertNotEquals(person, TYStatistic.getPersonID());

        String form = requests.poll(10, TimeUnit.SECONDS);
        // Fields come in the order HttpHandler writes them: data first, then mac. substring(5)
        // drops "data=".
        String[] fields = form.split("&");
        assertEquals("mac=" + MAC, URLDecoder.decode(fields[1], "UTF-8"));
        JSONObject upload = new JSONObject(decrypt(URLDecoder.decode(fields[0].substring(5), "UTF-8")));
        assertEquals(MAC, upload.getString("mac"));
        assertEquals("1", upload.getString("platform"));
        assertEquals("2.1.0", upload.getString("mapVersion"));
        assertEquals("3.4.5", upload.getString("locVersion"));

        JSONArray statistics = upload.getJSONArray("statistics");
        assertEquals(2, statistics.length());
        // The order of buildings in the array isn't fixed, so B1 is found by its ID.
        JSONObject b1 = statistics.getJSONObject(0).getString("buildingID").equals("B1")
                ? statistics.getJSONObject(0) : statistics.getJSONObject(1);
        assertEquals(person, b1.getString("personID"));
        assertEquals(rows.get(0).getOperationTime(), b1.getDouble("time"), 0);
        assertEquals(useTime, b1.getDouble("useTime"), 0.0001);
        assertTrue(useTime > 0);
        // From the four searches, the expected counts leave out "cafe" and hold only "cafe bar"
        // (2) and "gate" (1).
        assertEquals("{\"cafe bar\":2,\"gate\":1}", counts(b1.getJSONArray("keys")).toString());
        assertEquals("{\"p1\":2}", counts(b1.getJSONArray("pois")).toString());

        // The rows are removed on the upload thread after the 200, so this polls for up to 5 s.
        for (int i = 0; i < 50 && !new StatisticStore(null).getTodayStatistc().isEmpty(); i++) Thread.sleep(100);
        assertTrue(new StatisticStore(null).getTodayStatistc().isEmpty());
    }

    @Test
    public void failedUploadKeepsTheRows() throws Exception {
        status = 500;
        TYStatistic.stastisticPoi("B1", "p1");
        TYStatistic.uploadTodayStatistic();
        assertTrue(requests.poll(10, TimeUnit.SECONDS) != null);
        // The 300 ms wait lets the error callback run before the check that the row is still
        // there.
        Thread.sleep(300);
        assertEquals(1, new StatisticStore(null).getTodayStatistc().size());
    }

    @Test
    public void noRowsSendsNothing() throws Exception {
        TYStatistic.uploadTodayStatistic();
        // An empty store must produce no request within 300 ms.
        assertEquals(null, requests.poll(300, TimeUnit.MILLISECONDS));
    }

    private static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("ty.statistic.key".getBytes(StandardCharsets.UTF_8), "AES"));
        // Base64.DEFAULT decoding accepts the one-line NO_WRAP output that AESUtil produces.
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Turns an array of name/count objects into one object keyed by name, so the whole set of
     * counts can be compared at once.
     */
    private static JSONObject counts(JSONArray entries) throws Exception {
        JSONObject counts = new JSONObject();
        for (int i = 0; i < entries.length(); i++) {
            counts.put(entries.getJSONObject(i).getString("name"), entries.getJSONObject(i).getInt("count"));
        }
        return counts;
    }
}

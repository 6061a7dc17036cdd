/*
 * Runs DeviceUtils.reportBehavior end to end against a local MockWebServer. Setting the
 * settings.url property makes HttpPoster send to that server while keeping the request's path and
 * query, so each test can read the recorded path, unpack the multipart form and decode the params
 * part. The reply is handled on an OkHttp thread, so tests poll the ReportPrefs flag or sleep
 * before asserting it. Each server reply must be enqueued before the report that consumes it.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.hydx.water.MyApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportBehaviorTest {

    private final Context context = MyApplication.getContext();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void pointSettingsAtServer() throws IOException {
        server.start();
        // server.url("/") yields the scheme, host and port of this run's server.
        System.setProperty("settings.url", server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        // Cleared first so nothing after this test posts to a closed port.
        System.clearProperty("settings.url");
        server.shutdown();
    }

    private void setImei(String imei) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    /**
     * Polls at most 50 times, 100 ms apart, for about 5 seconds; on timeout it returns quietly, so
     * the caller's assertion reports the failure.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static Map<String, String> formParts(RecordedRequest request) throws IOException {
        // The multipart boundary is a parameter of the request's Content-Type header.
        String boundary = MediaType.get(request.getHeader("Content-Type")).parameter("boundary");
        Map<String, String> parts = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                // The part's name is cut out of the name="..." value in its Content-Disposition
                // header.
                String name = part.headers().get("Content-Disposition").replaceAll(".*name=\"([^\"]*)\".*", "$1");
                parts.put(name, part.body().readUtf8());
            }
        }
        return parts;
    }

    @Test
    public void oppoActivationIsSentUntilAccepted() throws Exception {
        setImei("861234567890123");
        server.enqueue(new MockResponse().setBody("{\"ret\":0}"));

        DeviceUtils.reportBehavior(context, "激活");
        // With the default oppo channel, activation goes to type 85.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/AppSettings.ashx?type=85", request.getPath());
        Map<String, String> parts = formParts(request);
        // The params part is encoded with encodeText, so decodeText recovers its JSON.
        JSONObject params = new JSONObject(DeviceUtils.decodeText(parts.get("params")));
        assertEquals("861234567890123", params.getString("imei"));
        assertEquals(1, params.getInt("type"));
        assertEquals(1, params.getInt("dataType"));
        assertEquals("com.hydx.water", params.getString("pkg"));
        assertFalse(parts.get("userCode").isEmpty());
        // {"ret":0} means accepted, after which the activation flag is set from the response
        // callback.
        waitFor(() -> ReportPrefs.isActivatedReported(context));
        assertTrue(ReportPrefs.isActivatedReported(context));

        DeviceUtils.reportBehavior(context, "激活");
        // With the flag set, a second activation sends nothing, so no request arrives within 500
        // ms.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void vivoPaymentGoesToType88WithOaid() throws Exception {
        // Changing the UMENG_CHANNEL metadata switches the channel to vivo, whose reports go to
        // type 88.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "vivo");
        // The stored OAID becomes the event's userId with userIdType OAID, and 付费 maps to cvType
        // PAY.
        context.getSharedPreferences("report_prefs", Context.MODE_PRIVATE).edit().putString("oaid", "oaid-42").commit();
        server.enqueue(new MockResponse().setBody("{\"code\":0}"));

        DeviceUtils.reportBehavior(context, "付费");
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/AppSettings.ashx?type=88", request.getPath());
        JSONObject event = new JSONObject(DeviceUtils.decodeText(formParts(request).get("params")))
                .getJSONArray("dataList").getJSONObject(0);
        assertEquals("PAY", event.getString("cvType"));
        assertEquals("OAID", event.getString("userIdType"));
        assertEquals("oaid-42", event.getString("userId"));
        waitFor(() -> ReportPrefs.isPayReported(context));
        assertTrue(ReportPrefs.isPayReported(context));
    }

    @Test
    public void failedOrRejectedEventIsSentAgain() throws Exception {
        setImei("861234567890123");
        // A server started and then shut down leaves an address that refuses connections, so the
        // post ends in onFailure.
        MockWebServer closed = new MockWebServer();
        closed.start();
        System.setProperty("settings.url", closed.url("/").toString());
        closed.shutdown();
        DeviceUtils.reportBehavior(context, "激活");
        // A flag that stays unset can't be polled for, so a fixed wait gives the callback time to
        // run.
        Thread.sleep(500);
        assertFalse(ReportPrefs.isActivatedReported(context));

        System.setProperty("settings.url", server.url("/").toString());
        // A non-zero ret counts as rejected: the flag stays false and the next report is sent
        // again.
        server.enqueue(new MockResponse().setBody("{\"ret\":1}"));
        DeviceUtils.reportBehavior(context, "激活");
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertFalse(ReportPrefs.isActivatedReported(context));

        server.enqueue(new MockResponse().setBody("{\"ret\":1}"));
        DeviceUtils.reportBehavior(context, "激活");
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
    }

    @Test
    public void otherChannelOrNoIdSendsNothing() throws Exception {
        // Before this test sets any IMEI, nothing is sent even on the oppo channel.
        DeviceUtils.reportBehavior(context, "激活");
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));

        setImei("861234567890123");
        // A channel other than oppo or vivo sends nothing, even with an IMEI.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "huawei");
        DeviceUtils.reportBehavior(context, "激活");
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
    }
}

package app.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.hydx.water.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates the app from the manifest and stands in for the device; this
 * calls DeviceUtils and prints what comes back, then sends the 激活 report to the settings server
 * (-Dsettings.url points it at the stand-in in stubs/). Run with: mvn test -Dtest=DeviceUtilsExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsExample {

    @Test
    public void run() throws InterruptedException {
        Context context = MyApplication.getContext();
        System.out.println("versionName: " + DeviceUtils.getVersionName(context));
        System.out.println("versionCode: " + DeviceUtils.getVersionCode());
        System.out.println("channel: " + DeviceUtils.getChannel(context));
        System.out.println("userAgent: " + DeviceUtils.getUserAgent(context));
        System.out.println("userCode: " + DeviceUtils.getUserCode(context));
        System.out.println("deviceUniqueId: " + DeviceUtils.getDeviceUniqueId(context));
        System.out.println("networkType: " + DeviceUtils.getNetworkType(context));
        // Non-ASCII text shows in the printout that the encoding round trip keeps it whole.
        String encoded = DeviceUtils.encodeText("{\"name\":\"净水器\",\"count\":2}");
        System.out.println("encodeText: " + encoded);
        System.out.println("decodeText: " + DeviceUtils.decodeText(encoded));

        // Without an IMEI, reportBehavior sends nothing, as ReportBehaviorTest shows.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        DeviceUtils.reportBehavior(context, "激活");
        // The report completes asynchronously. This polls the flag up to 50 times at 100 ms, about
        // 5 seconds, then prints whatever it holds.
        for (int i = 0; i < 50 && !ReportPrefs.isActivatedReported(context); i++) {
            Thread.sleep(100);
        }
        System.out.println("activated reported: " + ReportPrefs.isActivatedReported(context));
    }
}

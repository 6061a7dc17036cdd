/*
 * Checks DeviceUtils under Robolectric: each test shapes the device through shadows of system
 * services, system settings, sticky broadcasts and the report preferences, then asserts what
 * DeviceUtils reads back. DeviceUtils keeps the user code and Android id in static fields, so
 * those are cleared before each test, and again inside a test whenever it changes an input and
 * reads the value a second time. Version, channel and package values come from the app's manifest
 * as Robolectric loads it.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import com.hydx.water.MyApplication;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private final Context context = MyApplication.getContext();
    /**
     * The shadow lets tests set the IMEI, subscriber id and SIM serial that DeviceUtils reads from
     * the telephony service.
     */
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

    @Before
    public void clearCachedIds() {
        // Without clearing, a value computed in an earlier test or call would be returned instead
        // of one derived from this test's setup.
        DeviceUtils.userCode = null;
        DeviceUtils.androidIdCache = null;
    }

    @Test
    public void appInfoComesFromTheManifest() {
        assertEquals("1.0.0", DeviceUtils.getVersionName(context));
        assertEquals(1, DeviceUtils.getVersionCode());
        // Default channel; the report tests change it through the UMENG_CHANNEL metadata entry.
        assertEquals("oppo", DeviceUtils.getChannel(context));
        // The expected suffix is the package name followed directly by the digit 1, with no
        // separator.
        assertTrue(DeviceUtils.getUserAgent(context).endsWith(" com.hydx.water1"));
    }

    @Test
    public void encodedTextComesBackWhole() {
        String json = "{\"name\":\"净水器\",\"count\":2}";
        // The round trip must keep non-ASCII characters intact.
        assertEquals(json, DeviceUtils.decodeText(DeviceUtils.encodeText(json)));
        // Both empty and null input give an empty string rather than an exception.
        assertEquals("", DeviceUtils.encodeText(""));
        assertEquals("", DeviceUtils.encodeText(null));
        assertEquals("", DeviceUtils.decodeText(null));
        // Its outer layer holds "not base64 at all!", which the inner layer can't decode.
        assertEquals("", DeviceUtils.decodeText("bm90IGdh22UcNCBhJhBCbGwh"));
    }

    @Test
    public void userCodeHashesPackageWithFirstNonEmptyId() {
        // Preference order under test: with OAID, IMEI and Android id all present, the OAID is
        // used; removing it falls back to the IMEI; clearing the IMEI falls back to the Android
        // id. Each case expects a different digest.
        Settings.System.putString(context.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        telephony.setDeviceId("861234567890123");
        // commit finishes before returning, so the next call sees the OAID.
        context.getSharedPreferences("report_prefs", Context.MODE_PRIVATE).edit().putString("oaid", "oaid-42").commit();
        assertEquals("894ddc2a6fb9aa4c2f662750b2019b85", DeviceUtils.getUserCode(context));

        context.getSharedPreferences("report_prefs", Context.MODE_PRIVATE).edit().remove("oaid").commit();
        // Reset the cached code, otherwise the first digest would come back unchanged.
        DeviceUtils.userCode = null;
        assertEquals("763ec42bea1830715c03e7e61ba28e9f", DeviceUtils.getUserCode(context));

        telephony.setDeviceId(null);
        DeviceUtils.userCode = null;
        assertEquals("f4e92438e5faf94e40a5290d0306c770", DeviceUtils.getUserCode(context));
    }

    @Test
    public void deviceUniqueIdIsKept() {
        // With no IMEI set, a random UUID is produced; the second call must return the same one.
        String uuid = DeviceUtils.getDeviceUniqueId(context);
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(uuid, DeviceUtils.getDeviceUniqueId(context));

        // Emptying the saved id forces a new choice, and now the IMEI is available, so it is taken
        // instead of a UUID.
        ReportPrefs.saveDeviceId("");
        telephony.setDeviceId("861234567890123");
        assertEquals("861234567890123", DeviceUtils.getDeviceUniqueId(context));
        telephony.setDeviceId("869999999999999");
        // The kept id wins over a changed IMEI.
        assertEquals("861234567890123", DeviceUtils.getDeviceUniqueId(context));
    }

    @Test
    public void deviceIdsComeFromTheDevice() throws SocketException {
        // Nothing is set yet, so each id reads as empty; IMSI and SIM serial may also be null.
        assertEquals("", DeviceUtils.getImei(context));
        assertTrue(TextUtils.isEmpty(DeviceUtils.getImsi(context)));
        assertTrue(TextUtils.isEmpty(DeviceUtils.getSimSerial()));
        assertEquals("", DeviceUtils.getAndroidId(context));
        assertEquals("", DeviceUtils.getSimCarrierCode(context));
        // Robolectric's device has no wlan0 of its own; the host's interfaces show through.
        if (NetworkInterface.getByName("wlan0") == null) {
            assertEquals("", DeviceUtils.getMacAddress2());
        }

        telephony.setDeviceId("861234567890123");
        telephony.setSubscriberId("460001234567890");
        telephony.setSimSerialNumber("89860012345678901234");
        Settings.System.putString(context.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        // The earlier call cached an empty Android id; without clearing it, the new setting would
        // not be read.
        DeviceUtils.androidIdCache = null;
        assertEquals("861234567890123", DeviceUtils.getImei(context));
        assertEquals("460001234567890", DeviceUtils.getImsi(context));
        assertEquals("89860012345678901234", DeviceUtils.getSimSerial());
        assertEquals("a1b2c3d4e5f60718", DeviceUtils.getAndroidId(context));
        // The carrier code follows the SIM serial: the test expects "34" for a serial starting
        // 898600 and "567" for one starting 898603.
        assertEquals("34", DeviceUtils.getSimCarrierCode(context));
        telephony.setSimSerialNumber("89860312345678901234");
        assertEquals("567", DeviceUtils.getSimCarrierCode(context));
    }

    @Test
    public void deviceStateComesFromBatteryAdbLocationAndProxy() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Battery state is read from the sticky ACTION_BATTERY_CHANGED broadcast; plugged into USB
        // counts as charging.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertTrue(DeviceUtils.isCharging(context));
        // Reusing the intent replaces the plugged extra with 0, meaning no power source.
        context.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertFalse(DeviceUtils.isBatteryPlugged(context));

        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertTrue(DeviceUtils.isAdbEnabled(context));

        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either provider is enabled: both off gives false, the network
        // provider alone gives true.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(DeviceUtils.isLocationEnabled(context));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(DeviceUtils.isLocationEnabled(context));

        // A proxy counts only when both host and port properties are set; the finally block clears
        // them so later tests see none.
        System.setProperty("http.proxyHost", "127.0.0.1");
        try {
            assertFalse(DeviceUtils.isProxyEnabled(context));
            System.setProperty("http.proxyPort", "8888");
            assertTrue(DeviceUtils.isProxyEnabled(context));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void accessibilityNeedsAnEnabledSpokenFeedbackService() {
        // Three conditions are needed: a service resolving for the spoken-feedback intent, the
        // accessibility manager enabled, and that service's component listed in the
        // enabled-services setting.
        Intent intent = new Intent("android.accessibilityservice.AccessibilityService");
        intent.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
        ResolveInfo talk = new ResolveInfo();
        talk.serviceInfo = new ServiceInfo();
        talk.serviceInfo.packageName = "com.example.talk";
        talk.serviceInfo.name = "com.example.talk.TalkService";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, talk);
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        assertFalse(DeviceUtils.isAccessibilityEnabled(context));

        // The setting is a colon-separated list of components; the second entry matches the
        // resolved service's package and class.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.other/.Other:com.example.talk/com.example.talk.TalkService");
        assertTrue(DeviceUtils.isAccessibilityEnabled(context));

        // With the service listed but the manager disabled, the result goes back to false.
        shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(false);
        assertFalse(DeviceUtils.isAccessibilityEnabled(context));
    }

    @Test
    public void daysSinceCountsWholeDays() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -3);
        // Dates use yyyy-MM-dd; three days back gives 3.
        assertEquals(3, DeviceUtils.getDaysSince(format.format(day.getTime())));
        // Moving -3 then +4 lands on tomorrow, giving -1; unparseable text gives 0.
        day.add(Calendar.DAY_OF_MONTH, 4);
        assertEquals(-1, DeviceUtils.getDaysSince(format.format(day.getTime())));
        assertEquals(0, DeviceUtils.getDaysSince("not a date"));
    }

    @Test
    public void nthMatchIndexIsWhereThatMatchStarts() {
        // In "a1b22c3" the matches of \d+ are "1" at index 1, "22" at 3 and "3" at 6; n counts
        // from 1, so n=2 gives 3 and n=4, past the last match, gives -1.
        assertEquals(3, DeviceUtils.getNthMatchIndex("a1b22c3", "\\d+", 2));
        assertEquals(-1, DeviceUtils.getNthMatchIndex("a1b22c3", "\\d+", 4));
    }

    @Test
    public void wechatShareNeedsWechatInstalledExceptForType3() {
        // Type 3 is accepted without WeChat; other types need the package named by WECHAT_PACKAGE
        // installed.
        assertFalse(DeviceUtils.isWechatShare(1, context));
        assertTrue(DeviceUtils.isWechatShare(3, context));

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = DeviceUtils.WECHAT_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(wechat);
        assertTrue(DeviceUtils.isWechatShare(1, context));
        assertTrue(DeviceUtils.isWechatShare(3, context));
    }

    @Test
    public void operatorComesFromImsiElseFromIccid() {
        // With no subscriber id, the operator follows the SIM serial's prefix: 898600 gives CMCC,
        // 898601 CUCC and 898603 CTCC.
        telephony.setSimSerialNumber("89860012345678901234");
        assertEquals("CMCC", DeviceUtils.getOperatorName(context));
        telephony.setSimSerialNumber("89860112345678901234");
        assertEquals("CUCC", DeviceUtils.getOperatorName(context));
        telephony.setSimSerialNumber("89860312345678901234");
        assertEquals("CTCC", DeviceUtils.getOperatorName(context));

        // Once an IMSI is present it decides, so "46001..." gives CUCC although the serial would
        // give CTCC.
        telephony.setSubscriberId("460012345678901");
        assertEquals("CUCC", DeviceUtils.getOperatorName(context));
    }

    @Test
    public void networkTypeFollowsWifiThenMobile() {
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Mobile LTE is connected and active while Wi-Fi is disconnected, so the result is the 4G
        // constant.
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        connectivity.setActiveNetworkInfo(lte);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(DeviceUtils.NETWORK_4G, DeviceUtils.getNetworkType(context));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // With Wi-Fi connected and active while the LTE entry remains, Wi-Fi wins.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        assertEquals(DeviceUtils.NETWORK_WIFI, DeviceUtils.getNetworkType(context));

        // No active network gives NETWORK_NONE even though the per-type entries remain.
        connectivity.setActiveNetworkInfo(null);
        assertEquals(DeviceUtils.NETWORK_NONE, DeviceUtils.getNetworkType(context));
    }
}

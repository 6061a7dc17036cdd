package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.hydx.water.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    private final Context context = MyApplication.getContext();
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

    @Test
    public void appStartsFromTheManifest() {
        assertEquals("1.0.0", DeviceUtils.getVersionName(context));
        assertEquals("oppo", DeviceUtils.getChannel(context));
    }

    @Test
    public void wechatShareNeedsWechatInstalledExceptForType3() {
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
        telephony.setSimSerialNumber("89860012345678901234");
        assertEquals("CMCC", DeviceUtils.getOperatorName(context));
        telephony.setSimSerialNumber("89860112345678901234");
        assertEquals("CUCC", DeviceUtils.getOperatorName(context));
        telephony.setSimSerialNumber("89860312345678901234");
        assertEquals("CTCC", DeviceUtils.getOperatorName(context));

        telephony.setSubscriberId("460012345678901");
        assertEquals("CUCC", DeviceUtils.getOperatorName(context));
    }

    @Test
    public void networkTypeFollowsWifiThenMobile() {
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, lte);
        connectivity.setActiveNetworkInfo(lte);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(DeviceUtils.NETWORK_4G, DeviceUtils.getNetworkType(context));

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        assertEquals(DeviceUtils.NETWORK_WIFI, DeviceUtils.getNetworkType(context));

        connectivity.setActiveNetworkInfo(null);
        assertEquals(DeviceUtils.NETWORK_NONE, DeviceUtils.getNetworkType(context));
    }
}

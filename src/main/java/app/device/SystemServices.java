/*
 * Fetches the Wi-Fi and telephony managers from the application's stored context, so callers pass
 * no Context but need the application already created.
 */
package app.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.hydx.water.MyApplication;

/**
 * The app's system services.
 */
public class SystemServices {

    public static WifiManager getWifiManager() {
        return (WifiManager) MyApplication.getContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static TelephonyManager getTelephony() {
        return (TelephonyManager) MyApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }
}

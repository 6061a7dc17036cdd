/*
 * Keeps reporting state in one private preferences file: identifiers read by the report code and
 * one boolean flag per conversion event. Missing ids read as an empty string and missing flags as
 * false. Methods without a Context parameter use the application's stored context, so they only
 * work once the application has been created. Writes go through apply, which updates the in-memory
 * values at once and saves to disk in the background.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.hydx.water.MyApplication;

/**
 * What the reports keep in the app's SharedPreferences: the OAID, the user code, the device id,
 * and a flag for each conversion event the server has accepted.
 */
public class ReportPrefs {

    /**
     * Tests open this file and its "oaid" key by literal name, so renaming either breaks them.
     */
    private static final String PREFS_NAME = "report_prefs";
    private static final String KEY_OAID = "oaid";
    private static final String KEY_USER_CODE = "user_code";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_INSTALL = "install_reported";
    private static final String KEY_ACTIVATED = "activated_reported";
    private static final String KEY_REGISTER = "register_reported";
    private static final String KEY_RETENTION = "retention_reported";
    private static final String KEY_PAY = "pay_reported";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getOaid() {
        // Nothing in this class writes the OAID; an empty result means none has been stored.
        return prefs(MyApplication.getContext()).getString(KEY_OAID, "");
    }

    /**
     * The stored user code; the first call stores DeviceUtils.getUserCode.
     */
    public static String getStoredUserCode(Context context) {
        String userCode = prefs(context).getString(KEY_USER_CODE, "");
        // An empty stored code counts as missing, so it is computed again; once a non-empty code
        // is stored, later changes to device ids don't alter what is returned.
        if (TextUtils.isEmpty(userCode)) {
            userCode = DeviceUtils.getUserCode(context);
            prefs(context).edit().putString(KEY_USER_CODE, userCode).apply();
        }
        return userCode;
    }

    public static String getStoredDeviceId() {
        return prefs(MyApplication.getContext()).getString(KEY_DEVICE_ID, "");
    }

    public static void saveDeviceId(String deviceId) {
        prefs(MyApplication.getContext()).edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * Shared by all five event flags; each event differs only in its key.
     */
    private static boolean isReported(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /**
     * reported may be false, which clears a flag so that event can be sent again.
     */
    private static void setReported(Context context, String key, boolean reported) {
        prefs(context).edit().putBoolean(key, reported).apply();
    }

    public static boolean isInstallReported(Context context) {
        return isReported(context, KEY_INSTALL);
    }

    public static void setInstallReported(Context context, boolean reported) {
        setReported(context, KEY_INSTALL, reported);
    }

    public static boolean isActivatedReported(Context context) {
        return isReported(context, KEY_ACTIVATED);
    }

    public static void setActivatedReported(Context context, boolean reported) {
        setReported(context, KEY_ACTIVATED, reported);
    }

    public static boolean isRegisterReported(Context context) {
        return isReported(context, KEY_REGISTER);
    }

    public static void setRegisterReported(Context context, boolean reported) {
        setReported(context, KEY_REGISTER, reported);
    }

    public static boolean isRetentionReported(Context context) {
        return isReported(context, KEY_RETENTION);
    }

    public static void setRetentionReported(Context context, boolean reported) {
        setReported(context, KEY_RETENTION, reported);
    }

    public static boolean isPayReported(Context context) {
        return isReported(context, KEY_PAY);
    }

    public static void setPayReported(Context context, boolean reported) {
        setReported(context, KEY_PAY, reported);
    }
}

/*
 * Collects device identifiers and system state for an Android app, and reports conversion events
 * to a settings server for two app-store channels. Identifiers (OAID from ReportPrefs, IMEI,
 * Android ID, MAC) feed getUserCode and the two report methods. reportBehavior reads the channel
 * from manifest meta-data, skips events already flagged in ReportPrefs, and dispatches to
 * reportOppoBehavior or reportVivoBehavior. Their callbacks set those flags only when the server
 * answers with code 0. Payloads pass through encodeText, which is Base64Util encoding plus fixed
 * character swaps that decodeText undoes. Several values are memoized in static fields for the
 * life of the process.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebSettings;

import app.callback.ResponseCallback;
import app.http.HttpPoster;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hydx.water.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {


    private static final String FEEDBACK_SPOKEN_CATEGORY = "android.accessibilityservice.category.FEEDBACK_SPOKEN";//语音反馈
    private static final String ACCESSIBILITY_SERVICE_CLASS = "android.accessibilityservice.AccessibilityService";


    /**
     * Memo for getUserAgent, built on the first call and kept for the life of the process.
     */
    private static String userAgent;
    /**
     * Tri-state memo for isAdbEnabled: -1 means not yet read or the read threw, 0 means disabled
     * and 1 means enabled.
     */
    private static int adbEnabledCache = -1;

    /**
     * Result codes of getNetworkType: wifi is checked first, then mobile by generation, then
     * ethernet, and NETWORK_NONE is returned when nothing is available.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;
    public static final int NETWORK_5G = 5;
    public static final int NETWORK_OTHER_MOBILE = 7;
    public static final int NETWORK_ETHERNET = 8;
    public static final int NETWORK_DISCONNECTED = 9;
    /**
     * Memo for getAndroidId: null means not yet read, and a failed read stores an empty string so
     * it is not retried.
     */
    public static String androidIdCache;
    public static final boolean FLAG_ENABLED = true;

    public static final String WECHAT_PACKAGE = "com.tencent.mm";



    /**
     * 判断指定包名的应用是否安装
     */
    public static boolean isPackageInstalled(Context mContext, String packageName) {
        // getPackageInfo throws NameNotFoundException for an absent package, which is the only
        // not-installed signal used here; other exceptions propagate to the caller.
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 判断微信分享是否可
     */
    public static boolean isWechatShare(int shareType, Context mContext) {
        // shareType 3 counts as available without any package check; every other type needs the
        // package to be installed.
        return shareType == 3 || DeviceUtils.isPackageInstalled(mContext, DeviceUtils.WECHAT_PACKAGE);
    }


    /**
     * 判断是否开启代理服务器
     */
    public static boolean isProxyEnabled(Context context) {
        String proxyHost;
        int proxyPort;
        // From ICE_CREAM_SANDWICH on, the system properties are read; a missing port property
        // becomes -1, while a non-numeric one makes parseInt throw NumberFormatException to the
        // caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            proxyHost = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            proxyPort = Integer.parseInt(port != null ? port : "-1");
        } else {
            proxyHost = Proxy.getHost(context);
            proxyPort = Proxy.getPort(context);
        }
        // A non-empty host and a port other than -1 are both required, so a host set with no port
        // property yields false.
        return !TextUtils.isEmpty(proxyHost) && proxyPort != -1;
    }


    /**
     * OPPO平台行为上报
     *
     * @param context
     * @param dataType 数据类型(1-激活，2-注册，4-次留，7-付费，1001-安装)
     */
    public static void reportOppoBehavior(final Context context, final int dataType) {
        try {
            // OAID is read from ReportPrefs, so it stays empty until something stores it there.
            String oaid = ReportPrefs.getOaid();
            String imei = getImei(context);

            // With neither identifier present nothing is sent and no reported flag is set, so a
            // later call retries.
            if (TextUtils.isEmpty(oaid) && TextUtils.isEmpty(imei)) {
                return;
            }
            String userCode = ReportPrefs.getStoredUserCode(context);
            Log.e("test", "oaid:" + oaid + "_userCode:" + userCode);
            Log.e("test", "imei:" + imei);
            Map<String, Object> behaviorMap = new HashMap<>();
            long ts = System.currentTimeMillis();
            // IMEI is preferred over OAID here, the reverse of reportVivoBehavior; the type field
            // tells the server which of the two the id holds.
            if (!TextUtils.isEmpty(imei)) {
                behaviorMap.put("imei", imei);
                behaviorMap.put("type", 1);//1-imei,2-oaid
            } else {
                behaviorMap.put("ouId", oaid);
                behaviorMap.put("type", 2);//1-imei,2-oaid
            }
            behaviorMap.put("mac", getMacAddress2());//MAC地址(非必填)
            behaviorMap.put("clientIp", "");//手机请求的IP地址(非必填)
            behaviorMap.put("timestamp", ts);//毫秒 13位数字时间戳
            behaviorMap.put("pkg", context.getPackageName());//应用包名
            behaviorMap.put("dataType", dataType);//数据类型(1-激活，2-注册，4-次留，7-付费，1001-安装)
            behaviorMap.put("channel", 1);//来源渠道
            behaviorMap.put("appType", 1);//游戏/应用类型
            behaviorMap.put("ascribeType", 1);//排重归属方式
            behaviorMap.put("adId", 0);//广告平台账户标识

            Map<String, RequestBody> map = new HashMap<>();
            // The JSON text goes through encodeText before being sent as the params part, so the
            // receiver must apply the same swaps and decode to read it.
            String encodeParams =encodeText(new JSONObject(behaviorMap).toString());
            map.put("params", RequestBody.create(MediaType.parse("text/plain"), encodeParams));
            // userCode here is the value stored in ReportPrefs, not the one getUserCode computes.
            map.put("userCode", RequestBody.create(MediaType.parse("text/plain"), userCode));

            HttpPoster.post(context, "https://settings.example/AppSettings.ashx?type=85", map, new ResponseCallback() {
                @Override
                public void onSuccess(String info) {
                    Log.e("test", "oppo行为上报：" + dataType + "_" + info);
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        int ret = jsonObject.getInt("ret");
                        // Only ret 0 marks the event as reported, which makes reportBehavior skip
                        // it from then on; any other ret, a JSON error or onFailure leaves the
                        // flag unset, so the event is sent again on the next call.
                        if (ret == 0) {
                            switch (dataType) {
                                case 1:
                                    ReportPrefs.setActivatedReported(context, true);
                                    break;
                                case 2:
                                    ReportPrefs.setRegisterReported(context, true);
                                    break;
                                case 4:
                                    ReportPrefs.setRetentionReported(context, true);
                                    break;
                                case 7:
                                    ReportPrefs.setPayReported(context, true);
                                    break;
                                case 1001:
                                    ReportPrefs.setInstallReported(context, true);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {

                }
            });
        } catch (Exception e) {
            // An exception while building the request is only printed, and no flag changes.
            e.printStackTrace();
        }

    }

    /**
     * Sends a labelled event through the channel-specific reporter unless ReportPrefs already
     * records it as reported.
     */
    public static void reportBehavior(Context context, String type) {
        String channel = getChannel(context);
        // Only the two channel values handled below are reported; every other channel returns
        // here.
        if (!channel.equals("oppo") && !channel.equals("vivo")) {
            return;
        }
        Log.e("test", "事件上报：" + type);
        // Labels map to dataType codes: install 1001, activation 1, register 2, next-day retention
        // 4, payment 7. An unrecognized label matches no case and sends nothing.
        switch (type) {
            case "安装":
                if (!ReportPrefs.isInstallReported(context)) {
                    // The reported flag is checked here but set only in the reporter's success
                    // callback, so two calls made before the first reply both send.
                    if (channel.equals("oppo")) {
                        reportOppoBehavior(context, 1001);
                    } else {
                        reportVivoBehavior(context, 1001);
                    }
                }
                break;
            case "激活":
                if (!ReportPrefs.isActivatedReported(context)) {
                    if (channel.equals("oppo")) {
                        reportOppoBehavior(context, 1);
                    } else {
                        reportVivoBehavior(context, 1);
                    }
                }
                break;
            case "注册":
                if (!ReportPrefs.isRegisterReported(context)) {
                    if (channel.equals("oppo")) {
                        reportOppoBehavior(context, 2);
                    } else {
                        reportVivoBehavior(context, 2);
                    }
                }
                break;
            case "次留":
                if (!ReportPrefs.isRetentionReported(context)) {
                    if (channel.equals("oppo")) {
                        reportOppoBehavior(context, 4);
                    } else {
                        reportVivoBehavior(context, 4);
                    }
                }
                break;
            case "付费":
                if (!ReportPrefs.isPayReported(context)) {
                    if (channel.equals("oppo")) {
                        reportOppoBehavior(context, 7);
                    } else {
                        reportVivoBehavior(context, 7);
                    }
                }
                break;
        }
    }


    /**
     * @param context
     * @param dataType 数据类型(1-激活，2-注册，4-次留，7-付费，1001-安装)
     */
    public static void reportVivoBehavior(final Context context, final int dataType) {
        try {
            String oaid = ReportPrefs.getOaid();
            String imei = getImei(context);

            if (TextUtils.isEmpty(oaid) && TextUtils.isEmpty(imei)) {
                return;
            }
            String cvType;
            // dataType maps to the conversion name; any code other than 1, 2, 4 and 7, including
            // 1001, becomes INSTALL.
            if (dataType == 1) {
                cvType = "ACTIVATION";
            } else if (dataType == 2) {
                cvType = "REGISTER";
            } else if (dataType == 7) {
                cvType = "PAY";
            } else if (dataType == 4) {
                cvType = "RETENTION_2";
            } else {
                cvType = "INSTALL";
            }

            long timestamp = System.currentTimeMillis();
            JsonObject behaviorMap = new JsonObject();
            // OAID wins over IMEI here, the opposite order from reportOppoBehavior.
            if (!TextUtils.isEmpty(oaid)) {
                behaviorMap.addProperty("userIdType", "OAID");
                behaviorMap.addProperty("userId", oaid);
            } else {
                behaviorMap.addProperty("userIdType", "IMEI");
                behaviorMap.addProperty("userId", imei);
            }
            behaviorMap.addProperty("cvType", cvType);//转化数据类型
            behaviorMap.addProperty("cvTime", timestamp);//转化时间戳(13位时间戳)

            JsonArray jsonArray = new JsonArray();
            jsonArray.add(behaviorMap);

            JsonObject jsonObject = new JsonObject();
            jsonObject.add("dataList", jsonArray);
            jsonObject.addProperty("srcType", "APP");
            jsonObject.addProperty("pkgName", context.getPackageName());
            jsonObject.addProperty("srcId", "YOUR_SRC_ID");

            Map<String, RequestBody> map = new HashMap<>();
            String content = jsonObject.toString();
            Log.e("vivoReport", "vivoDataReport: " + content);
            Log.e("vivoReport", "vivoDataReport1: " + context.getPackageName());
            String encodeParams =  encodeText(content);
            map.put("params", RequestBody.create(MediaType.parse("text/plain"), encodeParams));
            // Besides the encoded params, this reporter also sends dataType and pkgName as
            // separate plain parts.
            map.put("userCode", RequestBody.create(MediaType.parse("text/plain"), ReportPrefs.getStoredUserCode(context)));
            map.put("dataType", RequestBody.create(MediaType.parse("text/plain"), dataType + ""));
            map.put("pkgName", RequestBody.create(MediaType.parse("text/plain"), context.getPackageName()));
            HttpPoster.post(context, "https://settings.example/AppSettings.ashx?type=88", map, new ResponseCallback() {
                @Override
                public void onSuccess(String info) {
                    Log.e("test", "vivo行为上报：" + dataType + "_" + info);
                    try {
                        JSONObject jsonObject = new JSONObject(info);
                        // Success is read from "code" here rather than "ret"; only 0 sets the
                        // matching reported flag, and other outcomes leave the event to be resent.
                        int ret = jsonObject.getInt("code");
                        if (ret == 0) {
                            switch (dataType) {
                                case 1:
                                    ReportPrefs.setActivatedReported(context, true);
                                    break;
                                case 2:
                                    ReportPrefs.setRegisterReported(context, true);
                                    break;
                                case 4:
                                    ReportPrefs.setRetentionReported(context, true);
                                    break;
                                case 7:
                                    ReportPrefs.setPayReported(context, true);
                                    break;
                                case 1001:
                                    ReportPrefs.setInstallReported(context, true);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Undoes encodeText by peeling the outer layer first: the pairs (9,12,7,17,18,20) are swapped
     * back and the result decoded, then the same is done with (1,8,3,5,4,13). Null or empty input
     * gives "".
     */
    public static String decodeText(String mainBody) {
        if (mainBody == null || mainBody.length() == 0) {
            return "";
        }
        // The input must be at least 20 characters long, since the largest 1-based swap index is
        // 20.
        String text = unscramble(mainBody, 9, 12, 7, 17, 18, 20);
        text = unscramble(text, 1, 8, 3, 5, 4, 13);
        return text;
    }

    public static String encodeText(String mainBody) {
        if (mainBody == null || mainBody.length() == 0) {
            return "";
        }
        // Each layer encodes with Base64Util and then swaps three character pairs. The pairs
        // within a layer are disjoint, so applying the same swaps again restores the text;
        // decodeText relies on that.
        String text = scramble(mainBody, 1, 8, 3, 5, 4, 13);
        text = scramble(text, 9, 12, 7, 17, 18, 20);
        return text;
    }

    /**
     * Cached userCode, built from oaid, imei, androidId or mac.
     */
    public static String userCode;

    public static String getUserCode(Context mContext) {
        // The result is computed once and cached in the static field; an empty result is
        // recomputed on the next call.
        if (TextUtils.isEmpty(userCode)) {
            String oaid = ReportPrefs.getOaid();
            String imei = DeviceUtils.getImei(mContext);
            String androidId = DeviceUtils.getAndroidId(mContext);
            String mac = DeviceUtils.getMacAddress2();
            userCode = buildUserCode(mContext, oaid, imei, androidId, mac);
            Log.e("test", "oaid: " + oaid);
            Log.e("test", "imei: " + imei);
            Log.e("test", "androidId: " + androidId);
            Log.e("test", "mac: " + mac);
            Log.e("test", "userCode: " + userCode);
        }
        return userCode;
    }

    public static String getVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns this fixed message instead of null when package info cannot be read.
            return "无法获取到版本号";
        }
    }

    /**
     * Requires index1 < index2, both inside text; for example, swapChars("abcdef", 1, 4) gives "a"
     * + 'e' + "cd" + 'b' + "f" = "aecdbf".
     */
    private static String swapChars(String text, int index1, int index2) {
        char char1 = text.charAt(index1);
        char char2 = text.charAt(index2);
        return text.substring(0, index1) + char2 + text.substring(index1 + 1, index2) + char1 + text.substring(index2 + 1);
    }

    private static String buildUserCode(Context mContext, String oaid, String imei, String androidId, String mac) {
        String data;
        // The first non-empty value of oaid, imei, androidId and mac wins; if all are empty, only
        // the package name is hashed.
        if (!TextUtils.isEmpty(oaid)) {
            data = oaid;
        } else if (!TextUtils.isEmpty(imei)) {
            data = imei;
        } else if (!TextUtils.isEmpty(androidId)) {
            data = androidId;
        } else if (!TextUtils.isEmpty(mac)) {
            data = mac;
        } else {
            data = "";
        }
        // The package name is prefixed, so the hashed input differs between packages for the same
        // device identifier.
        return HashUtil.hash(mContext.getPackageName() + data);
    }


    /**
     * Counts whole days from effectiveDate, in yyyy-MM-dd form, to today.
     */
    public static int getDaysSince(String effectiveDate) {
        int diffDay = 0;
        try {
            Calendar fromCalendar = Calendar.getInstance();
            // Today is formatted and parsed back so both sides sit at local midnight; a date three
            // days back gives 3, and tomorrow gives -1.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            fromCalendar.setTime(formatter.parse(today));
            long from = fromCalendar.getTimeInMillis();
            fromCalendar.setTime(formatter.parse(effectiveDate));
            long to = fromCalendar.getTimeInMillis();
            long oneDay = 1000L * 60 * 60 * 24;
            diffDay = Integer.parseInt(String.valueOf((from - to) / oneDay));
        } catch (ParseException e) {
            // An unparseable effectiveDate is caught and yields 0, the same result as today's
            // date.
            e.printStackTrace();
        }
        return diffDay;
    }

    private static String unscramble(String mainBody, int... indexes) {
        try {
            for (int i = 0; i < indexes.length; i++) {
                // Indexes are read in pairs: the i++ inside the call takes the first of a pair and
                // the loop's i++ moves past the second. So (9,12,7,17,18,20) swaps 0-based
                // positions 8↔11, 6↔16 and 17↔19. An odd count throws
                // ArrayIndexOutOfBoundsException.
                mainBody = swapChars(mainBody, indexes[i++] - 1, indexes[i] - 1);
            }

            // Only IOException from decoding is caught and turned into ""; an index exception from
            // a too-short string reaches the caller. The bytes are turned back into text with the
            // platform default charset, matching getBytes in scramble.
            byte[] baseDecoded = Base64Util.decode(mainBody);
            return new String(baseDecoded);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    private static String scramble(String mainBody, int... indexes) {
        try {
            // Encodes first and swaps on the encoded text, the reverse of unscramble's order. Any
            // exception, including one from swapping on too-short text, gives "".
            String text = Base64Util.encode(mainBody.getBytes(), 0, mainBody.getBytes().length);
            for (int i = 0; i < indexes.length; i++) {
                text = swapChars(text, indexes[i++] - 1, indexes[i] - 1);
            }
            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        if (androidIdCache == null) {
            try {
                // Exceptions are ignored, and a null or empty value is stored as "", so the lookup
                // runs at most once per process.
                androidIdCache = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            if (TextUtils.isEmpty(androidIdCache)) {
                androidIdCache = "";
            }
        }
        return androidIdCache;
    }


    public static boolean isCharging(Context context) {
        // With a null receiver, registerReceiver registers nothing and just returns the current
        // sticky battery intent.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // EXTRA_PLUGGED is 0 on battery power; a missing extra gives the default -1, which also
        // counts as charging.
        return plugged != 0;
    }

    public static boolean isBatteryPlugged(Context context) {
        // Same result as isCharging.
        return isCharging(context);
    }


    public static boolean isAdbEnabled(Context context) {
        if (adbEnabledCache == -1) {
            try {
                // If this throws, the cache stays -1, so this call returns false and the next call
                // reads again.
                adbEnabledCache = (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) > 0) ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return adbEnabledCache == 1;
    }


    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as location on.
        boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGPS || isNetwork;
    }

    public static boolean isRooted() {
        // Only these two su locations are checked; a path counts only if the file exists and its
        // listing shows it executable.
        String[] paths = {"/system/bin/su", "/system/xbin/su"};
        try {
            for (String path : paths) {
                File file = new File(path);
                if (file.exists() && isSuExecutable(path)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isSuExecutable(String path) {
        Process process = null;
        try {
            // Only the first line of ls -l is read. Its fourth character is the owner execute
            // slot, so "-rwsr-xr-x" gives 's' and counts, while "-rw-r--r--" gives '-' and does
            // not.
            process = Runtime.getRuntime().exec("ls -l " + path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            if (line != null && line.length() >= 4) {
                char flag = line.charAt(3);
                return flag == 's' || flag == 'x';
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // The child process is destroyed on every path, including after an IOException.
                process.destroy();
            }
        }
        return false;
    }


    @SuppressLint("MissingPermission")
    public static String getSimCarrierCode(Context context) {
        String carrierCode = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simSerial = telephonyManager.getSimSerialNumber();
            if (!TextUtils.isEmpty(simSerial)) {
                if (simSerial.startsWith("898600")) {
                    if (simSerial.length() > 10) {
                        carrierCode = simSerial.substring(8, 10);
                    }
                } else if (simSerial.startsWith("898603")) {
                    if (simSerial.length() > 13) {
                        carrierCode = simSerial.substring(10, 13);
                    }
                }
            }
        } catch (Throwable e) {
        }

        return carrierCode;
    }

    /**
     * 返回正则 regex 在 text 中第 occurrence 次匹配的起始位置
     */
    public static int getNthMatchIndex(String text, String regex, int occurrence) {
        // Advances the matcher until the occurrence-th match (1-based) and returns where that
        // match starts, or -1 when the text has fewer matches.
        Matcher matcher = Pattern.compile(regex).matcher(text);
        // count is 1-based: each successful find increments it, and the loop stops once it equals
        // occurrence.
        int count = 0;
        boolean found;
        // For "a1b2c3" with regex \d and occurrence 2, the first find makes count 1 and continues,
        // and the second makes count 2 and stops, so the result is 3. For occurrence 0 or less,
        // count never equals it, so every match is consumed and -1 is returned.
        while ((found = matcher.find()) && ++count != occurrence) {
        }
        return found ? matcher.start() : -1;
    }


    public static String getDeviceUniqueId(Context context) {
        // A previously saved id always wins, so the value stays stable across launches, even when
        // it was a random UUID.
        String uniqueId = ReportPrefs.getStoredDeviceId();
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }
        try {
            // Fallback order: device id, MAC, Android ID (read through Settings.Secure here,
            // unlike getAndroidId), then a random UUID. Each step has its own try, so a failure
            // only moves on to the next step.
            uniqueId = SystemServices.getTelephony().getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = getMacAddress2();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (TextUtils.isEmpty(uniqueId)) {
                uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }
        // Whatever value was derived is saved, so the random UUID is generated only while nothing
        // is stored.
        ReportPrefs.saveDeviceId(uniqueId);
        return uniqueId;
    }

    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception ignored) {
        }
        // A null from getDeviceId is normalized so the result is never null; exceptions also leave
        // "".
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    @SuppressLint("MissingPermission")
    public static String getImsi(Context context) {
        String imsi = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any Throwable leaves ""; a null subscriber id is returned as null.
            imsi = telephonyManager.getSubscriberId();
        } catch (Throwable e) {
        }
        return imsi;
    }

    public static String getMacAddress2() {
        String macAddress;
        // Below M the address comes from WifiManager connection info; from M on, it is read from
        // the wlan0 interface.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            macAddress = getWifiMacAddress();
        } else {
            macAddress = getInterfaceMacAddress();
        }
        return macAddress;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private static String getWifiMacAddress() {
        try {
            WifiManager wifiManager = SystemServices.getWifiManager();
            // Returns "" when the connection info has no MAC address.
            return (!TextUtils.isEmpty(wifiManager.getConnectionInfo().getMacAddress())) ? wifiManager.getConnectionInfo().getMacAddress() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


    private static String getInterfaceMacAddress() {
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : networkInterfaces) {
                // Only the interface named wlan0, compared case-insensitively, is used; without
                // one the loop ends and "" is returned.
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    } else {
                        StringBuilder macBuilder = new StringBuilder();
                        for (byte b : macBytes) {
                            // Each byte becomes two uppercase hex digits and a colon, and the
                            // trailing colon is removed afterwards, so bytes 0x0A, 0xFF give
                            // "0A:FF".
                            macBuilder.append(String.format("%02X:", b));
                        }

                        if (macBuilder.length() > 0) {
                            macBuilder.deleteCharAt(macBuilder.length() - 1);
                        }
                        return macBuilder.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo nwi = connectivityManager.getActiveNetworkInfo();
        // The type checks run only when an active network exists and is available; otherwise
        // NETWORK_NONE is returned.
        if (nwi != null && nwi.isAvailable()) {
            NetworkInfo niWifi = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
            if (niWifi != null) {
                NetworkInfo.State wifiState = niWifi.getState();
                if (wifiState != null) {
                    // Wifi that is connected or connecting returns NETWORK_WIFI even when the
                    // active network is of another type.
                    if (wifiState == NetworkInfo.State.CONNECTED
                            || wifiState == NetworkInfo.State.CONNECTING) {
                        return NETWORK_WIFI;
                    }
                }
            }
            NetworkInfo niMobile = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);
            if (niMobile != null) {
                NetworkInfo.State mobileState = niMobile.getState();
                String subName = niMobile.getSubtypeName();
                if (mobileState != null && (
                        mobileState == NetworkInfo.State.CONNECTED
                                || mobileState == NetworkInfo.State.CONNECTING)) {
                    // The subtype is taken from the active network, not from niMobile.
                    int subtype = nwi.getSubtype();
                    switch (subtype) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return NETWORK_2G;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return NETWORK_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            return NETWORK_4G;
                        case TelephonyManager.NETWORK_TYPE_NR://5G
                            return NETWORK_5G;
                        default:
                            // Subtypes not listed fall back to the subtype name: these three names
                            // count as 3G and every other name gives NETWORK_OTHER_MOBILE.
                            if (subName.equalsIgnoreCase("TD-SCDMA")
                                    ||
                                    subName.equalsIgnoreCase("WCDMA")
                                    || subName.equalsIgnoreCase("CDMA2000")) {
                                return NETWORK_3G;
                            } else {
                                return NETWORK_OTHER_MOBILE;
                            }
                    }
                }
            }
            // Ethernet is checked only after wifi and mobile found nothing connected.
            NetworkInfo niEth = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_ETHERNET);
            if (niEth != null) {
                NetworkInfo.State ethState = niEth.getState();
                if (ethState != null && (ethState == NetworkInfo.State.CONNECTED
                        || ethState == NetworkInfo.State.CONNECTING)) {
                    return NETWORK_ETHERNET;
                }
            }
        }
        return NETWORK_NONE;
    }

    /**
     * 运营商
     */

    public static String getOperatorName(Context context) {
        String operatorName = "unknown";
        try {
            // IMSI prefixes are tried first, and the SIM serial only when the IMSI is empty; an
            // IMSI with an unlisted prefix stays "unknown" without the serial being tried.
            String imsi = DeviceUtils.getImsi(context);
            if (!TextUtils.isEmpty(imsi)) {
                if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46020") || imsi.startsWith("46007")) {
                    operatorName = "CMCC";

                } else if (imsi.startsWith("46001") || imsi.startsWith("46006")) {
                    operatorName = "CUCC";
                } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011")) {
                    operatorName = "CTCC";
                }
            } else {
                String simSerial = DeviceUtils.getSimSerial();
                if (!TextUtils.isEmpty(simSerial)) {
                    if (simSerial.startsWith("898600") || simSerial.startsWith("898602")) {
                        operatorName = "CMCC";
                    } else if (simSerial.startsWith("898601")) {
                        operatorName = "CUCC";
                    } else if (simSerial.startsWith("898603")) {
                        operatorName = "CTCC";
                    }
                }
            }
        } catch (Exception e) {
        }
        return operatorName;
    }

    public static String getUserAgent(Context mContext) {

        if (TextUtils.isEmpty(userAgent)) {
            // The result is the escaped default agent, a space, then the package name followed
            // directly by the version code with no separator, e.g. "... com.x.y42".
            userAgent = buildUserAgent(mContext) + " "
                    + mContext.getPackageName() + DeviceUtils.getVersionCode();
        }

        return userAgent;
    }

    public static int getVersionCode() {
        // Uses the application-wide context from MyApplication rather than a parameter;
        // versionCode stays 0 if the package is not found.
        String packname = MyApplication.getContext().getPackageName();
        int versionCode = 0;
        PackageManager manager = null;
        try {
            manager = MyApplication.getContext().getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(packname, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }

        return versionCode;
    }

    public static String getSimSerial() {
        String simSerial = "";
        try {
            simSerial = SystemServices.getTelephony().getSimSerialNumber();
        } catch (Exception e) {
        }
        return simSerial;
    }

    public static String getChannel(Context mContext) {
        String channel = "";
        try {
            ApplicationInfo appInfo = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Reads a string from manifest meta-data; a missing key makes Bundle.getString return
            // null, while any exception, such as an absent metaData bundle, leaves "".
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channel;
    }

    private static String buildUserAgent(Context mContext) {
        String userAgent;
        // WebSettings.getDefaultUserAgent is used from JELLY_BEAN_MR1 on, falling back to the
        // http.agent system property when it throws or on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(mContext);
            } catch (Exception e) {
                userAgent = System.getProperty("http.agent");
            }
        } else {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isServiceEnabled(Context context, String serviceName) {
        // The enabled accessibility services setting is split on ':' and each entry is compared
        // case-insensitively with serviceName; a null setting means none are enabled.
        TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
        String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (settingValue != null) {
            simpleStringSplitter.setString(settingValue);
            while (simpleStringSplitter.hasNext()) {
                if (simpleStringSplitter.next().equalsIgnoreCase(serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAccessibilityEnabled(Context context) throws RuntimeException {
        if (context == null)
            return false;
        // Both the global accessibility switch and an active spoken-feedback service are required.
        boolean isEnabled = ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
        boolean spokenFeedbackServiceActive = isSpokenFeedbackServiceActive(context);
        return isEnabled && spokenFeedbackServiceActive;
    }

    private static boolean isSpokenFeedbackServiceActive(Context context) {
        // Lists installed services that declare the spoken-feedback category; with none found, the
        // result is false.
        final Intent intent = new Intent(ACCESSIBILITY_SERVICE_CLASS);
        intent.addCategory(FEEDBACK_SPOKEN_CATEGORY);
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList =
                packageManager.queryIntentServices(intent, 0);
        boolean isSpokenFeedbackServiceActive = false;
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            // Detection depends on the API level: up to ICE_CREAM_SANDWICH_MR1 each package's
            // status provider is queried, from O on the enabled-services setting is read, and in
            // between running services are checked.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                final ContentResolver contentResolver = context.getContentResolver();
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    // A first column equal to 1 means active and returns at once; the cursor is
                    // closed in both the matching and the non-matching case.
                    Uri uri = Uri.parse("content://" + resolveInfo.serviceInfo.packageName + ".providers.StatusProvider");
                    Cursor cursor = contentResolver.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        isSpokenFeedbackServiceActive = cursor.getInt(0) == 1;
                        cursor.close();
                        if (isSpokenFeedbackServiceActive) {
                            return true;
                        }
                    } else if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (ResolveInfo info : resolveInfoList) {
                    // Entries are matched as "package/serviceClass", and |= makes any one enabled
                    // service enough for true.
                    isSpokenFeedbackServiceActive |= isServiceEnabled(context, info.serviceInfo.packageName + "/" + info.serviceInfo.name);
                }
            } else {
                final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<String> runningServicePackages = new ArrayList<>();
                // In this range a service counts as active when any running service belongs to its
                // package.
                for (ActivityManager.RunningServiceInfo runningService : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    runningServicePackages.add(runningService.service.getPackageName());
                }
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    if (runningServicePackages.contains(resolveInfo.serviceInfo.packageName)) {
                        isSpokenFeedbackServiceActive = true;
                    }
                }
            }
        }
        return isSpokenFeedbackServiceActive;
    }


}

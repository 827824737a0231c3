/*
 * Static helpers that read device, storage, display and package information through the
 * application context taken from AppContext at class load. Several lookups are cached in static
 * fields, each with its own "not yet loaded" marker: null or empty for strings, 0 for the cell ID,
 * a negative value for the version code. Failed lookups are logged through LOG and replaced by
 * fallbacks. Some fallbacks stay cached and others leave the marker in place, so the lookup is
 * retried on the next call. getChannelId and getSubChannelId parse the same meta-data value and
 * each one fills both fields.
 */
package com.prisanex.ccas.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.prisanex.ccas.AppContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

public class SystemUtils {

    public static final String TAG = SystemUtils.class.getSimpleName();

    /**
     * Captured once when the class loads; AppContext must supply a context before any method here
     * is called.
     */
    private static Context mContext = AppContext.getContext();

    private static String DEVICE_IMEI;
    private static String DEVICE_IMSI;
    private static int DEVICE_CELL_ID = 0;
    private static String APP_VERSION_NAME;
    private static int APP_VERSION_CODE = -1;
    private static String MAC;
    private static String CHANNEL_ID;
    private static String SUB_CHANNEL_ID;

    /**
     * 获取设备型号
     *
     * @return
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 获取系统SDK版本号
     *
     * @return
     */
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 获取设备IMEI
     *
     * @return
     */
    public static String getDeviceIMEI() {
        // On failure "" is stored, which still counts as unset, so every later call retries the
        // telephony lookup.
        if (DEVICE_IMEI == null || DEVICE_IMEI.isEmpty()) {
            try {
                DEVICE_IMEI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception ex) {
                LOG.error(TAG, "Get Device IMEI Failed", ex);
                DEVICE_IMEI = "";
            }
        }

        return DEVICE_IMEI;
    }

    /**
     * 获取设备IMSI
     *
     * @return
     */
    public static String getDeviceIMSI() {
        if (DEVICE_IMSI == null || DEVICE_IMSI.isEmpty()) {
            try {
                DEVICE_IMSI = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            } catch (Exception ex) {
                LOG.error(TAG, "Get Device IMSI Failed", ex);
                DEVICE_IMSI = "";
            }
        }

        return DEVICE_IMSI;
    }

    /**
     * 获取设备基站ID
     *
     * @return
     */
    public static int getDeviceCellId() {
        // Setting -1 before the lookup means that a denied permission or a failed lookup is cached
        // and not retried; a lookup that yields 0 is retried on the next call.
        if (DEVICE_CELL_ID == 0) {
            DEVICE_CELL_ID = -1;
            int finePermission = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            int coarsePermission = mContext.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");

            // Either location permission is enough; without both, -1 is returned.
            if (finePermission == PackageManager.PERMISSION_GRANTED || coarsePermission == PackageManager.PERMISSION_GRANTED) {
                try {
                    TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    CellLocation location = tm.getCellLocation();

                    if (location != null) {
                        // Only GSM and CDMA locations give an ID; any other CellLocation type
                        // leaves -1.
                        if (location instanceof GsmCellLocation) {
                            GsmCellLocation gsmLocation = (GsmCellLocation) location;
                            DEVICE_CELL_ID = gsmLocation.getCid();
                        } else if (location instanceof CdmaCellLocation) {
                            CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                            DEVICE_CELL_ID = cdmaLocation.getBaseStationId();
                        }
                    }
                } catch (Exception ex) {
                    LOG.error(TAG, "Get Device Cell ID Failed!", ex);
                }
            }
        }

        return DEVICE_CELL_ID;
    }

    /**
     * 获取当前apk版本名
     *
     * @return
     */
    public static String getAppVersionName() {
        // The "Unknown" fallback is non-empty, so it stays cached and the lookup is not repeated.
        if (APP_VERSION_NAME == null || APP_VERSION_NAME.isEmpty()) {
            try {
                APP_VERSION_NAME = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (NameNotFoundException ex) {
                LOG.error(TAG, "Get App VersionName Failed", ex);
                APP_VERSION_NAME = "Unknown";
            }
        }

        return APP_VERSION_NAME;
    }

    /**
     * 获取当前apk版本号
     *
     * @return
     */
    public static int getAppVersionCode() {
        // The -1 fallback keeps the marker, so a failed lookup is retried on each call.
        if (APP_VERSION_CODE < 0) {
            try {
                APP_VERSION_CODE = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            } catch (NameNotFoundException ex) {
                LOG.error(TAG, "Get App VersionCode Failed", ex);
                APP_VERSION_CODE = -1;
            }
        }

        return APP_VERSION_CODE;
    }

    /**
     * 获取指定meta-data字符串
     *
     * @param name
     * @param defValue
     * @return
     */
    public static String getMetaString(String name, String defValue) {
        // Returns defValue when the package has no meta-data bundle or lacks the key; non-string
        // values such as integers come back through toString.
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Object value = appInfo.metaData == null ? null : appInfo.metaData.get(name);
            return value == null ? defValue : value.toString();
        } catch (NameNotFoundException ex) {
            return defValue;
        }
    }

    /**
     * 获取设备唯一标记
     * 优先使用ANDROID_ID，其无效时使用IMEI，均无法获取时随机生成
     *
     * @return
     */
    public static String getDeviceId() {
        // Not cached, so each call derives the ID again, and the random fallback gives a different
        // value each time. nameUUIDFromBytes hashes the source into a UUID, and removing the
        // dashes leaves 32 hex characters.
        String deviceId;

        try {
            String settingsId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // A missing ANDROID_ID and the fixed value listed here are skipped, and the IMEI is used
            // instead.
            if (settingsId != null && !"9774d56d682e549c".equals(settingsId)) {
                deviceId = UUID.nameUUIDFromBytes(settingsId.getBytes("UTF-8")).toString().replaceAll("-", "");
            } else {
                String telephonyId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                if (telephonyId != null) {
                    deviceId = UUID.nameUUIDFromBytes(telephonyId.getBytes("UTF-8")).toString().replaceAll("-", "");
                } else {
                    deviceId = UUID.randomUUID().toString().replaceAll("-", "");
                }
            }
        } catch (UnsupportedEncodingException ex) {
            deviceId = UUID.randomUUID().toString().replaceAll("-", "");
        }

        return deviceId;
    }

    /**
     * 获取设备MID
     *
     * @return
     */
    public static String getDeviceMID() {
        return DeviceIDFactory.getMID(mContext);
    }

    /**
     * 获取设备MAC
     *
     * @return
     */
    public static String getDeviceMAC() {
        // Cached only once a non-null MAC is found; until then every call queries WifiManager
        // again and returns "".
        if (MAC == null) {
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            if (wifiInfo != null) {
                MAC = wifiInfo.getMacAddress();
            }
        }

        return MAC == null ? "" : MAC;
    }

    /**
     * 渠道编号
     *
     * @return
     */
    public static String getChannelId() {
        // The meta-data value is split at "_": "A_B" gives channel "A" and sub-channel "B", and
        // the default gives "Unknown" for both.
        if (CHANNEL_ID == null) {
            String[] ids = getMetaString("UMENG_CHANNEL", "Unknown_Unknown").split("_");
            CHANNEL_ID = ids[0];
            SUB_CHANNEL_ID = ids[1];
        }

        return CHANNEL_ID;
    }

    /**
     * 子渠道编号
     *
     * @return
     */
    public static String getSubChannelId() {
        // Fills both cached fields, so a later getChannelId call reuses this parse.
        if (SUB_CHANNEL_ID == null) {
            String[] ids = getMetaString("UMENG_CHANNEL", "Unknown_Unknown").split("_");
            CHANNEL_ID = ids[0];
            SUB_CHANNEL_ID = ids[1];
        }

        return SUB_CHANNEL_ID;
    }

    /**
     * 程序编号
     *
     * @return
     */
    public static String getAppID() {
        return getMetaString("APP_ID", "");
    }

    /**
     * 当前应用是否为系统应用
     *
     * @return
     */
    public static boolean isSystemApp() {
        // Either flag, updated system app or system app, counts; a lookup failure returns false.
        try {
            ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0);

            if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                return true;
            } else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
        } catch (NameNotFoundException e) {
            LOG.error(TAG, "Get Application Info Failed", e);
        }

        return false;
    }

    /**
     * 检查指定包名的应用程序是否安装
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean checkPackageName(Context context, String packageName) {
        // A linear scan over every installed package, comparing names exactly.
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);

        for (PackageInfo packageInfo : packageInfos) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断指定类型的活动是否位于顶部
     *
     * @param className
     * @return
     */
    public static boolean checkActivityOnTheTop(String className) {
        // Only the most recent running task is asked for, and its top activity's class name is
        // compared with className.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return className.equals(taskInfo.get(0).topActivity.getClassName());
    }

    /**
     * 应用是否在顶部
     *
     * @return
     */
    public static boolean isAppOnTheTop() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        return mContext.getPackageName().equals(taskInfo.get(0).topActivity.getPackageName());
    }

    /**
     * SD卡是否挂载
     *
     * @return
     */
    public static boolean isSDCardMount() {
        if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * SD卡可用空间
     *
     * @return
     */
    public static long getSDAvailableSize() {
        // Returns 0 when external storage is not mounted.
        if (android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = android.os.Environment.getExternalStorageDirectory();
            return getAvailableSize(pathFile.toString());
        } else {
            return 0;
        }
    }

    /**
     * Both values are widened to long before multiplying: 1,000,000 blocks × 4096 bytes =
     * 4,096,000,000, which would overflow int (max 2,147,483,647).
     */
    private static long getAvailableSize(String path) {
        StatFs stats = new StatFs(path);
        stats.restat(path);

        return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
    }

    /**
     * 根据手机的分辨率从px(像素)的单位转成为dp
     *
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) {
        // Adding 0.5 before truncating rounds positive values half up: density 2.0, 75 px gives
        // 37.5 + 0.5 = 38.0, so 38 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从dp的单位转成为px(像素)
     *
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2px(Context context, float dpValue) {
        // Example: density 1.5, 10 dp gives 15.0 + 0.5 = 15.5, truncated to 15 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}

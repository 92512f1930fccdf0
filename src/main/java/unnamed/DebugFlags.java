package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.content.pm.PackageManager;

import java.util.UUID;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

/**
 * Facts about the device and this install.
 */
public class DebugFlags {
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The time of the first start of the app, recorded on the first call (App.onCreate makes it).
     */
    public static long getFirstLaunchTime(Context context) {
        long time = AppPreferences.getLong(context, "FirstLaunchTime", 0);
        if (time == 0) {
            time = System.currentTimeMillis();
            AppPreferences.putLong(context, "FirstLaunchTime", time);
        }
        return time;
    }

    /**
     * An id for this install, made on the first call, for devices without an Android id.
     */
    public static String getDeviceId(Context context) {
        String id = AppPreferences.getString(context, "DeviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            AppPreferences.putString(context, "DeviceId", id);
        }
        return id;
    }

    /** True in a debuggable build of the app. */
    public static boolean isDebugEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isKeyguardLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** The debug setting that keeps a sync alive without pings. */
    public static boolean isSyncTimeoutDisabled(Context context) {
        return AppPreferences.getBoolean(context, "SyncTimeoutDisabled", false);
    }

    /** The device's Android id, or this install's id where it has none. */
    public static String getSerialNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null && !id.isEmpty() ? id : getDeviceId(context);
    }

    /** A system property (android.os.SystemProperties), or null when it is unset or unreadable. */
    public static String getSystemProperty(String name) {
        try {
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
            return value == null || "".equals(value) ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** When the ad-consent prompt last showed, or -1 when it never did. */
    public static long getLastAdPromptTime(Context context) {
        return AppPreferences.getLong(context, "LastAdPromptTime", -1);
    }

    /** Device, system and app version lines for the head of a log file. */
    public static String getDeviceInfo(Context context) {
        return "Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                + "\nAndroid: " + android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")"
                + "\nApp: " + getVersionName(context, context.getPackageName());
    }

    /** The installed version name of the package, or "" when it is not installed. */
    public static String getVersionName(Context context, String packageName) {
        try {
            String name = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Opens the user community page in the browser. */
    public static void openCommunity(android.app.Activity activity) {
        openUri(activity, "http://www.app-vendor.example/community/");
    }

    /** Opens this app's page in the app store. */
    public static void openRatingPage(android.app.Activity activity) {
        openUri(activity, "market://details?id=" + activity.getPackageName());
    }

    private static void openUri(android.app.Activity activity, String uri) {
        try {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uri)));
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.e("DebugFlags", "no activity for " + uri);
        }
    }
}

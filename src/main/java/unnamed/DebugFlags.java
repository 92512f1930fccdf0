package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.content.pm.PackageManager;

import java.util.UUID;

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

    /** True for a debuggable build of the app. */
    public static boolean isDebugEnabled(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isScreenOn(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isKeyguardLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /** When the ad-consent prompt last showed, or -1 when it never did. */
    public static long getLastAdPromptTime(Context context) {
        return AppPreferences.getLong(context, "LastAdPromptTime", -1);
    }
}

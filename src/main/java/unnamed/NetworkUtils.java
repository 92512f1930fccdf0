package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Network state and addresses of this device, and query-string parsing.
 */
public class NetworkUtils {
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    /**
     * On an unmetered network artwork and offline copies may be fetched to the cache (SettingsUtils.shouldUseArtworkCache:
     * this, or the setting that allows it on any network).
     */
    public static boolean shouldCacheArtwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }

    /** The IPv4 address of this device on Wi-Fi, or null when not on Wi-Fi. */
    public static InetAddress getWifiIpAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wm != null && wm.getConnectionInfo() != null ? wm.getConnectionInfo().getIpAddress() : 0;
        if (ip == 0)
            return null;
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    /** The Wi-Fi address, else the first IPv4 address of an interface that is up, else null. */
    public static InetAddress getLocalAddress(Context context) {
        InetAddress wifi = getWifiIpAddress(context);
        if (wifi != null)
            return wifi;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address)
                        return address;
                }
            }
        } catch (Exception e) {
            RouteLog.warn("NetworkUtils", "no interfaces", e);
        }
        return null;
    }

    public static InetAddress getInetAddress(Context context) {
        return getLocalAddress(context);
    }

    /** The decoded parameters of the query part of a URI ("/path?a=1&b=x%20y"), in order. */
    public static Map<String, String> parseQuery(String uri) {
        Map<String, String> params = new LinkedHashMap<>();
        int start = uri.indexOf('?');
        if (start < 0)
            return params;
        for (String pair : uri.substring(start + 1).split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                RouteLog.warn("NetworkUtils", "bad query parameter " + pair, e);
            }
        }
        return params;
    }
}

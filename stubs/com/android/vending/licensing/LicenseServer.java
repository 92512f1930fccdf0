package com.android.vending.licensing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Play licensing server, which can't be reached here. It always refuses: every check is
 * answered NOT_LICENSED, unsigned, on the main looper as the server's answer would arrive.
 */
public class LicenseServer {
    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    public interface ResponseListener {
        void onResponse(int responseCode, String signedData, String signature);
    }

    public static void checkLicense(long nonce, String packageName, ResponseListener listener) {
        final String signedData = NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(NOT_LICENSED, signedData, null));
    }
}

/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever loaded; each load
 * reports "no fill" to its callback on the main thread.
 */
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}

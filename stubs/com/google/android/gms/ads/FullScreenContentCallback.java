/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever loaded; each load
 * reports "no fill" to its callback on the main thread.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }
}

/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever loaded; each load
 * reports "no fill" to its callback on the main thread.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.postNoFill();
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}

/*
 * Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad is ever loaded; each load
 * reports "no fill" to its callback on the main thread.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}

package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.vending.billing.PlayStore;
import com.google.ads.consent.ConsentInformation;
import com.valreVel.cloudPlayer.App;

/**
 * Entitlements: which products the user owns (asked of the store's billing service) and what each unlocks.
 * A rewarded ad unlocks the music-lover features and hides ads for a while ("ad fill"); the reward is held
 * for this run of the app only.
 */
public class PremiumUtils {
    public static final String DEFAULT_SKU = App.IS_DEBUG ? "pro" : "cloudplayer_platinum";
    public static final String SKU_DEFAULT = DEFAULT_SKU;
    public static final String defaultSku = DEFAULT_SKU;
    public static final String UPGRADE_SKU = "pro_upgrade";
    public static final String unlockSku = DEFAULT_SKU;
    public static final String[] proSkus = {"pro"};
    public static final String[] twistpassSkus = {"twistpass_yearly", "twistpass_monthly"};
    public static final String SKU_TWISTPASS = twistpassSkus[0];
    public static final String[] airsyncSkus = {"airsync"};
    public static final String[] musicLoverPodcastSkus = {"music_lover", "podcast_lover"};
    public static final String PRO_KEY_APP = "com.valreVel.androidPlayerProKey";

    /**
     * The app's licence public key is not in the sources, and none is made: no licence response or purchase
     * signature verifies against it.
     */
    public static final String LICENSE_KEY = "";
    public static final String activeLicenseKey = LICENSE_KEY;
    public static final byte[] OBFUSCATION_SALT = {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89};

    /** Milliseconds before which the rewarded-ad unlock ends; 0 while none was earned in this run. */
    private static long rewardExpiry = 0;
    public static final long REWARD_DURATION = 24 * 60 * 60 * 1000L;

    public static boolean hasSku(Context context, String sku) {
        return PlayStore.getPurchaseTime(sku) != null;
    }

    public static boolean hasAnyOfSkus(Context context, String[] skus) {
        for (String sku : skus) {
            if (hasSku(context, sku))
                return true;
        }
        return false;
    }

    /** The purchase time of the product, or null when it isn't owned. */
    public static Long getPurchaseExpiry(Context context, String sku) {
        return PlayStore.getPurchaseTime(sku);
    }

    /** The earliest purchase time of the products, or null when none is owned. */
    public static Long getExpiryForSkuArray(Context context, String[] skus) {
        Long earliest = null;
        for (String sku : skus) {
            Long time = getPurchaseExpiry(context, sku);
            if (time != null && (earliest == null || time < earliest))
                earliest = time;
        }
        return earliest;
    }

    public static boolean hasAnyPurchase(Context context) {
        return !PlayStore.getPurchasedSkus().isEmpty();
    }

    public static boolean hasPurchase(Context context) {
        return hasAnyPurchase(context);
    }

    public static boolean hasTwistpassSku(Context context) {
        return hasAnyOfSkus(context, twistpassSkus);
    }

    public static boolean hasTwistPass(Context context) {
        return hasTwistpassSku(context);
    }

    /** The separate paid key app counts only when it carries the same signature as this app. */
    public static boolean hasProKeyApp(Context context) {
        PackageManager pm = context.getPackageManager();
        return DebugFlags.isPackageInstalled(context, PRO_KEY_APP)
                && pm.checkSignatures(context.getPackageName(), PRO_KEY_APP) == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isProUser(Context context) {
        return hasAnyOfSkus(context, proSkus) || hasSku(context, UPGRADE_SKU) || hasProKeyApp(context);
    }

    public static boolean isPremium(Context context) {
        return isProUser(context) || hasTwistpassSku(context);
    }

    public static boolean hasPremium(Context context) {
        return isPremium(context);
    }

    public static boolean hasPremiumSku(Context context) {
        return isPremium(context);
    }

    public static boolean isActive(Context context) {
        return isPremium(context);
    }

    public static boolean canSyncSettings(Context context) {
        return isPremium(context);
    }

    public static boolean isAdFillActive(Context context) {
        return System.currentTimeMillis() < rewardExpiry;
    }

    /** A rewarded ad was watched to the end: the unlock lasts REWARD_DURATION from now. */
    public static void extendReward(Context context) {
        rewardExpiry = System.currentTimeMillis() + REWARD_DURATION;
        rewardExpiredPromptShown = false;
    }

    /** The expired-reward prompt was shown for the last reward of this run. */
    private static boolean rewardExpiredPromptShown = false;

    /**
     * The ad region: where the app runs with ads and offers Twistpass instead of a free trial. That is where the
     * consent service places the user outside the EEA, so ads need no consent form.
     */
    public static boolean isInAdRegion(Context context) {
        return !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    /** Users in the ad region without premium are offered Twistpass, rewarded ads and the upgrade. */
    public static boolean isEligibleForAdPrompt(Context context) {
        return isInAdRegion(context) && !isPremium(context);
    }

    /** The free trial is offered outside the ad region, and only while nothing was bought. */
    public static boolean isTrialAvailable(Context context) {
        return !isInAdRegion(context) && !hasAnyPurchase(context);
    }

    /** At most once a day, while no rewarded unlock runs. */
    public static boolean shouldShowRewardedAdPrompt(Context context) {
        long lastShown = DebugFlags.getLastAdPromptTime(context);
        return isEligibleForAdPrompt(context) && !isAdFillActive(context)
                && (lastShown == -1 || System.currentTimeMillis() - lastShown > 24 * 60 * 60 * 1000L);
    }

    public static void markRewardedAdPrompt(Context context) {
        AppPreferences.putLong(context, "LastAdPromptTime", System.currentTimeMillis());
    }

    /** Once after the reward earned in this run ran out. */
    public static boolean shouldShowRewardExpiredPrompt(Context context) {
        return rewardExpiry != 0 && !isAdFillActive(context) && !rewardExpiredPromptShown;
    }

    public static void markRewardExpiredPrompt(Context context) {
        rewardExpiredPromptShown = true;
    }

    public static void markPromptHandled(Context context) {
        AppPreferences.putBoolean(context, "UpgradePromptHandled", true);
    }

    public static void markReminderHandled(Context context) {
        AppPreferences.putBoolean(context, "UpgradeReminderHandled", true);
    }

    public static boolean hasPremiumOrAdFill(Context context) {
        return isPremium(context) || isAdFillActive(context);
    }

    public static boolean isAdFree(Context context) {
        return hasPremiumOrAdFill(context);
    }

    public static boolean hasPodcastAccess(Context context) {
        return hasAnyOfSkus(context, musicLoverPodcastSkus);
    }

    public static boolean hasMusicLoverEntitlement(Context context) {
        return isPremium(context) || hasPodcastAccess(context) || isAdFillActive(context);
    }

    public static boolean hasMusicLoverAccess(Context context) {
        return hasMusicLoverEntitlement(context);
    }

    public static boolean canUseSuperSound(Context context) {
        return hasMusicLoverEntitlement(context);
    }

    public static boolean hasLoudnessNormalization(Context context) {
        return isPremium(context) || hasSku(context, "loudness_normalization");
    }

    public static boolean canUseLoudnessNorm(Context context) {
        return hasLoudnessNormalization(context);
    }

    public static boolean hasAirSync(Context context) {
        return isPremium(context) || hasAnyOfSkus(context, airsyncSkus);
    }

    public static boolean canUseAirSync(Context context) {
        return hasAirSync(context);
    }

    public static boolean isCastingUnlocked(Context context) {
        return isPremium(context);
    }

    public static boolean isAirPlayUnlocked(Context context) {
        return isPremium(context);
    }

    public static boolean isFireTvUnlocked(Context context) {
        return isPremium(context);
    }

    public static boolean isChromecastUnlocked(Context context) {
        return isPremium(context) || hasSku(context, "chromecast");
    }

    /**
     * A verified purchase (BaseActivity.processPurchases). The entitlements are read from the store
     * itself (hasSku), so only the time of the last recorded purchase is kept here.
     */
    public static void recordPurchase(Context context, com.android.billingclient.api.Purchase purchase) {
        AppPreferences.putLong(context, "LastPurchaseTime", System.currentTimeMillis());
    }

    public static void recordPurchases(Context context, java.util.List<com.android.billingclient.api.Purchase> purchases) {
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            recordPurchase(context, purchase);
        }
    }

    public static void reportInAppPurchase(Context context, com.android.billingclient.api.Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            App.logEvent(context, "purchase_" + sku);
        }
    }
}

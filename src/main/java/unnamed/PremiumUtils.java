package unnamed;

import android.content.Context;

/**
 * Premium status. Only the member the media data layer calls; the core developer's version (with
 * the billing check) replaces this file. No purchase is known here, so the answer is unpaid.
 */
public class PremiumUtils {
    public static boolean isPremium(Context context) {
        return false;
    }
}

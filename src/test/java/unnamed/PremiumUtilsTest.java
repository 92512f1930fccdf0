/*
 * Checks the purchase gates. With nothing recorded, every gate answers false and the expiry is
 * null. After addPurchase calls, the gates show which product unlocks which feature. Building the
 * licence verifier with its policy ends in a denial. PlayStore is used only through static
 * methods, so the After hook clears it to keep purchases from one test out of the next.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearStore() {
        PlayStore.clear();
    }

    /** While the billing stand-in says unpaid, every gate answers "not premium". */
    @Test
    public void gatesAnswerNotPremiumWhileUnpaid() {
        assertFalse(PremiumUtils.isPremium(context));
        assertFalse(PremiumUtils.hasMusicLoverEntitlement(context));
        assertFalse(PremiumUtils.hasPremiumOrAdFill(context));
        assertFalse(PremiumUtils.hasPodcastAccess(context));
        assertFalse(PremiumUtils.hasAnyPurchase(context));
        assertFalse(PremiumUtils.canUseLoudnessNorm(context));
        // With no purchase on record the expiry lookup gives null, not zero.
        assertNull(PremiumUtils.getExpiryForSkuArray(context, PremiumUtils.proSkus));
    }

    /** The rules: what each product unlocks (a purchase here is the test's own call). */
    @Test
    public void productsUnlockTheirFeatures() {
        // The purchase is recorded with 1000 as its expiry value.
        PlayStore.addPurchase("podcast_lover", 1000L);
        assertTrue(PremiumUtils.hasPodcastAccess(context));
        // A podcast purchase also grants the music-lover entitlement, but neither premium nor ad
        // fill.
        assertTrue(PremiumUtils.hasMusicLoverEntitlement(context));
        assertFalse(PremiumUtils.isPremium(context));
        assertFalse(PremiumUtils.hasPremiumOrAdFill(context));

        PlayStore.addPurchase("pro", 2000L);
        PlayStore.addPurchase("twistpass_yearly", 500L);
        assertTrue(PremiumUtils.isPremium(context));
        assertTrue(PremiumUtils.hasPremiumOrAdFill(context));
        // With "pro" at 2000 and "twistpass_yearly" at 500, proSkus gives 2000, while an array
        // naming both gives 500.
        assertEquals(Long.valueOf(2000L), PremiumUtils.getExpiryForSkuArray(context, PremiumUtils.proSkus));
        assertEquals(Long.valueOf(500L), PremiumUtils.getExpiryForSkuArray(context, new String[]{"pro", "twistpass_yearly"}));
    }

    /** The licence check, built as the player screen builds it, ends in "don't allow". */
    @Test
    public void licenceCheckEndsInDontAllow() throws Exception {
        // The policy is keyed with the salt, the package name and the device id, in the same way
        // the player screen builds it.
        ManagedPolicy policy = new ManagedPolicy(context,
                new ValueObfuscator(PremiumUtils.OBFUSCATION_SALT, context.getPackageName(), DebugFlags.getDeviceId(context)));
        LicenseVerifier verifier = new LicenseVerifier(context, policy, PremiumUtils.LICENSE_KEY);
        final List<String> answers = new ArrayList<>();
        verifier.addListener(new LicenseCallback() {
            @Override public void allow(int reason) { answers.add("allow " + reason); }
            @Override public void dontAllow(int reason) { answers.add("dontAllow " + reason); }
            @Override public void applicationError(int errorCode) { answers.add("error " + errorCode); }
        });
        // Idling lets the verifier deliver its answer to the listener through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback is expected, dontAllow with NOT_LICENSED, and the policy then
        // refuses access.
        assertEquals(List.of("dontAllow " + ManagedPolicy.NOT_LICENSED), answers);
        assertFalse(policy.allowAccess());
    }
}

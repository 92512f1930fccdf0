/*
 * Pairs an AdConfig with a zzbr value so that accept can hand both to the Consumer it receives,
 * through that Consumer's handle method.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzbr;

public final class ConsumerBinding implements Acceptor {
    public final AdConfig target;
    public final zzbr callback;

    public ConsumerBinding(AdConfig adConfig, zzbr callback) {
        this.target = adConfig;
        this.callback = callback;
    }

    @Override
    public final void accept(Object obj) {
        ((Consumer) obj).handle(this.target, this.callback);
    }
}

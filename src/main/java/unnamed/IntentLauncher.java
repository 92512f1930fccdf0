/*
 * When launched, starts the stored intent for a result through the stored host with request code
 * 2, and does nothing if the intent is null.
 */
package unnamed;

import android.content.Intent;

public final class IntentLauncher extends BaseLauncher {
    public final Intent intent;
    public final ActivityHost host;

    public IntentLauncher(Intent intent, ActivityHost host, int flags) {
        this.intent = intent;
        this.host = host;
    }

    @Override
    public final void launch() {
        Intent intent = this.intent;
        if (intent != null) {
            host.startActivityForResult(intent, 2);
        }
    }
}

/*
 * Turns an IBinder into the app-open ad load callback. A null binder gives null. If the binder's
 * local interface already implements the callback (same process), that object is returned.
 * Otherwise a proxy wraps the binder and forwards calls across it.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AppOpenAdLoadCallbackStub
		extends BaseAppOpenAdLoadCallbackStub implements AppOpenAdLoadCallback {
	public static AppOpenAdLoadCallback asInterface(IBinder binder) {
		if (binder == null) {
			return null;
		}

		IInterface iInterface = binder
				.queryLocalInterface("com.google.android.gms.ads.internal.appopen.client.IAppOpenAdLoadCallback");
		return ((iInterface instanceof AppOpenAdLoadCallback)
				? (AppOpenAdLoadCallback) iInterface
				: new AppOpenAdLoadCallbackProxy(binder));
	}

	protected AppOpenAdLoadCallbackStub() {
		super(null);
	}
}

/*
 * Builds a client from a ClientConfig made of the cookie store and the settings' config, with the
 * listener attached. The client is wrapped with the context and service params, and a
 * DelegateHandler is created from it and the params' version. Every service call is synchronized
 * on this object, so calls run one at a time, and each is forwarded to that handler.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;

public final class ServiceDelegate extends BaseServiceStub {

	public final DelegateHandler delegate;

	public ServiceDelegate(Context context,
			SessionSettings settings,
			ServiceParams serviceParams,
			CookieStore cookieStore,
			Listener listener) {
		ClientConfig clientConfig = new ClientConfig(cookieStore,
				settings.getConfig());
		clientConfig.setListener(listener);
		ClientWrapper client = new ClientWrapper(settings,
				context,
				clientConfig,
				serviceParams);
		delegate = new DelegateHandler(client,
				serviceParams.getVersion());
	}

	@Override
	public final synchronized void loadAd(AdRequest request)
    throws RemoteException {
		// A plain load passes flag value 1, the same as loadAdWithFlags(request, 1).
		delegate.load(request, 1);
	}

	@Override
	public final synchronized void loadAdWithFlags(AdRequest request,
			int flags) throws RemoteException {
		delegate.load(request, flags);
	}

	@Override
	public final synchronized String getPrimaryValue() {
		return delegate.getPrimaryValue();
	}

	@Override
	public final synchronized String getSecondaryValue() {
		return delegate.getSecondaryValue();
	}

	@Override
	public final synchronized boolean isEnabled() throws RemoteException {
		return delegate.isEnabled();
	}
}

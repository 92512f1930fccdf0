/*
 * Fetches a result from a remote service either by URL request or by cache key, and returns it as
 * the future inherited from the base task. A fetch call, under the lock, records its mode (state 2
 * for URL, 3 for cache key) and its argument, starts the connection and returns the future.
 * onConnected then makes the matching remote call once, and each failure path completes the future
 * with error code 1. State 1 means no mode is chosen yet; once a mode is set, calling the other
 * fetch method returns a future already failed with code 2.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzebn;

public final class RemoteUrlAndCacheKeyClientTask extends BaseClientTask {
    public RemoteUrlAndCacheKeyClientTask(final Context context) {
        super();
        this.connectionState = 1;
        final Looper looper = ClientHelper.instance().getLooper();
        this.connection = new AdClientConnection(context, looper, this, this);
    }

    @Override
    public final void onConnectionFailed(final ConnectionError bringUpException) {
        // Completes the future with the same code-1 error used when a remote call fails.
        ClientLog.warn("Cannot connect to remote service, fallback to local instance.");
        this.future.setException(new zzebn(1));
    }

    @Override
    public final void onConnected(final Bundle bundle) {
        synchronized (this.lock) {
            // started ensures that a second onConnected never sends the remote call again.
            if (!this.started) {
                this.started = true;

                try {
                    final int connectionState = this.connectionState;
                    if (connectionState == 2) {
                        this.connection.getRemoteService().fetchUrl(this.urlRequest, new ResultCallback2(this));
                        return;
                    }
                    else if (connectionState == 3) {
                        this.connection.getRemoteService().fetchByCacheKey(this.cacheKey, new ResultCallback2(this));
                        return;
                    }
                    else {
                        // Any state other than 2 or 3 has no stored request to send, so the future
                        // fails.
                        this.future.setException(new zzebn(1));
                        return;
                    }
                }
                catch (IllegalArgumentException ex) {
                    this.future.setException(new zzebn(1));
                    return;
                }
                catch (RemoteException ex) {
                    this.future.setException(new zzebn(1));
                    return;
                }
                catch (Throwable t) {
                    ClientHelper.errorReporter().reportError(t, "RemoteUrlAndCacheKeyClientTask.onConnected");
                    this.future.setException(new zzebn(1));
                }
            }
        }
    }

    public final ResultFuture fetchRemoteUrl(final UrlRequest urlRequest) {
        synchronized (this.lock) {
            // Code 2 means a mode conflict: the task is already set up for a cache-key lookup.
            if (this.connectionState != 1 && this.connectionState != 2) {
                return ResultFutures.failedFuture(new zzebn(2));
            }
            // A repeat call returns the same future without reconnecting or replacing the stored
            // request, so the first urlRequest wins.
            if (this.requested) {
                return this.future;
            }

            this.connectionState = 2;
            this.requested = true;
            this.urlRequest = urlRequest;
            this.connection.connect();
            // The result handler is added only on the first request and runs on the shared
            // callback executor.
            this.future.addListener(this::handleResult, DisplayStrategies.callbackExecutor);
            return this.future;
        }
    }

    /**
     * Works like fetchRemoteUrl but for state 3; a call made after a URL fetch gets a future
     * already failed with code 2.
     */
    public final ResultFuture fetchByCacheKey(final String cacheKey) {
        synchronized (this.lock) {
            if (this.connectionState != 1 && this.connectionState != 3) {
                return ResultFutures.failedFuture(new zzebn(2));
            }
            if (this.requested) {
                return this.future;
            }
            this.connectionState = 3;
            this.requested = true;
            this.cacheKey = cacheKey;
            this.connection.connect();
            this.future.addListener(this::handleResult, DisplayStrategies.callbackExecutor);
            return this.future;
        }
    }

    /**
     * Written only by fetchByCacheKey and read in onConnected.
     */
    public String cacheKey;
    /**
     * 1 = no mode chosen, 2 = URL fetch, 3 = cache-key fetch; after construction the fetch methods
     * change it only while holding the lock.
     */
    public int connectionState;
}

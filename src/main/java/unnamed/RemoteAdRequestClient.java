/*
 * Connects to a remote ad-request service and, once connected, sends the pending request with a
 * callback bound to this task. A connection failure or a failed send completes the future with a
 * zzebn error, so whoever waits on it can fall back to a local instance.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.zzebn;

public final class RemoteAdRequestClient extends BaseClientTask {
    public RemoteAdRequestClient(Context context) {
        Looper looper = ClientHelper.looperProvider().getLooper();
        this.client = new AdClientConnection(context, looper, this, this);
    }

    @Override
    public final void onConnectionFailed(ConnectionError error) {
        ClientLog.log("Cannot connect to remote service, fallback to local instance.");
        this.future.setException(new zzebn(1));
    }

    @Override
    public final void onConnected(Bundle bundle) {
        Object monitor = this.lock;
        synchronized(monitor) {
            // Checked under the lock, this flag lets the request go out at most once even if
            // onConnected runs again.
            if(!this.started) {
                this.started = true;
                try {
                    this.client.getService().sendRequest(this.request, new ResultCallback2(this));
                    // On success the future is not completed here.
                    return;
                }
                catch(RemoteException | IllegalArgumentException e) {
                    // failure is reported below
                }
                catch(Throwable throwable) {
                    // Other throwables are reported as well, and the future then fails the same
                    // way.
                    ClientHelper.errorReporter().report(throwable, "RemoteAdRequestClientTask.onConnected");
                }
                this.future.setException(new zzebn(1));
            }
        }
    }
}

/*
 * Client-side binder proxy that forwards a metadata-changed notification to a remote listener
 * under the interface descriptor passed to the base class.
 */
package unnamed;

import android.os.IBinder;
import android.os.RemoteException;

public final class AdMetadataListenerProxy extends BinderProxyBase implements IAdMetadataListener {
    public AdMetadataListenerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.internal.client.IOnAdMetadataChangedListener");
    }

    @Override
    public final void onAdMetadataChanged() throws RemoteException {
        // Sends transaction code 1 with the parcel from obtainParcel and writes no arguments of
        // its own.
        this.transact(1, this.obtainParcel());
    }
}

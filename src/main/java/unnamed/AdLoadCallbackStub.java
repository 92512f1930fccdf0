/*
 * Binder stub for the ad-load callback: transaction code 1 calls onAdLoaded, and code 2 reads an
 * AdError from the parcel and passes it to onAdFailedToLoad.
 */
package unnamed;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class AdLoadCallbackStub extends RemoteStub implements AdLoadCallback {
    public AdLoadCallbackStub() {
        super("com.google.android.gms.ads.internal.client.IAdLoadCallback");
    }

    @Override
    public final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        if (i == 1) {
            onAdLoaded();
        } else {
            if (i != 2) {
                // Any other code is reported as not handled.
                return false;
            }

            AdError createFromParcel = (AdError) SafeParcel.read(parcel, AdError.CREATOR);
            SafeParcel.checkEnd(parcel);
            onAdFailedToLoad(createFromParcel);
        }

        parcel2.writeNoException();
        return true;
    }

}

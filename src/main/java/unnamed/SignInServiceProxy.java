/*
 * Client-side binder proxy for the sign-in service descriptor passed to the base class.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SignInServiceProxy extends RemoteProxyBase {
    public SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(SignInRequest request, SignInCallbacks callback) throws RemoteException {
        // Writes the request, then the callback as a binder, and sends both under transaction code
        // 12.
        Parcel parcel = obtainParcel();
        ParcelWriter.writeParcelable(parcel, request);
        ParcelWriter.writeBinder(parcel, callback);
        this.transact(12, parcel);
    }
}

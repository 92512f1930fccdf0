/*
 * Forwards two calls to a remote work-manager utility over a binder, packing the arguments into
 * parcels under the interface descriptor given to the base class.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class WorkManagerUtilProxy
            extends RemoteProxyBase
            implements WorkManagerUtil {
        public WorkManagerUtilProxy(IBinder binder) {
            super(binder, "com.google.android.gms.ads.internal.util.IWorkManagerUtil");
        }

        @Override
        public final void submitWrapper(tg1 wrapper) throws RemoteException {
            Parcel parcel = this.obtainParcel();
            ParcelHelper.writeObjectWrapper(parcel, wrapper);
            // Uses transaction code 2 and reads no reply.
            this.sendTransaction(2, parcel);
        }

        @Override
        public final boolean submitWrapperWithStrings(tg1 wrapper, String s, String s1) throws RemoteException {
            // Arguments are written as wrapper, then s, then s1, and the remote side must read
            // them in that order.
            Parcel parcel = this.obtainParcel();
             ParcelHelper.writeObjectWrapper(parcel, wrapper);
            parcel.writeString(s);
            parcel.writeString(s1);
            Parcel reply = this.sendTransactionForReply(1, parcel);
            // The reply parcel is recycled after its boolean is read, so it must not be used
            // afterwards.
            boolean result = ParcelHelper.readBoolean(reply);
            reply.recycle();
            return result;
        }
    }

/*
 * Sends the given remote ad listener an ad request built from the held request's publisher id and
 * ad unit.
 */
package unnamed;

import android.os.RemoteException;

public final class ResultForwarder implements ResultCallback {
    public final AdRequest2 forwarder;
    
    public ResultForwarder(AdRequest2 forwarder) {
        this.forwarder = forwarder;
    }
    
    @Override
    public final void onResult(Object result) throws RemoteException {
        // The cast throws ClassCastException for other result types.
        RemoteAdListener listener = (RemoteAdListener)result;
        listener.sendAdRequest(new AdRequestParcel(this.forwarder.getPublisherId(), this.forwarder.getAdUnit()));
    }
}

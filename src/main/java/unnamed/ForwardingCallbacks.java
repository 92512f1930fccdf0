package unnamed;

import android.os.Bundle;

/**
 * Forwards connection events to the delegate unchanged, without filtering.
 */
public final class ForwardingCallbacks implements RemoteClient.ConnectionListener {
   public final ConnectionHandler delegate;

   public ForwardingCallbacks(ConnectionHandler delegate) {
      this.delegate = delegate;
   }

   @Override
   public final void onConnected(Bundle hint) {
      this.delegate.onConnected(hint);
   }

   @Override
   public final void onConnectionSuspended(int cause) {
      this.delegate.onConnectionSuspended(cause);
   }
}

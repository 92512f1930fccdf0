/*
 * Adapts a ConnectionCallbacks delegate to the BaseGmsClient.BaseConnectionCallbacks interface,
 * passing the connection hint bundle and the suspension cause code through unchanged.
 */
package unnamed;

import android.os.Bundle;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class ForwardingCallbacks implements BaseGmsClient.BaseConnectionCallbacks {
   public final ConnectionCallbacks delegate;

   public ForwardingCallbacks(ConnectionCallbacks delegate) {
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

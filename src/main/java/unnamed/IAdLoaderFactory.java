/*
 * Binder interface whose single call builds an ad-loader handle remotely.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAdLoaderFactory extends IInterface {
    AdLoaderHandle createAdLoader(WrappedObject wrapper, LoaderConfig config, int value) throws RemoteException;
}

package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public class FlagProviderBinder
    implements IInterface
{
    public final IBinder remote;
    // The passed descriptor is ignored; the flag provider interface is always used.
    public final String descriptor = "com.google.android.gms.flags.IFlagProvider";
    
    public FlagProviderBinder(final IBinder remote, final String descriptor) {
        this.remote = remote;
    }
    
    /**
     * Returns the wrapped binder exactly as given to the constructor, even if it was null.
     */
    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}

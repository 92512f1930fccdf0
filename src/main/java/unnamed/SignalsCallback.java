/*
 * Completes the task's result. A descriptor is wrapped in an AutoCloseInputStream, which closes
 * the descriptor when the stream is closed, and an error becomes a zzay exception carrying the
 * error's message and code.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.ads.internal.util.zzay;

public final class SignalsCallback extends SignalsCallbackStub {
    public final BaseClientTask task;

    public SignalsCallback(BaseClientTask task) {
        this.task = task;
    }

    @Override
    public final void onResult(ParcelFileDescriptor descriptor) {
        task.result.set(new ParcelFileDescriptor.AutoCloseInputStream(descriptor));
    }

    @Override
    public final void onError(ErrorInfo error) {
        task.result.setException(new zzay(error.message, error.code));
    }
}

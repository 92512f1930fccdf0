/*
 * While holding the holder's monitor, handleResult casts the result to ViewModelBase, stores its
 * getResult value in the holder and then releases it.
 */
package unnamed;

public final class LockedResultHandler implements ResultHandler {
    public final ResultHolder lock;

    public LockedResultHandler(ResultHolder lock) {
        this.lock = lock;
    }

    @Override
    public final void handleResult(Object result) {
        synchronized (lock) {
            ResultHolder.store(lock, ((ViewModelBase)result).getResult());
            ((ViewModelBase)result).release();
        }
    }

    @Override
    public final void onComplete() {
        synchronized (lock) {
        }
    }
}

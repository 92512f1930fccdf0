package unnamed;

import android.content.Context;

/**
 * A job added to a JobQueue with addJob. onRun is retried while getRetryPolicy answers RETRY,
 * up to maxAttempts runs; a job that is given up gets onCancel.
 */
public abstract class BackgroundJob extends Job {
    public final JobParams params;
    public int maxAttempts = 20;
    private Context appContext;

    public BackgroundJob(JobParams params) {
        this.params = params;
    }

    public Context getAppContext() {
        return appContext;
    }

    void setAppContext(Context context) {
        appContext = context;
    }

    public abstract void onAdded();

    public abstract void onRun() throws Throwable;

    public abstract void onCancel(int attempt, Throwable e);

    public abstract RetryPolicy getRetryPolicy(Throwable e, int attempt, int maxAttempts);

    @Override
    public void handle() {
        for (int attempt = 1; ; attempt++) {
            try {
                onRun();
                return;
            } catch (Throwable e) {
                if (attempt >= maxAttempts || getRetryPolicy(e, attempt, maxAttempts) != RetryPolicy.RETRY) {
                    onCancel(attempt, e);
                    return;
                }
            }
        }
    }
}

/*
 * Callback that, on either outcome, marks the manager completed and records a status for the
 * MobileAds entry, with the time elapsed since the manager's start time cast to int. On failure it
 * reports a new exception to the manager's reporter; on success it passes the result string to
 * InitSuccessTask on the manager's executor.
 */
package unnamed;

public final class MobileAdsInitCallback implements AsyncCallback {
    public final MobileAdsManager manager;

    public MobileAdsInitCallback(MobileAdsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(Throwable error) {
        synchronized (this) {
            MobileAdsManager.setCompleted(this.manager, true);
            MobileAdsManager.putAdapterStatus(this.manager, "com.google.android.gms.ads.MobileAds", false, "Internal Error.", ((int)(ClientHelper.getInstance().getCurrentTime() - MobileAdsManager.getStartTime(this.manager))));
            MobileAdsManager.getReporter(this.manager).report(new Exception());
        }
    }

    @Override
    public final void onSuccess(Object result) {
        // Throws ClassCastException if the result is not a String.
        String value = (String)result;
        synchronized (this) {
            MobileAdsManager.setCompleted(this.manager, true);
            MobileAdsManager.putAdapterStatus(this.manager, "com.google.android.gms.ads.MobileAds", true, "", ((int)(ClientHelper.getInstance().getCurrentTime() - MobileAdsManager.getStartTime(this.manager))));
            MobileAdsManager.getExecutor(this.manager).execute(new InitSuccessTask(this, value));
        }
    }
}

/*
 * Wraps BasePendingResult around a GoogleApiClient so callers get a concrete pending result for
 * any Result type R.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A pending result that does not support creating failed results.
 */
public final class StatusPendingResult<R extends Result> extends BasePendingResult<R> {
  public StatusPendingResult(GoogleApiClient googleApiClient) {
    super(googleApiClient);
  }

  /**
   * Invoked by the base class when it must produce a result from a failure Status; here that path
   * throws instead.
   */
  @Override
  public final R createFailedResult(Status status) {
    throw new UnsupportedOperationException("Creating failed results is not supported");
  }
}

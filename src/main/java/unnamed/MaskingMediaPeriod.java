/*
 * Wraps a media period that may not exist yet and forwards to the real LoadablePeriod once it is
 * created. The owner calls setMediaSource once and later calls createPeriod. That method asks the
 * source for the real period at the prepare position, or at its override if one is set. If prepare
 * has already been called, the stored callback makes the new period prepare at once; otherwise
 * prepare does it later. Preparation callbacks from the real period are relayed with this wrapper
 * as the period. Prepare errors can be sent to a PrepareErrorListener instead of being thrown.
 */
package unnamed;

import java.io.IOException;

public final class MaskingMediaPeriod implements LoadablePeriod, LoadablePeriod.Callback {
    /**
     * Non-null once prepare has run; createPeriod checks it to decide whether to prepare the new
     * period immediately.
     */
    public LoadablePeriod.Callback callback;

    public PrepareErrorListener prepareErrorListener;
    /**
     * Makes onPrepareError fire at most once, even when maybeThrowPrepareError is polled
     * repeatedly.
     */
    public boolean prepareErrorReported;

    public LoadablePeriod period;
    public final long preparePositionUs;
    public PeriodSource source;
    public final PeriodSource.PeriodId mediaPeriodId;
    // -9223372036854775807L marks an unset position
    public long overridePreparePositionUs = -9223372036854775807L;
    public final BufferAllocator allocator;

    public interface PrepareErrorListener {
        void onPrepared(PeriodSource.PeriodId periodId);

        void onPrepareError(PeriodSource.PeriodId periodId, IOException exception);
    }

    public MaskingMediaPeriod(PeriodSource.PeriodId periodId, BufferAllocator allocator, long preparePositionUs) {
        this.mediaPeriodId = periodId;
        this.allocator = allocator;
        this.preparePositionUs = preparePositionUs;
    }

    /**
     * Example: with no override, 5000000 resolves to 5000000; after
     * setPreparePositionOverrideUs(2000000) it resolves to 2000000.
     */
    public final long resolvePreparePositionUs(long positionUs) {
        long overrideUs = this.overridePreparePositionUs;
        return overrideUs != -9223372036854775807L ? overrideUs : positionUs;
    }

    @Override
    public final boolean continueLoading(long positionUs) {
        // Before the real period exists, this reports false instead of failing.
        LoadablePeriod loadablePeriod = this.period;
        return loadablePeriod != null && loadablePeriod.continueLoading(positionUs);
    }

    public final void createPeriod(PeriodSource.PeriodId periodId) {
        long resolvePreparePositionUs = resolvePreparePositionUs(this.preparePositionUs);
        // setMediaSource must have been called first, because the source used here comes from it.
        PeriodSource periodSource = (PeriodSource) StateChecks.checkNotNull(this.source);
        LoadablePeriod createdPeriod = periodSource.createPeriod(periodId, this.allocator, resolvePreparePositionUs);
        this.period = createdPeriod;
        if (this.callback != null) {
            // The period is prepared with this wrapper as its callback, so its onPrepared reaches
            // this class and is relayed.
            createdPeriod.prepare(this, resolvePreparePositionUs);
        }
    }

    /**
     * These forwarding calls need the real period, so they are valid only after createPeriod has
     * run.
     */
    @Override
    public final void discardBuffer(long positionUs, boolean toKeyframe) {
        ((LoadablePeriod) NullChecks.castNonNull(this.period)).discardBuffer(positionUs, toKeyframe);
    }

    @Override
    public final long getAdjustedSeekPositionUs(long positionUs, SeekParams seekParams) {
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).getAdjustedSeekPositionUs(positionUs, seekParams);
    }

    @Override
    public final long getBufferedPositionUs() {
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).getBufferedPositionUs();
    }

    @Override
    public final long getNextLoadPositionUs() {
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).getNextLoadPositionUs();
    }

    public final long getPreparePositionOverrideUs() {
        return this.overridePreparePositionUs;
    }

    public final long getPreparePositionUs() {
        return this.preparePositionUs;
    }

    @Override
    public final TrackGroupSet getTrackGroups() {
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).getTrackGroups();
    }

    @Override
    public final boolean isLoading() {
        LoadablePeriod loadablePeriod = this.period;
        return loadablePeriod != null && loadablePeriod.isLoading();
    }

    @Override
    public final void maybeThrowPrepareError() throws IOException {
        // Errors come from the real period once it exists, and from the source before that. With
        // no listener they are rethrown. With a listener, the first error is reported and any
        // later ones are swallowed.
        try {
            LoadablePeriod loadablePeriod = this.period;
            if (loadablePeriod != null) {
                loadablePeriod.maybeThrowPrepareError();
            } else {
                PeriodSource periodSource = this.source;
                if (periodSource != null) {
                    periodSource.maybeThrowError();
                }
            }
        } catch (IOException e) {
            PrepareErrorListener prepareErrorListener = this.prepareErrorListener;
            if (prepareErrorListener == null) {
                throw e;
            }
            if (this.prepareErrorReported) {
                return;
            }
            this.prepareErrorReported = true;
            prepareErrorListener.onPrepareError(this.mediaPeriodId, e);
        }
    }

    @Override
    public final void onContinueLoadingRequested(LoadablePeriod source) {
        ((LoadablePeriod.Callback) NullChecks.castNonNull(this.callback)).onContinueLoadingRequested(this);
    }

    @Override
    public final void onPrepared(LoadablePeriod preparedPeriod) {
        ((LoadablePeriod.Callback) NullChecks.castNonNull(this.callback)).onPrepared(this);
        // The wrapped callback hears first, then the listener is told the period id was prepared.
        PrepareErrorListener prepareErrorListener = this.prepareErrorListener;
        if (prepareErrorListener != null) {
            prepareErrorListener.onPrepared(this.mediaPeriodId);
        }
    }

    @Override
    public final void prepare(LoadablePeriod.Callback callback, long positionUs) {
        // The callback is kept even if the real period does not exist yet. The positionUs argument
        // is ignored in favour of the constructor position or its override.
        this.callback = callback;
        LoadablePeriod loadablePeriod = this.period;
        if (loadablePeriod != null) {
            loadablePeriod.prepare(this, resolvePreparePositionUs(this.preparePositionUs));
        }
    }

    @Override
    public final void reevaluateBuffer(long positionUs) {
        ((LoadablePeriod) NullChecks.castNonNull(this.period)).reevaluateBuffer(positionUs);
    }

    @Override
    public final long readDiscontinuity() {
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).readDiscontinuity();
    }

    public final void releasePeriod() {
        // Does nothing if createPeriod never ran; otherwise the period is handed back to the
        // source that created it.
        if (this.period != null) {
            ((PeriodSource) StateChecks.checkNotNull(this.source)).releasePeriod(this.period);
        }
    }

    @Override
    public final long seekToUs(long positionUs) {
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).seekToUs(positionUs);
    }

    public final void setMediaSource(PeriodSource periodSource) {
        // The source can be set only once; a second call fails the state check.
        StateChecks.checkState(this.source == null);
        this.source = periodSource;
    }

    public final void setPreparePositionOverrideUs(long positionUs) {
        this.overridePreparePositionUs = positionUs;
    }

    @Override
    public final long selectTracks(TrackChoice[] selections, boolean[] mayRetainStreamFlags, SampleInput[] streams, boolean[] streamResetFlags, long positionUs) {
        // The override applies only when it is set and the requested position equals the original
        // prepare position, and it is then cleared so it applies once. Example: with prepare
        // position 0 and override 3000000, selectTracks at 0 uses 3000000, and a later call at 0
        // uses 0.
        long resolvedPositionUs = this.overridePreparePositionUs;
        if (resolvedPositionUs == -9223372036854775807L || positionUs != this.preparePositionUs) {
            resolvedPositionUs = positionUs;
        } else {
            this.overridePreparePositionUs = -9223372036854775807L;
        }
        return ((LoadablePeriod) NullChecks.castNonNull(this.period)).selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, resolvedPositionUs);
    }
}

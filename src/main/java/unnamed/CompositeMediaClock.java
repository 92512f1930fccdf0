/*
 * Reports playback position from one of two sources: a StandaloneClock driven by a TimeSource, or
 * the clock supplied by an enabled ClockRenderer. Each call to syncAndGetPositionUs picks the
 * source. It copies the renderer clock's position and parameters into the standalone clock, so a
 * switch back continues from the same point, and it tells the ParametersListener when the renderer
 * changes the parameters. onRendererEnabled and onRendererDisabled set and clear the renderer
 * clock. start and stop set the started flag, which decides whether the standalone clock is
 * restarted on a switch.
 */
package unnamed;

import com.google.android.gms.internal.ads.zzgt;

import java.util.Objects;

public final class CompositeMediaClock implements PlaybackClock {
    public ClockRenderer currentRenderer;
    public final StandaloneClock standaloneClock;

    public PlaybackClock rendererClock;
    public boolean started;

    public final ParametersListener listener;
    public boolean useStandaloneClock;

    public CompositeMediaClock(ParametersListener listener, TimeSource timeSource) {
        this.listener = listener;
        this.standaloneClock = new StandaloneClock(timeSource);
        this.useStandaloneClock = true;
    }

    /**
     * The standalone clock is used when there is no renderer, when it has ended, or when it is not
     * ready and is either reading ahead or has read to the end. Otherwise the code moves to the
     * renderer clock only once that clock has caught up. For example, a renderer at 900000 us
     * against a standalone clock at 1000000 us keeps reporting the standalone clock, after
     * stopping it, until the renderer reaches 1000000 us.
     */
    public final long syncAndGetPositionUs(boolean readingAhead) {
        ClockRenderer renderer = this.currentRenderer;
        if (renderer == null || renderer.isEnded() || (!this.currentRenderer.isReady() && (readingAhead || this.currentRenderer.hasReadToEnd()))) {
            this.useStandaloneClock = true;
            if (this.started) {
                this.standaloneClock.start();
            }
        } else {
            PlaybackClock clock = this.rendererClock;
            Objects.requireNonNull(clock);
            long positionUs = clock.getPositionUs();
            if (this.useStandaloneClock) {
                if (positionUs < this.standaloneClock.getPositionUs()) {
                    // The renderer clock is still behind; keep reporting the standalone clock.
                    this.standaloneClock.stop();
                    return this.standaloneClock.getPositionUs();
                }
                this.useStandaloneClock = false;
                if (this.started) {
                    this.standaloneClock.start();
                }
            }
            // Keeps the standalone clock at the renderer's position, so a later fallback continues
            // from where the renderer was.
            this.standaloneClock.resetPosition(positionUs);
            PlaybackParams playbackParameters = clock.getPlaybackParameters();
            // Parameters are copied and reported only when they differ, so the listener is not
            // told the same value on every call.
            if (!playbackParameters.equals(this.standaloneClock.getPlaybackParameters())) {
                this.standaloneClock.setPlaybackParameters(playbackParameters);
                this.listener.onPlaybackParametersChanged(playbackParameters);
            }
        }
        return this.useStandaloneClock ? this.standaloneClock.getPositionUs() : Objects.requireNonNull(this.rendererClock).getPositionUs();
    }

    @Override
    public final PlaybackParams getPlaybackParameters() {
        PlaybackClock clock = this.rendererClock;
        return clock != null ? clock.getPlaybackParameters() : this.standaloneClock.getPlaybackParameters();
    }

    @Override
    public final long getPositionUs() {
        throw null;
    }

    /**
     * Only the renderer that owns the current clock can clear it; disabling any other renderer
     * changes nothing.
     */
    public final void onRendererDisabled(ClockRenderer renderer) {
        if (renderer == this.currentRenderer) {
            this.rendererClock = null;
            this.currentRenderer = null;
            this.useStandaloneClock = true;
        }
    }

    /**
     * Only one renderer clock may be active. A renderer without a clock is ignored, enabling the
     * same clock again does nothing, and a second, different clock throws a zzgt built with code
     * 1000.
     */
    public final void onRendererEnabled(ClockRenderer renderer) throws zzgt {
        PlaybackClock clock = renderer.getClock();
        if (clock == null || clock == this.rendererClock) {
            return;
        }
        if (this.rendererClock != null) {
            throw zzgt.d(new IllegalStateException("Multiple renderer media clocks enabled."), 1000);
        }
        this.rendererClock = clock;
        this.currentRenderer = renderer;
        // The new renderer clock starts with the parameters the standalone clock already holds.
        clock.setPlaybackParameters(this.standaloneClock.getPlaybackParameters());
    }

    public final void resetPosition(long positionUs) {
        this.standaloneClock.resetPosition(positionUs);
    }

    @Override
    public final void setPlaybackParameters(PlaybackParams playbackParameters) {
        // The value read back from the renderer clock, not the requested one, is stored in the
        // standalone clock, so both hold the same parameters.
        PlaybackClock clock = this.rendererClock;
        if (clock != null) {
            clock.setPlaybackParameters(playbackParameters);
            playbackParameters = this.rendererClock.getPlaybackParameters();
        }
        this.standaloneClock.setPlaybackParameters(playbackParameters);
    }

    /**
     * The started flag lets syncAndGetPositionUs restart the standalone clock when it switches
     * back to it.
     */
    public final void start() {
        this.started = true;
        this.standaloneClock.start();
    }

    public final void stop() {
        this.started = false;
        this.standaloneClock.stop();
    }
}

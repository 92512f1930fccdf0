/*
 * Exposes the native-backed media reading to the ExoPlayer media source API as a single-period
 * timeline. createPeriod builds a DTMediaPeriod for each request and registers this object as its
 * SourceInfoListener. That period reports duration, seekability and liveness through
 * refreshTimeline, which publishes a new timeline only when something has changed. Until the first
 * report, the timeline is a placeholder with unknown duration. prepareSourceInternal publishes it
 * immediately, so the player has a timeline before the real information arrives.
 */
package com.valreVel.media;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ForwardingTimeline;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.util.Map;

/**
 * A media source that reads media data from a {@link Uri}.
 */
public final class DTMediaSource extends BaseMediaSource implements DTMediaPeriod.SourceInfoListener {

  public final Context context;
  public final Map<String, String> headers;
  public final MediaItem mediaItem;
  public final MediaItem.PlaybackProperties playbackProperties;
  public final Uri uri;
  public final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  public final int bufferSizeBytes;

  public boolean isPlaceholder;
  public long durationUs;
  public boolean isSeekable;
  public boolean isLive;
  public TransferListener mediaTransferListener;

  public DTMediaSource(Context context, Uri uri, Map<String, String> headers) {
    // The default buffer size of 1024 * 1024 bytes (1 MiB) is passed on to every period this
    // source creates.
    this(context, uri, headers, new DefaultLoadErrorHandlingPolicy(), 1024 * 1024);
  }

  public DTMediaSource(Context context, Uri uri, Map<String, String> headers, LoadErrorHandlingPolicy loadErrorHandlingPolicy, int bufferSizeBytes) {

    mediaItem = new MediaItem.Builder().setUri(uri).build();
    // Because the MediaItem is built from the URI, playbackProperties is expected to be present,
    // and checkNotNull throws if it is not. Its customCacheKey is later passed to each period.
    playbackProperties = Assertions.checkNotNull(mediaItem.playbackProperties);
    this.context = context;
    this.uri = uri;
    this.headers = headers;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.bufferSizeBytes = bufferSizeBytes;
    isPlaceholder = true;
    // duration not yet known
    durationUs = -9223372036854775807L;
  }

  @Override
  public void refreshTimeline(long durationUs, boolean isSeekable, boolean isLive) {
    // If we already have the duration from a previous source info refresh, use it.
    durationUs = durationUs == -9223372036854775807L ? this.durationUs : durationUs;
    // Only a changed report, or the very first one, republishes the timeline. For example, with 10
    // s already stored, a report of unknown duration keeps 10 s, so a repeat with unchanged flags
    // returns here.
    if (!isPlaceholder && this.durationUs == durationUs && this.isSeekable == isSeekable && this.isLive == isLive) {
      // Nothing to do.
      return;
    }
    this.durationUs = durationUs;
    this.isSeekable = isSeekable;
    this.isLive = isLive;
    // Clearing isPlaceholder before notifying means the published timeline is no longer wrapped as
    // a placeholder.
    isPlaceholder = false;
    notifySourceInfoRefreshed();
  }

  // MediaSource implementation.

  @Override
  public MediaItem getMediaItem() {
    return mediaItem;
  }

  @Override
  public void maybeThrowSourceInfoRefreshError() {
    // Do nothing.
  }

  @Override
  public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
    // Each period gets an event dispatcher for its id and uses this source as its listener, so its
    // source info comes back through refreshTimeline.
    return new DTMediaPeriod(context, uri, headers, loadErrorHandlingPolicy, createEventDispatcher(id), this, allocator, playbackProperties.customCacheKey, bufferSizeBytes);
  }

  /**
   * The cast means only periods created by createPeriod may be passed back here.
   */
  @Override
  public void releasePeriod(MediaPeriod mediaPeriod) {
    ((DTMediaPeriod) mediaPeriod).release();
  }

  @Override
  protected void prepareSourceInternal(TransferListener mediaTransferListener) {
    this.mediaTransferListener = mediaTransferListener;
    // Publishes the current timeline straight away; it is still a placeholder if no period has
    // reported yet.
    notifySourceInfoRefreshed();
  }

  @Override
  protected void releaseSourceInternal() {
  }

  // Internal methods.

  public final void notifySourceInfoRefreshed() {
    // isDynamic is fixed at false and no manifest is attached; the window takes the stored
    // duration, seekability and liveness.
    Timeline timeline = new SinglePeriodTimeline(durationUs, isSeekable, false, isLive, null, mediaItem);
    // While no real source info has arrived, the wrapper marks every period and window it fills as
    // a placeholder, so the player treats the duration and flags as provisional.
    if (isPlaceholder) {
      // Mark the period and window as placeholders until real source info arrives.
      timeline = new ForwardingTimeline(timeline) {
        @Override
        public Timeline.Period getPeriod(int periodIndex, Timeline.Period period, boolean setIds) {
          super.getPeriod(periodIndex, period, setIds);
          period.isPlaceholder = true;
          return period;
        }

        @Override
        public Timeline.Window getWindow(int windowIndex, Timeline.Window window, long defaultPositionProjectionUs) {
          super.getWindow(windowIndex, window, defaultPositionProjectionUs);
          window.isPlaceholder = true;
          return window;
        }
      };
    }
    refreshSourceInfo(timeline);
  }
}

package com.valreVel.media;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.f;
import com.google.android.exoplayer2.upstream.h;

import java.util.Map;

import unnamed.a7;
import unnamed.d42;
import unnamed.g61;
import unnamed.jz3;
import unnamed.l22;
import unnamed.pj3;
import unnamed.s22;
import unnamed.vn;
import unnamed.x14;
import unnamed.ye;

/**
 * A media source that reads media data from a {@link Uri}.
 */
public final class DTMediaSource extends vn implements DTMediaPeriod.SourceInfoListener {

  public final Context context;
  public final Map<String, String> headers;
  public final l22 mediaItem;
  public final l22.g playbackProperties;
  public final Uri uri;
  public final h loadErrorHandlingPolicy;
  public final int bufferSizeBytes;

  public boolean isPlaceholder;
  public long durationUs;
  public boolean isSeekable;
  public boolean isLive;
  public x14 mediaTransferListener;

  public DTMediaSource(Context context, Uri uri, Map<String, String> headers) {
    // The default buffer is 1024 * 1024 = 1,048,576 bytes.
    this(context, uri, headers, new f(), 1024 * 1024);
  }

  public DTMediaSource(Context context, Uri uri, Map<String, String> headers, h loadErrorHandlingPolicy, int bufferSizeBytes) {

    mediaItem = new l22.c().e(uri).a();
    playbackProperties = ye.e(mediaItem.b);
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
    // The isPlaceholder check makes the first real refresh publish even if its values equal the
    // initial ones. After that, only a change publishes.
    if (!isPlaceholder && this.durationUs == durationUs && this.isSeekable == isSeekable && this.isLive == isLive) {
      // Nothing to do.
      return;
    }
    this.durationUs = durationUs;
    this.isSeekable = isSeekable;
    this.isLive = isLive;
    isPlaceholder = false;
    notifySourceInfoRefreshed();
  }

  // MediaSource implementation.

  @Override
  public l22 g() {
    return mediaItem;
  }

  @Override
  public void k() {
    // Do nothing.
  }

  @Override
  public s22 d(d42.a id, a7 allocator, long startPositionUs) {
    // Each period gets its own DTMediaPeriod with this source as listener, so it can call
    // refreshTimeline.
    return new DTMediaPeriod(context, uri, headers, loadErrorHandlingPolicy, s(id), this, allocator, playbackProperties.f, bufferSizeBytes);
  }

  @Override
  public void n(s22 mediaPeriod) {
    ((DTMediaPeriod) mediaPeriod).release();
  }

  @Override
  public void w(x14 mediaTransferListener) {
    this.mediaTransferListener = mediaTransferListener;
    // Storing the listener also publishes the current timeline, which stays a placeholder until
    // the first refresh.
    notifySourceInfoRefreshed();
  }

  @Override
  public void y() {
  }

  // Internal methods.

  public final void notifySourceInfoRefreshed() {
    jz3 timeline = new pj3(durationUs, isSeekable, false, isLive, null, mediaItem);
    // While the timeline is a placeholder, every period gets f = true and every window gets l =
    // true. The override fills in the base values first.
    if (isPlaceholder) {
      // Mark the period and window as placeholders until real source info arrives.
      timeline = new g61(timeline) {
        @Override
        public jz3.b g(int periodIndex, jz3.b period, boolean setIds) {
          super.g(periodIndex, period, setIds);
          period.f = true;
          return period;
        }

        @Override
        public jz3.c o(int windowIndex, jz3.c window, long defaultPositionProjectionUs) {
          super.o(windowIndex, window, defaultPositionProjectionUs);
          window.l = true;
          return window;
        }
      };
    }
    x(timeline);
  }
}

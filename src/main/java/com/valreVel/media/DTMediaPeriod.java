/*
 * prepare opens loadCondition and starts an ExtractingLoadable on the Loader thread. On its first
 * run, load() builds one SampleQueue per track and posts onTracksReady to the handler, whose
 * looper belongs to the thread that built the period. The player then reads the queues through
 * TrackStreams. The loader pauses after each bufferSizeBytes of samples until continueLoading
 * reopens the gate. A seek outside the queues sets pendingResetPositionUs and cancels the load,
 * and onLoadCanceled or seekToUs then resets the queues and loads again. sampleQueues, trackGroups
 * and loadCondition are shared by the two threads.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

/**
 * The period of a DTMediaSource: DTMediaExtractor reads the media's tracks and samples on a loader
 * thread into one sample queue per track, from which the player's renderers read. A seek outside
 * the buffered samples restarts the extractor at the new position.
 */
public final class DTMediaPeriod implements MediaPeriod, Loader.Callback<DTMediaPeriod.ExtractingLoadable> {

  /** Told the duration and seekability once the extractor has opened the media. */
  public interface SourceInfoListener {
    /**
     * isLive is always false from this class. isSeekable is true exactly when a track reported a
     * duration.
     */
    void refreshTimeline(long durationUs, boolean isSeekable, boolean isLive);
  }

  private final Context context;
  private final Uri uri;
  private final Map<String, String> headers;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final MediaSourceEventListener.EventDispatcher eventDispatcher;
  private final SourceInfoListener listener;
  private final Allocator allocator;
  private final int bufferSizeBytes;
  private final Loader loader = new Loader("DTMediaPeriod");
  /**
   * The gate that load() blocks on between samples. Open means the loader may keep reading.
   */
  private final ConditionVariable loadCondition = new ConditionVariable();
  /**
   * Carries results from the loader thread back to the thread that created the period.
   */
  private final Handler handler = Util.createHandlerForCurrentLooper();

  private Callback callback;
  /**
   * Empty until onTracksReady runs, so release, discardBuffer and seekToUs loop over nothing
   * before preparation ends.
   */
  private SampleQueue[] sampleQueues = new SampleQueue[0];
  private TrackGroupArray trackGroups;
  /**
   * Indexed by extractor track, the same index as sampleQueues and trackGroups.
   */
  private boolean[] trackEnabled;
  private long durationUs = C.TIME_UNSET;
  /**
   * Set while a seek waits for the extractor to restart. Meanwhile streams read nothing and
   * getBufferedPositionUs reports this position.
   */
  private long pendingResetPositionUs = C.TIME_UNSET;
  private boolean loadingFinished;
  private boolean released;

  public DTMediaPeriod(Context context, Uri uri, Map<String, String> headers, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                       MediaSourceEventListener.EventDispatcher eventDispatcher, SourceInfoListener listener, Allocator allocator,
                       String customCacheKey, int bufferSizeBytes) {
    this.context = context;
    this.uri = uri;
    this.headers = headers;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.eventDispatcher = eventDispatcher;
    this.listener = listener;
    this.allocator = allocator;
    this.bufferSizeBytes = bufferSizeBytes;
  }

  public void release() {
    for (SampleQueue queue : sampleQueues)
      queue.preRelease();
    // The callback runs on the loading thread once the loader is released, so the queues are freed
    // after the running load has been cancelled.
    loader.release(() -> { for (SampleQueue queue : sampleQueues) queue.release(); });
    // Drops an onTracksReady or continue request already posted. A later post is stopped by the
    // released flag.
    handler.removeCallbacksAndMessages(null);
    callback = null;
    released = true;
  }

  @Override
  public void prepare(Callback callback, long positionUs) {
    this.callback = callback;
    // Opened before the first load so load() does not block before its first sample.
    loadCondition.open();
    startLoading(positionUs);
  }

  private void startLoading(long positionUs) {
    loadingFinished = false;
    loader.startLoading(new ExtractingLoadable(positionUs), this, loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));
  }

  /** Playback thread: the extractor has opened the media and made the sample queues. */
  private void onTracksReady(SampleQueue[] queues, Format[] formats, long durationUs) {
    // Only the first report is taken. A later one, or one arriving after release, is dropped.
    if (released || trackGroups != null)
      return;
    sampleQueues = queues;
    // Each group wraps one extractor track, so a group's index in trackGroups is also its queue
    // index.
    TrackGroup[] groups = new TrackGroup[formats.length];
    for (int i = 0; i < formats.length; i++)
      groups[i] = new TrackGroup(formats[i]);
    trackGroups = new TrackGroupArray(groups);
    trackEnabled = new boolean[formats.length];
    this.durationUs = durationUs;
    listener.refreshTimeline(durationUs, durationUs != C.TIME_UNSET, false);
    callback.onPrepared(this);
  }

  @Override
  public void maybeThrowPrepareError() throws IOException {
    loader.maybeThrowError();
  }

  @Override
  public TrackGroupArray getTrackGroups() {
    return trackGroups;
  }

  @Override
  public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                           boolean[] streamResetFlags, long positionUs) {
    // Streams that lost their selection, or may not be kept, are dropped and disabled first. Then
    // every selection still without a stream gets a new one with its reset flag set. The position
    // is returned unchanged.
    for (int i = 0; i < selections.length; i++) {
      if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
        trackEnabled[((TrackStream) streams[i]).track] = false;
        streams[i] = null;
      }
      if (streams[i] == null && selections[i] != null) {
        int track = trackGroups.indexOf(selections[i].getTrackGroup());
        trackEnabled[track] = true;
        streams[i] = new TrackStream(track);
        streamResetFlags[i] = true;
      }
    }
    return positionUs;
  }

  @Override
  public void discardBuffer(long positionUs, boolean toKeyframe) {
    // Disabled tracks are discarded past their read position, since the last argument stops at it
    // only for enabled ones.
    for (int i = 0; i < sampleQueues.length; i++)
      sampleQueues[i].discardTo(positionUs, toKeyframe, trackEnabled[i]);
  }

  @Override
  public long readDiscontinuity() {
    return C.TIME_UNSET;
  }

  @Override
  public long seekToUs(long positionUs) {
    // A seek stays in the buffer only when no reset is pending and every queue holds the position.
    // If a queue holds 10 s to 20 s, a seek to 15 s stays, while a seek to 40 s restarts the
    // extractor.
    boolean inBuffer = pendingResetPositionUs == C.TIME_UNSET;
    for (SampleQueue queue : sampleQueues)
      inBuffer &= queue.seekTo(positionUs, false);
    if (inBuffer)
      return positionUs;
    pendingResetPositionUs = positionUs;
    // Cancelling first lets onLoadCanceled call resetAndLoad once the loader thread has stopped
    // writing into the queues.
    if (loader.isLoading())
      loader.cancelLoading();
    else
      resetAndLoad();
    return positionUs;
  }

  private void resetAndLoad() {
    for (SampleQueue queue : sampleQueues)
      queue.reset();
    long positionUs = pendingResetPositionUs;
    // Cleared before the load restarts, so the streams start reading again from the fresh queues.
    pendingResetPositionUs = C.TIME_UNSET;
    // Reopened because the cancelled load may have left the gate closed.
    loadCondition.open();
    startLoading(positionUs);
  }

  @Override
  public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    // Seeks land at the requested time, with no snapping to sync points.
    return positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    if (loadingFinished)
      return C.TIME_END_OF_SOURCE;
    if (pendingResetPositionUs != C.TIME_UNSET)
      return pendingResetPositionUs;
    // Takes the latest queued sample of the enabled tracks. If an enabled audio queue ends at 12
    // s, the result is 12 s. With nothing queued it is 0.
    long largest = Long.MIN_VALUE;
    for (int i = 0; i < sampleQueues.length; i++)
      if (trackEnabled[i])
        largest = Math.max(largest, sampleQueues[i].getLargestQueuedTimestampUs());
    return largest == Long.MIN_VALUE ? 0 : largest;
  }

  @Override
  public long getNextLoadPositionUs() {
    return loadingFinished ? C.TIME_END_OF_SOURCE : getBufferedPositionUs();
  }

  @Override
  public boolean continueLoading(long positionUs) {
    // Returns false when the media has ended or no load is running. Otherwise it lets the paused
    // loader read its next chunk.
    if (loadingFinished || !loader.isLoading())
      return false;
    loadCondition.open();
    return true;
  }

  @Override
  public boolean isLoading() {
    // A running load with a closed gate is idle, waiting for the player, and so does not count as
    // loading.
    return loader.isLoading() && loadCondition.isOpen();
  }

  @Override
  public void reevaluateBuffer(long positionUs) {
  }

  // Loader.Callback

  @Override
  public void onLoadCompleted(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
    // Reached when load() returns because readSample found no more samples, so the buffer now
    // extends to the end of the source.
    loadingFinished = true;
    if (callback != null)
      callback.onContinueLoadingRequested(this);
  }

  @Override
  public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
    // The parameter shadows the field. Only a cancel caused by a seek, and not by release,
    // restarts loading.
    if (!released && pendingResetPositionUs != C.TIME_UNSET)
      resetAndLoad();
  }

  @Override
  public Loader.LoadErrorAction onLoadError(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
                                            IOException error, int errorCount) {
    // Each error is reported to the event dispatcher, and the policy chooses the delay. TIME_UNSET
    // makes the error fatal, and maybeThrowError then rethrows it.
    LoadEventInfo info = new LoadEventInfo(LoadEventInfo.getNewId(), new DataSpec(uri), elapsedRealtimeMs);
    MediaLoadData data = new MediaLoadData(C.DATA_TYPE_MEDIA);
    eventDispatcher.loadError(info, data, error, false);
    long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(info, data, error, errorCount));
    return retryDelayMs == C.TIME_UNSET ? Loader.DONT_RETRY_FATAL : Loader.createRetryAction(false, retryDelayMs);
  }

  private final class TrackStream implements SampleStream {
    final int track;

    TrackStream(int track) {
      this.track = track;
    }

    @Override
    public boolean isReady() {
      // A stream is never ready while a seek reset is pending, so renderers wait for the restarted
      // queues.
      return pendingResetPositionUs == C.TIME_UNSET && sampleQueues[track].isReady(loadingFinished);
    }

    @Override
    public void maybeThrowError() throws IOException {
      loader.maybeThrowError();
    }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
      if (pendingResetPositionUs != C.TIME_UNSET)
        return C.RESULT_NOTHING_READ;
      return sampleQueues[track].read(formatHolder, buffer, readFlags, loadingFinished);
    }

    @Override
    public int skipData(long positionUs) {
      // Skips the samples before positionUs that are already queued. At the end of the media this
      // can reach the last sample.
      int count = sampleQueues[track].getSkipCount(positionUs, loadingFinished);
      sampleQueues[track].skip(count);
      return count;
    }
  }

  /** Opens the extractor at a position and writes its samples into the sample queues. */
  final class ExtractingLoadable implements Loader.Loadable {
    private final long positionUs;
    /**
     * Volatile because cancelLoad runs on the player's thread while load() reads this on the
     * loader thread.
     */
    private volatile boolean canceled;

    ExtractingLoadable(long positionUs) {
      this.positionUs = positionUs;
    }

    @Override
    public void cancelLoad() {
      // Opening the gate wakes a load() blocked in block() so it can see the cancel and leave.
      canceled = true;
      loadCondition.open();
    }

    @Override
    public void load() throws IOException {
      DTMediaExtractor extractor = new DTMediaExtractor();
      try {
        extractor.setDataSource(context, uri, headers);
        // A load restarted by a seek reuses the queues that onTracksReady installed.
        SampleQueue[] queues = sampleQueues;
        if (trackGroups == null) {
          int count = extractor.getTrackCount();
          Format[] formats = new Format[count];
          long duration = C.TIME_UNSET;
          queues = new SampleQueue[count];
          for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            formats[i] = toFormat(format);
            if (format.containsKey(MediaFormat.KEY_DURATION))
              duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
            queues[i] = SampleQueue.createWithoutDrm(allocator);
            queues[i].format(formats[i]);
          }
          // Effectively final copies for the posted lambda.
          SampleQueue[] made = queues;
          long durationUs = duration;
          handler.post(() -> onTracksReady(made, formats, durationUs));
        }
        // A restart seeks the extractor, while a load from 0 reads from the start.
        if (positionUs > 0)
          extractor.seekTo(positionUs);

        // One direct buffer is reused for every sample, so each sample's bytes are copied out
        // before the next read.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSizeBytes);
        DTMediaExtractor.SampleInfo info = new DTMediaExtractor.SampleInfo();
        long bytesSinceCheck = 0;
        while (!canceled) {
          try {
            loadCondition.block();
          } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
          }
          // Checked again because cancelLoad opens the gate to wake this thread.
          if (canceled)
            break;
          buffer.clear();
          // Returning here ends the load normally, which leads to onLoadCompleted.
          if (!extractor.readSample(buffer, info))
            return;
          int size = buffer.remaining();
          byte[] data = new byte[size];
          buffer.get(data);
          queues[info.getIndex()].sampleData(new ParsableByteArray(data), size);
          // Only the key-frame bit of the extractor's flags is kept. An offset of 0 marks the
          // sample as ending at the last byte just written.
          queues[info.getIndex()].sampleMetadata(info.getTime(), info.getFlags() & C.BUFFER_FLAG_KEY_FRAME, size, 0, null);
          // Once a buffer's worth is read, wait until the player asks for more.
          bytesSinceCheck += size;
          // If bufferSizeBytes is 65536 and samples are 4000 bytes each, the 17th sample brings
          // the count to 68000, which closes the gate and resets the count.
          if (bytesSinceCheck >= bufferSizeBytes) {
            bytesSinceCheck = 0;
            loadCondition.close();
            handler.post(() -> { if (!released && callback != null) callback.onContinueLoadingRequested(DTMediaPeriod.this); });
          }
        }
      } finally {
        // The extractor is released on end, cancel or error alike.
        extractor.release();
      }
    }
  }

  /** The player's format of an extractor track (mime type, audio layout, codec data). */
  static Format toFormat(MediaFormat format) {
    Format.Builder builder = new Format.Builder().setSampleMimeType(format.getString(MediaFormat.KEY_MIME));
    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
      builder.setChannelCount(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE))
      builder.setSampleRate(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING))
      builder.setPcmEncoding(format.getInteger(MediaFormat.KEY_PCM_ENCODING));
    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
      builder.setMaxInputSize(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
    ArrayList<byte[]> initializationData = new ArrayList<>();
    // Reads csd-0, csd-1 and so on, stopping at the first missing index. duplicate() leaves the
    // MediaFormat's own buffer position unmoved.
    for (int i = 0; format.containsKey("csd-" + i); i++) {
      ByteBuffer csd = format.getByteBuffer("csd-" + i);
      byte[] bytes = new byte[csd.remaining()];
      csd.duplicate().get(bytes);
      initializationData.add(bytes);
    }
    return builder.setInitializationData(initializationData).build();
  }
}

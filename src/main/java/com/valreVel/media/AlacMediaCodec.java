/*
 * Adapts a native decoder to Media3's MediaCodecAdapter interface and runs the decoding on its own
 * audio-priority thread. configure builds the native decoder from the csd-0 buffer, sizes four
 * input and four output slots from the returned Config, and marks a format change as pending. The
 * factory then starts the decode thread. The player claims an input slot, fills it and queues it;
 * the decode loop takes it from inputQueue, decodes into a free output slot and puts that slot on
 * outputQueue, where dequeueOutputBufferIndex hands it out until releaseOutputBuffer frees it.
 * Wherever both a slot array and a slot are locked, the array's lock is taken first.
 */
package com.valreVel.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.NativeLibraryLoader;
import unnamed.bq;

public class AlacMediaCodec implements MediaCodecAdapter {
  private static final String TAG = "AlacMediaCodec";

  /**
   * Set by the static initializer and stays false when loading throws UnsatisfiedLinkError;
   * isNativeLoaded exposes it.
   */
  public static boolean nativeLoaded = false;

  static {
    // A link failure is logged, not rethrown, so the class still loads even though its native
    // methods cannot work.
    try {
      nativeLoaded = NativeLibraryLoader.load();
    } catch (UnsatisfiedLinkError error) {
      Log.e(TAG, "error loading native library", error);
    }
  }

  /**
   * configure and release call nativeDispose only when this is nonzero; this class only reads it.
   */
  private long mNativeHandle = 0;
  private native void nativeCreate();
  private native void nativeDispose();
  private native Config nativeConfigure(byte[] magicCookie);
  private native int nativeDecode(ByteBuffer in, ByteBuffer out);

  /**
   * Holds the same ByteBuffer objects as the slots, in slot order, so getInputBuffer(i) and
   * getOutputBuffer(i) return the buffer of slot i.
   */
  public ArrayList<ByteBuffer> inputBuffers = null;
  public ArrayList<ByteBuffer> outputBuffers = null;

  /**
   * One reusable buffer plus the bookkeeping for one input or output index. inUse marks a slot as
   * handed out, and a slot can be claimed only while inUse is false and state is 0.
   */
  public static class DecodeSlot {
    public int index;
    public boolean inUse;
    // 0: idle, 1: queued for decoding (input) or holding decoded data (output)
    public int  state;
    public int  flags;
    public long presentationTimeUs;
    public ByteBuffer buffer;

    public DecodeSlot(int index, int bufSize) {
      this.index = index;
      // The buffer is direct and in native byte order, which is the form JNI code can address in
      // place.
      this.buffer = ByteBuffer
          .allocateDirect(bufSize)
          .order(ByteOrder.nativeOrder());
    }
  }

  public DecodeSlot[] inputSlots     = null;
  public DecodeSlot[] outputSlots    = null;
  /**
   * Each queue's capacity equals its slot count, and a slot is queued only while its state is 1,
   * so put never blocks.
   */
  public ArrayBlockingQueue<DecodeSlot> inputQueue  = null;
  public ArrayBlockingQueue<DecodeSlot> outputQueue = null;

  /**
   * configure sets this so that the next dequeueOutputBufferIndex reports
   * INFO_OUTPUT_FORMAT_CHANGED once, before any output.
   */
  public boolean  formatChangePending = false;
  public Thread   decodeThread = null;
  public Config   config = null;

  /**
   * Filled by nativeConfigure. The input fields size the input buffers, and the out fields size
   * the output buffers and drive getOutputFormat.
   */
  public static class Config {
    //input
    int frameLength;
    int compatibleVersion;
    int bitDepth;
    int pb;
    int mb;
    int kb;
    int numChannels;
    int maxRun;
    int maxFrameBytes;
    int avgBitRate;
    int sampleRate;

    //output
    int outBitDepth;
    int outSampleRate;
    int outNumChannels;

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("Config { ");
      b.append("frameLength=").append(frameLength).append(", ");
      b.append("compatibleVersion=").append(compatibleVersion).append(", ");
      b.append("bitDepth=").append(bitDepth).append(", ");
      b.append("pb=").append(pb).append(", ");
      b.append("mb=").append(mb).append(", ");
      b.append("kb=").append(kb).append(", ");
      b.append("numChannels=").append(numChannels).append(", ");
      b.append("maxRun=").append(maxRun).append(", ");
      b.append("maxFrameBytes=").append(maxFrameBytes).append(", ");
      b.append("avgBitRate=").append(avgBitRate).append(", ");
      b.append("sampleRate=").append(sampleRate).append(", ");
      b.append("outBitDepth=").append(outBitDepth).append(", ");
      b.append("outSampleRate=").append(outSampleRate).append(", ");
      b.append("outNumChannels=").append(outNumChannels);
      b.append(" }");
      return b.toString();
    }
  }

  /**
   * A codec counts as started while a decode thread exists; most adapter calls throw
   * IllegalStateException otherwise.
   */
  public final boolean isStarted() {
    return decodeThread != null;
  }

  public void start2() {
    startDecodeThread();
  }

  /**
   * Needs configure to have run first, because the loop reads the queues and slot arrays that
   * configure creates.
   */
  public final void startDecodeThread() {
    if (decodeThread != null) {
      throw new IllegalStateException("already started");
    }
    decodeThread = new Thread(decodeLoop);
    decodeThread.start();
  }

  public final void stopDecodeThread() {
    if (decodeThread == null) {
      throw new IllegalStateException("already stopped");
    }

    // The interrupt wakes the loop from take() or wait(), and join waits for it to exit, so flush
    // can reset slots while the loop is no longer touching them.
    decodeThread.interrupt();
    try {
      decodeThread.join();
    } catch (InterruptedException e) {
      Log.e(TAG, "join interrupted", e);
    }
    decodeThread = null;
  }

  public Runnable decodeLoop = new Runnable() {
    @Override
    public void run() {
      Thread t = Thread.currentThread();

      Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

      while (!t.isInterrupted()) {
        try {
          // Blocks until queueInputBuffer puts a slot on the queue.
          DecodeSlot input = inputQueue.take();

          DecodeSlot output;
          // Waits while all output slots are claimed or hold data; releaseOutputBuffer notifies on
          // outputSlots when it frees one.
          synchronized (outputSlots) {
            while ( (output = findFreeOutputSlot()) == null) {
              outputSlots.wait();
            }
          }

          // Resets position to 0 and limit to capacity before decoding; bufInfo later takes its
          // offset and size from the position and limit left here.
          output.buffer.clear();
          // Flags and timestamp pass through unchanged, so an end-of-stream marker reaches the
          // player even when there is no data.
          output.flags = input.flags;
          output.presentationTimeUs = input.presentationTimeUs;

          int inSize = input.buffer.limit() - input.buffer.position();
          // Empty input, such as size 0 with only the end-of-stream flag, yields an empty output
          // buffer without calling nativeDecode.
          if (inSize > 0) {
            int result = nativeDecode(input.buffer, output.buffer);
            // On a decode error the frame becomes empty output, and the loop carries on.
            if (result != 0) {
              Log.e(TAG, "nativeDecode error: " + result);
              output.buffer.limit(0);
            }
          }
          else {
            output.buffer.limit(0);
          }
          // Putting the input slot back to state 0 makes it claimable again, and the notify wakes
          // a dequeueInputBufferIndex that is waiting on inputSlots.
          synchronized (inputSlots) {
            synchronized (input) {
              input.state = 0;
              inputSlots.notify();
            }
          }

          synchronized (outputSlots) {
            synchronized (output) {
              // inUse is still true from findFreeOutputSlot, so with state 1 the slot cannot be
              // claimed again until releaseOutputBuffer frees it.
              output.state = 1;
              outputQueue.put(output);
            }
          }
        } catch (InterruptedException e) {
          // take() and wait() clear the interrupt flag when they throw; setting it again ends the
          // while loop.
          t.interrupt();
        }
      }
    }
  };

  @Override
  public void flush() {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }

    // The thread is stopped before the reset so it cannot be partway through moving a slot.
    stopDecodeThread();

    synchronized(inputSlots) {
      // Discards pending inputs and decoded outputs and returns every slot to free, including
      // slots the player still holds.
      inputQueue.clear();

      for (int i = 0; i < inputSlots.length; ++i) {
        DecodeSlot slot = inputSlots[i];
        synchronized (slot) {
          slot.inUse = false;
          slot.state = 0;
        }
      }
    }

    synchronized(outputSlots) {
      outputQueue.clear();

      for (int i = 0; i < outputSlots.length; ++i) {
        DecodeSlot slot = outputSlots[i];
        synchronized (slot) {
          slot.inUse = false;
          slot.state = 0;
        }
      }
    }

    startDecodeThread();
  }

  @Override
  public void release() {
    // Release works whether or not the thread was started, for example after configure threw
    // inside the factory.
    if (decodeThread != null) {
      stopDecodeThread();
    }

    if (mNativeHandle != 0) {
      nativeDispose();
    }
  }

  @Override
  public void setVideoScalingMode(int scalingMode) {
    Log.d(TAG, "setVideoScalingMode mode=" + scalingMode);
  }

  @Override
  public void setParameters(Bundle params) {
    Log.d(TAG, "setParameters params=" + params);
  }

  @Override
  public int dequeueInputBufferIndex() {
    return dequeueInputBufferIndex(0);
  }

  public final int dequeueInputBufferIndex(long timeoutUs) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }

    synchronized (inputSlots) {
      int index = findFreeInputSlot();
      if (index == -1) {
        // A zero timeout returns -1 at once, a negative one waits without limit, and a positive
        // one waits once and then retries once. If another caller takes the slot after the notify,
        // the retry still yields -1.
        if (timeoutUs != 0) {
          try {
            if (timeoutUs < 0) {
              inputSlots.wait();
            }
            else {
              // Splits the microsecond timeout into wait's two arguments; 2500 becomes wait(2,
              // 500).
              inputSlots.wait(timeoutUs / 1000, (int)(timeoutUs - 1000 * (timeoutUs / 1000)));
            }
          } catch (InterruptedException e) {
            // Restores the interrupt flag, and the retry below still runs.
            Thread.currentThread().interrupt();
          }
          index = findFreeInputSlot();
        }
      }
      return index;
    }
  }

  @Override
  public ByteBuffer getInputBuffer(int index) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    return inputBuffers.get(index);
  }

  @Override
  public ByteBuffer getOutputBuffer(int index) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
    return outputBuffers.get(index);
  }

  /**
   * Claims the first slot that is neither handed out nor waiting to be decoded. It sets inUse
   * before returning, so two callers never get the same index.
   */
  public final int findFreeInputSlot() {
    for (int i = 0; i < inputSlots.length; ++i) {
      DecodeSlot slot = inputSlots[i];
      synchronized (slot) {
        if ( (slot.inUse == false) && (slot.state == 0) ) {
          slot.inUse = true;
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * The decode loop calls this while holding the outputSlots lock.
   */
  public final DecodeSlot findFreeOutputSlot() {
    for (int i = 0; i < outputSlots.length; ++i) {
      DecodeSlot slot = outputSlots[i];
      synchronized (slot) {
        if ( (slot.inUse == false) && (slot.state == 0) ) {
          slot.inUse = true;
          return slot;
        }
      }
    }

    return null;
  }

  @Override
  public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }

    synchronized (inputSlots) {
      DecodeSlot slot = inputSlots[index];
      synchronized (slot) {
        // Accepts only an index that dequeueInputBufferIndex returned and that has not been queued
        // yet; anything else is logged and ignored.
        if ( (slot.inUse == false) || (slot.state != 0) ) {
          Log.e(TAG, "queueInputBuffer index=" + index + " has invalid state");
          return;
        }
        // The limit is set before the position because a position beyond the old limit would
        // throw; with offset 0 and size 100, the limit becomes 100 and then the position 0.
        slot.buffer.limit(offset + size);
        slot.buffer.position(offset);
        slot.presentationTimeUs = presentationTimeUs;
        // Keeps only the end-of-stream bit and drops every other flag.
        slot.flags = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // State 1 with inUse false keeps the slot out of findFreeInputSlot until the decode loop
        // sets its state back to 0.
        slot.state = 1;
        slot.inUse = false;
        try {
          inputQueue.put(slot);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public void queueSecureInputBuffer(int index, int offset, bq info, long presentationTimeUs, int flags) {
    Log.d(TAG, "queueSecureInputBuffer index=" + index);
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }


  }

  @Override
  public boolean needsReconfiguration() {
    return false;
  }

  @Override
  public void setOutputSurface(Surface surface) {
    Log.d(TAG, "setOutputSurface");

  }

  @Override
  public MediaFormat getOutputFormat() {
    // Reads config, so configure must have run; the format describes the PCM given by the out
    // fields.
    MediaFormat fmt =
        MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
            config.outSampleRate,
            config.outNumChannels);
    // 16-bit output is reported as integer PCM and 32-bit as float PCM; any other depth throws.
    switch (config.outBitDepth) {
      case 16:
        fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        break;
      case 32:
        fmt.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
        break;
      default:
        throw new IllegalStateException("invalid outBitDepth " + config.outBitDepth);
    }
    return fmt;
  }

  @Override
  public int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufInfo) {
    return dequeueOutputBufferIndex(bufInfo, 0);
  }

  public final int dequeueOutputBufferIndex(MediaCodec.BufferInfo bufInfo,
                                            long timeoutUs) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }

    // Returned once after configure, before any buffer, so the player reads getOutputFormat before
    // it reads data.
    if (formatChangePending) {
      formatChangePending = false;
      return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
    }

    try {
      DecodeSlot output = null;
      // Uses the same timeout rules as input: 0 polls, a negative value blocks, and a positive
      // value waits up to that many microseconds.
      if (timeoutUs == 0) {
        output = outputQueue.poll();
      }
      else if (timeoutUs < 0) {
        output = outputQueue.take();
      }
      else {
        output = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
      }

      if (output != null) {
        synchronized (output) {
          int bufOffset = output.buffer.position();
          int bufSize = output.buffer.limit() - bufOffset;
          bufInfo.set(bufOffset, bufSize, output.presentationTimeUs, output.flags);
          // The slot stays claimed until releaseOutputBuffer.
          output.inUse = true;
          return output.index;
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    // Also returned when nothing arrived in time or the wait was interrupted.
    return MediaCodec.INFO_TRY_AGAIN_LATER;
  }

  @Override
  public void releaseOutputBuffer(int index, boolean render) {
    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }

    synchronized (outputSlots) {
      DecodeSlot slot = outputSlots[index];
      synchronized (slot) {
        // Only a slot handed out with data in it (inUse true and state 1) can be released;
        // anything else is logged and ignored.
        if ( (slot.inUse == false) || (slot.state != 1) ) {
          Log.e(TAG, "releaseOutputBuffer index=" + index + " has invalid state");
          return;
        }
        slot.inUse = false;
        slot.state = 0;
        // Wakes the decode loop if it is waiting for a free output slot.
        outputSlots.notify();
      }
    }
  }

  @Override
  public void releaseOutputBuffer(int index, long renderTimestampNs) {
    Log.d(TAG, "releaseOutputBuffer "
        + "index=" + index
        + ", renderTimestampNs=" + renderTimestampNs);

    if (!isStarted()) {
      throw new IllegalStateException("not started");
    }
  }

  @Override
  public void setOnFrameRenderedListener(MediaCodecAdapter.OnFrameRenderedListener listener, Handler handler) {
    Log.d(TAG, "setOnFrameRenderedListener");
  }

  final static public class CodecFactory implements MediaCodecAdapter.Factory {

    @Override
    public final MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration args) {
      // If configure or start2 throws a RuntimeException, the partly built adapter is released
      // before the exception is rethrown.
      AlacMediaCodec c = null;
      try {
        c = new AlacMediaCodec();
        c.configure(args.mediaFormat, args.surface, args.crypto, args.flags);
        c.start2();
        return c;
      }
      catch (RuntimeException e) {
        if (c != null) {
          c.release();
        }
        throw e;
      }
    }
  }

  public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
    if (mNativeHandle != 0) {
      nativeDispose();
    }

    nativeCreate();

    // nativeConfigure receives the whole backing array of csd-0, and a null Config means it
    // rejected those bytes.
    ByteBuffer magicCookie = format.getByteBuffer("csd-0");

    config = nativeConfigure(magicCookie.array());

    if (config == null) {
      Log.e(TAG, "nativeConfigure failed");
      throw new IllegalArgumentException("bad magic cookie");
    }

    // Negative sizes are rejected here because the buffer sizes below are derived from them.
    if (config.frameLength < 0 || config.numChannels < 0 || config.bitDepth < 0
        || config.outNumChannels < 0 || config.outBitDepth < 0) {
      Log.e(TAG, "nativeConfigure returned invalid config " + config);
      throw new IllegalArgumentException("bad magic cookie");
    }

    // Example: with frameLength 4096, 2 channels and bitDepth 16, each input buffer is 4096*2*2+8
    // = 16392 bytes. With 2 output channels at 16 bits, each output buffer is 16384 bytes (32768
    // at 32 bits). Products are computed in long and then checked.
    final int numSamples           = checkedBufferSize((long) config.frameLength * config.outNumChannels);
    final int bytesPerOutputSample = (config.outBitDepth / 8);
    final int maxInputSize         = checkedBufferSize(
        ((long) checkedBufferSize((long) config.frameLength * config.numChannels) * (config.bitDepth / 8)) + 8);

    final int outBufSize = checkedBufferSize((long) numSamples * bytesPerOutputSample);

    // Four slots on each side; the queues below get the same capacity.
    inputSlots = new DecodeSlot[4];
    inputBuffers = new ArrayList<ByteBuffer>();
    for (int i = 0; i < inputSlots.length; ++i) {
      inputSlots[i] = new DecodeSlot(i, maxInputSize);
      inputBuffers.add(inputSlots[i].buffer);
    }

    outputSlots = new DecodeSlot[4];
    outputBuffers = new ArrayList<ByteBuffer>();
    for (int i = 0; i < outputSlots.length; ++i) {
      outputSlots[i] = new DecodeSlot(i, outBufSize);
      outputBuffers.add(outputSlots[i].buffer);
    }

    inputQueue  = new ArrayBlockingQueue<DecodeSlot>(inputSlots.length);
    outputQueue = new ArrayBlockingQueue<DecodeSlot>(outputSlots.length);

    // configure does not start the thread; CodecFactory calls start2 afterward.
    formatChangePending = true;
  }

  private static int checkedBufferSize(long size) {
    // Rejects any size outside 0 to Integer.MAX_VALUE with the same bad magic cookie error, so
    // 3000000000 throws instead of wrapping to a negative int.
    if (size < 0 || size > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("bad magic cookie");
    }
    return (int) size;
  }

  public static boolean isNativeLoaded() {
    return nativeLoaded;
  }
}

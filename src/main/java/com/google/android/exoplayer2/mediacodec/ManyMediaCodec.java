/*
 * Wraps a native audio decoder behind a MediaCodec-style index API and runs the decoding on a
 * background thread. configure builds the native decoder and four input and four output slots,
 * each with a direct little-endian buffer. start2 launches decodeLoop, which takes queued input
 * slots, waits for a vacant output slot, decodes into it and publishes it on outputQueue. Callers
 * cycle through dequeueInputBufferIndex, getInputBuffer, queueInputBuffer,
 * dequeueOutputBufferIndex and releaseOutputBuffer. Slot state and owned flags are shared with the
 * thread: each slot's monitor guards them, and the slot arrays' monitors carry wait/notify, taken
 * array first, then slot.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.MediaCodecBase;
import unnamed.NativeLibraries;

// NOTE: manymedia codec ignores configured surface always and doesn't actually decode video
public class ManyMediaCodec extends MediaCodecBase {
    private static final String TAG = "ManyMediaCodec";

    /**
     * Holds one codec buffer slot together with its state.
     */
    public static class CodecBuffer {
        // the same index as in inputSlots / outputSlots
        public int index;
        // the state of this buffer:
        // NOTE: state should be changed only while this object is locked
        public int state;
        // is this buffer owned by some one
        public boolean owned;
        /**
         * Copied from the input slot to the output slot by the decode loop and returned through
         * BufferInfo.
         */
        public long presentationTimeUs;
        /**
         * For input slots only the end-of-stream bit survives queueInputBuffer; the decode loop
         * copies it to the output slot.
         */
        public int flags;
        /**
         * The same object sits at this index in inputBuffers or outputBuffers, so what the caller
         * writes there is what the decode loop reads.
         */
        public ByteBuffer buffer;

        /**
         * A new slot is vacant (state 0) and unowned, so findFreeInputSlot and pollOutputSlot can
         * pick it up straight away.
         */
        public CodecBuffer(int index, int capacity) {
            this.state = 0;
            this.index = index;
            // Allocated as a direct buffer so the native decoder can work on its memory, with
            // little-endian byte order.
            this.buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    // set once the native library has been initialized
    public static boolean nativeLoaded = false;

    /**
     * Run once from the static initializer below.
     */
    private static native void nativeInitialize();

    static {
        // Native setup runs only if NativeLibraries reports the libraries as loaded; an
        // UnsatisfiedLinkError is logged and nativeLoaded stays false, while other errors
        // propagate out of class initialization.
        try {
            if (NativeLibraries.isLoaded()) {
                ManyMediaCodec.nativeInitialize();
                nativeLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "error loading native library", e);
        }
    }

    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    private native void nativeCreate();

    private native void nativeDispose();

    /**
     * Receives the channel count and sample rate after configure has resolved them, not
     * necessarily the values in the format.
     */
    private native void nativeConfigure(MediaFormat format, int channelCount, int sampleRate);

    /**
     * The decode loop reads the output buffer's limit afterwards: a limit above zero, or end of
     * stream, publishes the slot.
     */
    private native void nativeDecode(ByteBuffer input, ByteBuffer output, boolean outputEos);

    private native void nativeFlush();

    /**
     * configure and release dispose the native decoder only when this is non-zero.
     */
    private long mNativeHandle = 0;

    // NOTE: both lists have the same number of buffers
    public ArrayList<ByteBuffer> inputBuffers = null;
    public ArrayList<ByteBuffer> outputBuffers = null;
    // references to the buffers in inputBuffers and outputBuffers
    // NOTE: access these fields with thread locking
    public CodecBuffer[] inputSlots = null;
    public CodecBuffer[] outputSlots = null;
    // ready to use buffer slots (state = 1)
    public ArrayBlockingQueue<CodecBuffer> inputQueue = null;
    public ArrayBlockingQueue<CodecBuffer> outputQueue = null;
    // whether the output format change still has to be reported
    public boolean outputFormatChanged = false;
    // decoding thread
    public Thread thread = null;
    /**
     * Because the default is non-zero, configure reads the format's channel count only if this has
     * been set to 0.
     */
    public int channelCount = 2;
    /**
     * Zero means configure takes the rate from the format and caps it at 48000; a non-zero value
     * from setSampleRate is kept.
     */
    public int sampleRate = 0;

    /**
     * Each pass moves one input slot to one output slot. Both blocking points (take and wait)
     * throw InterruptedException when stopThread interrupts, and the catch re-sets the flag so the
     * while condition ends the loop.
     */
    public Runnable decodeLoop = new Runnable() {
        @Override
        public void run() {
            Thread thisThread = Thread.currentThread();
            // Raises this thread to audio priority, since playback consumes its output.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            while (!thisThread.isInterrupted()) {
                try {
                    // blocking
                    CodecBuffer ci = inputQueue.take();
                    // blocking
                    CodecBuffer co = null;
                    // Waits on outputSlots' monitor, which releaseOutputBuffer notifies after
                    // freeing a slot; the loop re-polls to cope with wakeups that find no slot.
                    synchronized (outputSlots) {
                        while ((co = pollOutputSlot()) == null) {
                            outputSlots.wait();
                        }
                    }
                    // Resets position to 0 and limit to capacity so the decoder writes from the
                    // start of the slot.
                    co.buffer.clear();
                    co.flags = ci.flags;
                    co.presentationTimeUs = ci.presentationTimeUs;
                    boolean isOutputEos = (ci.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Empty input without end of stream: the output limit becomes 0, so the output
                    // slot is not published and stays vacant. For example, queueInputBuffer with
                    // size 0 and flags 0 yields no output.
                    if ((ci.buffer.limit() - ci.buffer.position() <= 0) && !(isOutputEos)) {
                        co.buffer.limit(0);
                    } else {
                        // blocking
                        decodeBuffer(ManyMediaCodec.this, ci.buffer, co.buffer, isOutputEos);
                    }

                    // Locks inputSlots before the slot, the same order as queueInputBuffer, and
                    // the notify wakes a caller waiting in dequeueInputBufferIndex.
                    synchronized (inputSlots) {
                        synchronized (ci) {
                            ci.state = 0;
                            inputSlots.notify(); // notify after input buffer becomes vacant
                        }
                    }
                    synchronized (outputSlots) {
                        synchronized (co) {
                            // End of stream is published even with no bytes so the caller still
                            // receives the flag; otherwise an empty slot keeps state 0 and is
                            // reused next pass.
                            if ((co.buffer.limit() > 0) || isOutputEos) {
                                co.state = 1;
                                // shouldn't block because:
                                // outputQueue.capacity == outputSlots.length
                                outputQueue.put(co);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the blocking call cleared, so the while
                    // condition sees it and the loop exits.
                    thisThread.interrupt();
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Secondary helper functions //
    ///////////////////////////////

    // find a vacant inputSlot, mark it owned and return its index, or -1
    public final int findFreeInputSlot() {
        // Scans from index 0, so the lowest vacant slot wins. Marking it owned keeps a second call
        // from returning the same index before the caller queues it.
        for (int i = 0; i < inputSlots.length; i++) {
            CodecBuffer si = inputSlots[i];
            synchronized (si) {
                if ((!si.owned) && (si.state == 0)) {
                    si.owned = true;
                    return i;
                }
            }
        }
        return -1;
    }

    // find a vacant outputSlot or return null
    // NOTE: the returned slot is not marked owned
    public final CodecBuffer pollOutputSlot() {
        // Within this class it is called from the decode loop while it holds outputSlots' monitor;
        // the slot stays vacant until the loop sets state 1.
        for (int i = 0; i < outputSlots.length; i++) {
            CodecBuffer so = outputSlots[i];
            synchronized (so) {
                if (!so.owned && so.state == 0) {
                    return so;
                }
            }
        }
        return null;
    }

    /**
     * Most API methods throw IllegalStateException unless this is true.
     */
    public final boolean isStarted() {
        return this.thread != null;
    }

    /**
     * Takes effect only if set before configure, which reads the format's rate only while this is
     * 0.
     */
    public void setSampleRate(int rate) {
        this.sampleRate = rate;
    }

    /**
     * A new Thread is built on each start because a Java thread cannot be started twice; flush
     * relies on this to restart.
     */
    public final void startThread() {
        if (this.thread != null) {
            throw new IllegalStateException("already started");
        }
        this.thread = new Thread(this.decodeLoop);
        this.thread.start();
    }

    /**
     * Interrupting wakes the loop from take or wait, and join waits for it to exit. If join itself
     * is interrupted the error is logged and the field is cleared anyway.
     */
    public final void stopThread() {
        if (this.thread == null) {
            throw new IllegalStateException("already stopped");
        }
        this.thread.interrupt();
        try {
            this.thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "join interrupted", e);
        }
        this.thread = null;
    }
    ///////////////////////////////////////////////////////////////////////////
    // API for Exoplayer //
    ///////////////////////

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // On reconfigure, the existing native decoder is disposed before a new one is created.
        if (mNativeHandle != 0) {
            nativeDispose();
        }

        nativeCreate();
        if (channelCount == 0) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (sampleRate == 0) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Example: a 96000 Hz format gives 48000, while 44100 stays 44100.
            if (sampleRate >= 48000) {
                sampleRate = 48000;
            }
        }
        nativeConfigure(format, channelCount, sampleRate);
        // wma streams get larger output buffers
        String codecName = format.getString("codec-name");
        int outputBufferSize = 8192 * 10;
        if (codecName != null && codecName.startsWith("wma")) {
            outputBufferSize = 8192 * 16;
        }

        // Each input slot holds 8192 * 8 + 32 = 65568 bytes.
        inputSlots = new CodecBuffer[4];
        inputBuffers = new ArrayList<ByteBuffer>();
        for (int i = 0; i < inputSlots.length; i++) {
            inputSlots[i] = new CodecBuffer(i, 8192 * 8 + 32);
            inputBuffers.add(inputSlots[i].buffer);
        }

        outputSlots = new CodecBuffer[4];
        outputBuffers = new ArrayList<ByteBuffer>();
        for (int i = 0; i < outputSlots.length; i++) {
            outputSlots[i] = new CodecBuffer(i, outputBufferSize);
            outputBuffers.add(outputSlots[i].buffer);
        }

        // Both capacities match the slot counts, which is what keeps the put calls in
        // queueInputBuffer and the decode loop from waiting.
        inputQueue = new ArrayBlockingQueue<CodecBuffer>(4);
        outputQueue = new ArrayBlockingQueue<CodecBuffer>(4);

        // the first dequeueOutputBufferIndex call reports the output format change
        outputFormatChanged = true;

        // the decoding thread is started separately
    }

    /**
     * Returns the index of a free input slot. If none is free, waits once for a slot to be
     * released (forever if timeoutUs is negative) and tries again; returns -1 if none is free.
     */
    @Override
    public int dequeueInputBufferIndex(long timeoutUs) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }

        synchronized (inputSlots) {
            int i = findFreeInputSlot();
            if (i != -1) {
                return i;
            }
            // Zero timeout never waits.
            if (timeoutUs == 0) {
                return -1;
            }
            try {
                if (timeoutUs < 0) {
                    inputSlots.wait();
                } else {
                    // Splits microseconds into milliseconds and leftover nanoseconds, e.g. 2500 us
                    // gives wait(2, 500000).
                    long milli = timeoutUs / 1000;
                    inputSlots.wait(milli, (int) ((timeoutUs - milli * 1000) * 1000));
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then still makes the single retry below.
                Thread.currentThread().interrupt();
            }
            return findFreeInputSlot();
        }
    }

    /**
     * Returns the index of a decoded output buffer.
     * if timeoutUs == 0, return an already available output buffer
     * if timeoutUs > 0, wait for one at most timeoutUs
     * if timeoutUs < 0, wait for one as long as it takes
     */
    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        // The first call after configure returns INFO_OUTPUT_FORMAT_CHANGED regardless of timeout
        // or queued output, so the caller reads getOutputFormat before any data.
        if (outputFormatChanged) {
            // reported once after configure
            outputFormatChanged = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }

        try {
            CodecBuffer output;
            if (timeoutUs == 0) {
                output = outputQueue.poll();
            } else if (timeoutUs < 0) {
                output = outputQueue.take(); // blocking
            } else { // timeoutUs > 0
                // blocking with timeout in microseconds
                output = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
            }
            if (output != null) {
                synchronized (output) {
                    // Offset and size come from the slot buffer's position and limit after
                    // decoding. Example: position 0 and limit 4096 give offset 0, size 4096.
                    int offset = output.buffer.position();
                    int size = output.buffer.limit() - offset;
                    info.set(offset, size, output.presentationTimeUs, output.flags);
                    output.owned = true; // so not available to callee until it releases buffer
                    return output.index;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Reached on an empty poll, a timeout or an interruption.
        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    /**
     * Stops the thread first so no slot is mid-decode while states are reset, then flushes the
     * native decoder, empties both queues and makes every slot vacant and unowned, including slots
     * the caller still held. Indices handed out before the flush can be dequeued again afterwards.
     */
    @Override
    public void flush() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        stopThread();
        nativeFlush();
        synchronized (inputSlots) {
            inputQueue.clear();
            for (int i = 0; i < inputSlots.length; i++) {
                synchronized (inputSlots[i]) {
                    inputSlots[i].owned = false;
                    inputSlots[i].state = 0;
                }
            }
        }
        synchronized (outputSlots) {
            outputQueue.clear();
            for (int i = 0; i < outputSlots.length; i++) {
                synchronized (outputSlots[i]) {
                    outputSlots[i].owned = false;
                    outputSlots[i].state = 0;
                }
            }
        }
        startThread();
    }

    /**
     * Returns the slot's own buffer; the caller writes into it and then passes offset and size to
     * queueInputBuffer.
     */
    @Override
    public ByteBuffer getInputBuffer(int index) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return inputBuffers.get(index);
    }

    /**
     * The array is new, but its elements are the slots' buffers.
     */
    @Override
    public ByteBuffer[] getInputBuffers() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return inputBuffers.toArray(new ByteBuffer[inputBuffers.size()]);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return outputBuffers.get(index);
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        return outputBuffers.toArray(new ByteBuffer[outputBuffers.size()]);
    }

    /**
     * Built from the resolved sampleRate and channelCount as raw PCM, and usable without the
     * thread running.
     */
    @Override
    public MediaFormat getOutputFormat() {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channelCount);
    }

    /**
     * The slot must be owned and vacant, as dequeueInputBufferIndex leaves it; any other state is
     * logged and ignored, and an index out of range throws. Limit is set before position because
     * ByteBuffer.position throws when the new position exceeds the current limit.
     */
    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        synchronized (inputSlots) {
            CodecBuffer si = inputSlots[index];
            synchronized (si) {
                if (!si.owned || si.state != 0) {
                    Log.e(TAG, "queueInputBuffer index=" + index + " has invalid state");
                    return;
                }
                si.buffer.limit(offset + size);
                si.buffer.position(offset);
                si.presentationTimeUs = presentationTimeUs;
                // Example: END_OF_STREAM (4) plus KEY_FRAME (1) gives 5 and is masked to 4.
                si.flags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                si.state = 1;
                // The slot now belongs to the queue; the decode loop returns it to state 0 once
                // decoded.
                si.owned = false;
                try {
                    // should be non-blocking
                    inputQueue.put(si);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        // Only logs and checks the started state; no slot or queue is touched.
        Log.d(TAG, "queueSecureInputBuffer index=" + index);

        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    @Override
    public void release() {
        if (isStarted()) {
            stopThread();
        }
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    @Override
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        // Only logs and checks the started state; the slot's flags are not changed.
        Log.d(TAG, "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);

        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
    }

    /**
     * The render argument is ignored. The slot must be owned with state 1, as
     * dequeueOutputBufferIndex leaves it; freeing it wakes the decode loop if it is waiting for an
     * output slot.
     */
    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (!isStarted()) {
            throw new IllegalStateException("not started");
        }
        synchronized (outputSlots) {
            CodecBuffer so = outputSlots[index];
            synchronized (so) {
                if (!so.owned || so.state != 1) {
                    Log.e(TAG, "releaseOutputBuffer index=" + index + " has invalid state");
                    return;
                } else {
                    so.owned = false;
                    so.state = 0;
                    // notify when a free outputSlot becomes available for us
                    outputSlots.notify();
                }
            }
        }
    }

    /**
     * Only logs; the listener is not stored.
     */
    @Override
    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener, Handler handler) {
        Log.d(TAG, "setOnFrameRenderedListener");
    }

    // NOTE: the surface is unused
    @Override
    public void setOutputSurface(Surface surface) {
        Log.d(TAG, "setOutputSurface");
    }

    @Override
    public void setParameters(Bundle params) {
        Log.d(TAG, "setParameters params=" + params);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        Log.d(TAG, "setVideoScalingMode mode=" + mode);
    }

    /**
     * Call after configure, since the loop uses the queues and slots that configure creates.
     */
    @Override
    public void start2() {
        startThread();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper functions, friendly to decoding thread //
    ///////////////////////////////////////////////////

    public static void decodeBuffer(ManyMediaCodec codec, ByteBuffer input, ByteBuffer output, boolean isOutputEos) {
        codec.nativeDecode(input, output, isOutputEos);
    }

    /**
     * The static accessors return the live arrays and queues, so any user must follow the same
     * locking order: array monitor, then slot monitor.
     */
    public static CodecBuffer[] getInputSlots(ManyMediaCodec codec) {
        return codec.inputSlots;
    }

    public static CodecBuffer[] getOutputSlots(ManyMediaCodec codec) {
        return codec.outputSlots;
    }

    public static CodecBuffer pollOutputSlot(ManyMediaCodec codec) {
        return codec.pollOutputSlot();
    }

    public static ArrayBlockingQueue getInputQueue(ManyMediaCodec codec) {
        return codec.inputQueue;
    }

    public static ArrayBlockingQueue getOutputQueue(ManyMediaCodec codec) {
        return codec.outputQueue;
    }

}

/*
 * Decodes ALAC audio behind the MediaCodecBase interface, using native calls and a background
 * decode thread. configure parses the csd-0 magic cookie into a Config, sizes four input and four
 * output Slots, and sets up the queues. Slots move in a cycle: the client dequeues an input slot,
 * fills it and queues it to pendingInputQueue. The decode thread takes it, decodes into a free
 * output slot and posts that slot to outputQueue. The client then dequeues and releases the output
 * slot. Per-slot state and inUse flags, guarded by the slot array and slot monitors, tell which
 * side holds each buffer.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.AudioFormat;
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

public class AlacMediaCodec extends MediaCodecBase {
    private static final String TAG = "AlacMediaCodec";

    // Field names are read by the native side and must not change.
    public static class Config {
        public int frameLength;
        public int compatibleVersion;
        public int bitDepth;
        public int pb;
        public int mb;
        public int kb;
        public int numChannels;
        public int maxRun;
        public int maxFrameBytes;
        public int avgBitRate;
        public int sampleRate;

        public int outBitDepth;
        public int outSampleRate;
        public int outNumChannels;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Config {").append(" ");
            builder.append("frameLength=").append(frameLength).append(", ");
            builder.append("compatibleVersion=").append(compatibleVersion).append(", ");
            builder.append("bitDepth=").append(bitDepth).append(", ");
            builder.append("pb=").append(pb).append(", ");
            builder.append("mb=").append(mb).append(", ");
            builder.append("kb=").append(kb).append(", ");
            builder.append("numChannels=").append(numChannels).append(", ");
            builder.append("maxRun=").append(maxRun).append(", ");
            builder.append("maxFrameBytes=").append(maxFrameBytes).append(", ");
            builder.append("avgBitRate=").append(avgBitRate).append(", ");
            builder.append("sampleRate=").append(sampleRate).append(", ");
            builder.append("outBitDepth=").append(outBitDepth).append(", ");
            builder.append("outSampleRate=").append(outSampleRate).append(", ");
            builder.append("outNumChannels=").append(outNumChannels);
            builder.append(" }");
            return builder.toString();
        }
    }

    /**
     * One buffer and its bookkeeping. state 0 means free or being filled, and 1 means queued or
     * holding decoded data. inUse marks a slot currently held by the client, or an output slot
     * held by the decode thread.
     */
    public static class Slot {
        public Slot(int index, int size) {
            this.index = index;
            // The direct buffer uses native byte order so nativeDecode can read and write it in
            // place.
            this.buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }

        public ByteBuffer buffer;
        /**
         * Equals the slot's position in its array, so it doubles as the buffer index given to the
         * client.
         */
        public int index;
        public int state;
        public boolean inUse;
        public long presentationTimeUs;
        public int flags;
    }

    /**
     * Set only by the static initializer, when NativeLibraries.load returns true without throwing.
     */
    public static boolean libraryLoaded = false;

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    /**
     * The static accessors here give the anonymous decodeRunnable a single way to reach this
     * instance's queues, slots and native decoder.
     */
    public static ArrayBlockingQueue getPendingInputQueue(AlacMediaCodec codec) {
        return codec.pendingInputQueue;
    }

    /**
     * Scans in array order and claims the first slot that is neither held nor queued, so the
     * lowest free index wins. Each slot is locked while its flags are tested and set, so two
     * callers cannot claim the same slot.
     */
    public final int dequeueInputIndex() {
        for (int i = 0; i < inputSlots.length; ++i) {
            Slot slot = inputSlots[i];
            synchronized (slot) {
                if (slot.inUse || slot.state != 0)
                    continue;
                slot.inUse = true;
                return i;
            }
        }

        return -1;
    }

    public static Slot[] getOutputSlots(AlacMediaCodec codec) {
        return codec.outputSlots;
    }

    /**
     * Called by the decode thread while it holds the outputSlots monitor; a null result makes it
     * wait there.
     */
    public static Slot acquireOutputSlotOf(AlacMediaCodec codec) {
        return codec.acquireOutputSlot();
    }

    public static int decode(AlacMediaCodec codec, ByteBuffer in, ByteBuffer out) {
        return codec.nativeDecode(in, out);
    }

    public static Slot[] getInputSlots(AlacMediaCodec codec) {
        return codec.inputSlots;
    }

    public static ArrayBlockingQueue getOutputQueue(AlacMediaCodec codec) {
        return codec.outputQueue;
    }

    /**
     * Marks the chosen output slot inUse before decoding starts, so a slot in mid-decode (inUse
     * true, state 0) is skipped by later scans.
     */
    public final Slot acquireOutputSlot() {
        for (int i = 0; i < outputSlots.length; ++i) {
            Slot slot = outputSlots[i];
            synchronized (slot) {
                if (slot.inUse || slot.state != 0)
                    continue;
                slot.inUse = true;
                return slot;
            }
        }

        return null;
    }

    public final boolean isStarted() {
        // Started state is the presence of the decode thread; start and flush set it, while
        // stopDecodeThread and release clear it.
        return decodeThread != null;
    }

    public final void startDecodeThread() {
        if (decodeThread != null)
            throw new IllegalStateException("already started");

        decodeThread = new Thread(decodeRunnable);
        decodeThread.start();
    }

    public final void stopDecodeThread() {
        if (decodeThread == null)
            throw new IllegalStateException("already stopped");

        // The interrupt makes the thread's blocking take or wait throw, and the loop then exits.
        // join waits so no decode is running once this returns.
        decodeThread.interrupt();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "join interrupted", e);
        }
        decodeThread = null;
    }

    @Override
    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        // A non-zero handle means an earlier native decoder exists, and it is disposed before a
        // new one is created.
        if (mNativeHandle != 0) {
            nativeDispose();
        }

        nativeCreate();
        ByteBuffer magicCookieBuf = format.getByteBuffer("csd-0");
        config = nativeConfigure(magicCookieBuf.array());
        if (config == null) {
            Log.e(TAG, "nativeConfigure failed");
            throw new IllegalArgumentException("bad magic cookie");
        }

        // Output buffers hold one frame of decoded PCM. Input buffers hold one frame at the input
        // depth plus 8 extra bytes.
        int outBufSize = bufferSize(config.frameLength, config.outNumChannels, config.outBitDepth, 0);
        int inBufSize = bufferSize(config.frameLength, config.numChannels, config.bitDepth, 8);
        if (outBufSize <= 0 || inBufSize <= 0) {
            Log.e(TAG, "invalid config " + config);
            throw new IllegalArgumentException("bad magic cookie");
        }

        // Four slots per side match the queue capacities set below. Because a slot can sit in its
        // queue only once, put never blocks.
        inputSlots = new Slot[4];
        inputBuffers = new ArrayList<>();
        for (int i = 0; i < inputSlots.length; ++i) {
            inputSlots[i] = new Slot(i, inBufSize);
            inputBuffers.add(inputSlots[i].buffer);
        }

        outputSlots = new Slot[4];
        outputBuffers = new ArrayList<>();
        for (int i = 0; i < outputSlots.length; ++i) {
            outputSlots[i] = new Slot(i, outBufSize);
            outputBuffers.add(outputSlots[i].buffer);
        }

        pendingInputQueue = new ArrayBlockingQueue<>(4);
        outputQueue = new ArrayBlockingQueue<>(4);
        // Makes the first dequeueOutputBufferIndex call report a format change before any data.
        outputFormatChanged = true;
    }

    /**
     * Returns -1 when a value is non-positive, when bitDepth is under 8, or when the size exceeds
     * int range. Example: frameLength 4096, 2 channels, bitDepth 16, extra 8 gives 4096*2*2+8 =
     * 16392. bitDepth is divided by 8 in integers, so 24 gives 3 bytes per sample.
     */
    private static int bufferSize(int frameLength, int numChannels, int bitDepth, int extra) {
        if (frameLength <= 0 || numChannels <= 0 || bitDepth < 8)
            return -1;
        long size = (long) frameLength * numChannels;
        if (size > Integer.MAX_VALUE)
            return -1;
        size = size * (bitDepth / 8) + extra;
        if (size > Integer.MAX_VALUE)
            return -1;
        return (int) size;
    }

    @Override
    public int dequeueInputBufferIndex(long timeoutUs) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // Waiting on inputSlots pairs with the decode thread's notify on the same array when it
        // frees an input slot.
        synchronized (inputSlots) {
            int index = dequeueInputIndex();
            if (index != -1)
                return index;

            // A zero timeout only polls once, with no waiting.
            if (timeoutUs == 0)
                return -1;

            try {
                if (timeoutUs < 0) {
                    inputSlots.wait();
                } else {
                    // For example, timeoutUs 2500 splits into ms 2 and a remainder of 500 us,
                    // which is passed as 500000 ns in the second wait argument.
                    long ms = timeoutUs / 1000;
                    int ns = (int) ((timeoutUs - ms * 1000) * 1000);
                    inputSlots.wait(ms, ns);
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can still see it. The method then makes
                // one more scan and may return -1.
                Thread.currentThread().interrupt();
            }

            // Only one wake-up is handled, so a notify, timeout or spurious wake-up that finds no
            // free slot returns -1.
            return dequeueInputIndex();
        }
    }

    @Override
    public int dequeueOutputBufferIndex(MediaCodec.BufferInfo info, long timeoutUs) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // Clients are expected to call getOutputFormat after receiving this code.
        if (outputFormatChanged) {
            outputFormatChanged = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }

        Slot slot = null;
        try {
            // Timeout 0 polls, a negative timeout blocks until a slot arrives, and a positive one
            // waits up to that many microseconds.
            if (timeoutUs == 0)
                slot = outputQueue.poll();
            else if (timeoutUs < 0)
                slot = outputQueue.take();
            else
                slot = outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);

            if (slot != null) {
                Slot s = slot;
                synchronized (s) {
                    // Offset and size come from the buffer's position and limit. A slot whose
                    // limit was set to 0 after clear reports size 0.
                    int offset = s.buffer.position();
                    int size = s.buffer.limit() - offset;
                    info.set(offset, size, s.presentationTimeUs, s.flags);
                    s.inUse = true;
                    return s.index;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    /**
     * Stops the decode thread first so no slot changes hands while queues are cleared. Array
     * monitors are taken before slot monitors, in the same order the decode thread uses.
     */
    @Override
    public void flush() {
        if (!isStarted())
            throw new IllegalStateException("not started");

        stopDecodeThread();

        // reclaim all input slots
        synchronized (inputSlots) {
            pendingInputQueue.clear();
            for (int i = 0; i < inputSlots.length; ++i) {
                Slot slot = inputSlots[i];
                synchronized (slot) {
                    slot.inUse = false;
                    slot.state = 0;
                }
            }
        }

        // reclaim all output slots
        synchronized (outputSlots) {
            outputQueue.clear();
            for (int i = 0; i < outputSlots.length; ++i) {
                Slot slot = outputSlots[i];
                synchronized (slot) {
                    slot.inUse = false;
                    slot.state = 0;
                }
            }
        }

        startDecodeThread();
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        return inputBuffers.get(index);
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        if (!isStarted())
            throw new IllegalStateException("not started");

        return inputBuffers.toArray(new ByteBuffer[inputBuffers.size()]);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        return outputBuffers.get(index);
    }

    @Override
    public ByteBuffer[] getOutputBuffers() {
        if (!isStarted())
            throw new IllegalStateException("not started");

        return outputBuffers.toArray(new ByteBuffer[outputBuffers.size()]);
    }

    @Override
    public MediaFormat getOutputFormat() {
        // Maps the native output depth to a PCM encoding: 16 gives 16-bit integer PCM, 32 gives
        // float PCM, and any other value throws.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                config.outSampleRate, config.outNumChannels);
        switch (config.outBitDepth) {
            case 16:
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
                break;
            case 32:
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT);
                break;
            default:
                throw new IllegalStateException("invalid outBitDepth " + config.outBitDepth);
        }
        return format;
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        // The slot must have been handed out by dequeueInputBufferIndex (inUse) and not yet queued
        // (state 0); otherwise the call is logged and ignored.
        synchronized (inputSlots) {
            Slot slot = inputSlots[index];
            synchronized (slot) {
                if (!slot.inUse || slot.state != 0) {
                    Log.e(TAG, "queueInputBuffer index=" + index + " has invalid state");
                    return;
                }

                // The limit is set before the position, so the new position never exceeds the
                // limit. Example: offset 0 and size 300 leave 300 readable bytes from position 0.
                slot.buffer.limit(offset + size);
                slot.buffer.position(offset);
                slot.presentationTimeUs = presentationTimeUs;
                // Only the end-of-stream bit survives, and the decode thread copies it to the
                // output slot.
                slot.flags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                // state 1 with inUse false keeps dequeueInputIndex from returning this slot until
                // the decode thread resets state.
                slot.state = 1;
                slot.inUse = false;

                try {
                    pendingInputQueue.put(slot);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        Log.d(TAG, "queueSecureInputBuffer index=" + index);

        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    /**
     * Stops decoding before disposing the native decoder so nativeDecode is not running during
     * disposal.
     */
    @Override
    public void release() {
        if (isStarted()) {
            stopDecodeThread();
        }
        if (mNativeHandle != 0) {
            nativeDispose();
        }
    }

    @Override
    public void releaseOutputBuffer(int index, long renderTimestampNs) {
        Log.d(TAG, "releaseOutputBuffer index=" + index +
                ", renderTimestampNs=" + renderTimestampNs);

        if (!isStarted())
            throw new IllegalStateException("not started");
    }

    @Override
    public void releaseOutputBuffer(int index, boolean render) {
        if (!isStarted())
            throw new IllegalStateException("not started");

        synchronized (outputSlots) {
            Slot slot = outputSlots[index];
            synchronized (slot) {
                // Only a slot the client got from dequeueOutputBufferIndex (inUse, state 1) can be
                // released.
                if (!slot.inUse || slot.state != 1) {
                    Log.e(TAG, "releaseOutputBuffer index=" + index + " has invalid state");
                    return;
                }

                slot.inUse = false;
                slot.state = 0;

                // Wakes the decode thread if it is waiting in acquireOutputSlotOf for a free
                // output slot.
                outputSlots.notify();
            }
        }
    }

    @Override
    public void setOnFrameRenderedListener(MediaCodec.OnFrameRenderedListener listener, Handler handler) {
        Log.d(TAG, "setOnFrameRenderedListener");
        // NOP
    }

    @Override
    public void setOutputSurface(Surface surface) {
        Log.d(TAG, "setOutputSurface");
    }

    @Override
    public void setParameters(Bundle params) {
        Log.d(TAG, "setParameters params=" + params);
        // NOP
    }

    @Override
    public void setVideoScalingMode(int mode) {
        Log.d(TAG, "setVideoScalingMode mode=" + mode);
        // NOP
    }

    @Override
    public void start() {
        startDecodeThread();
    }

    /**
     * Each loop pass takes one queued input slot, blocks until an output slot is free and decodes
     * one input into one output. It then frees the input and posts the output. Interrupts from
     * stopDecodeThread end the loop.
     */
    public Runnable decodeRunnable = new Runnable() {
        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            int error = 0;

            // Audio priority gives the decode thread higher scheduling priority than default
            // threads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

            while(!thread.isInterrupted()) {
                try {
                    Slot inputSlot = (Slot) getPendingInputQueue(AlacMediaCodec.this).take();
                    Slot outputSlot;

                    synchronized (getOutputSlots(AlacMediaCodec.this)) {
                        // Loops because the thread can wake while no output slot is free yet.
                        while ((outputSlot = acquireOutputSlotOf(AlacMediaCodec.this)) == null) {
                            getOutputSlots(AlacMediaCodec.this).wait();
                        }
                    }

                    // clear resets the position to 0 and the limit to capacity before the native
                    // decoder writes the frame.
                    outputSlot.buffer.clear();
                    outputSlot.flags = inputSlot.flags;
                    outputSlot.presentationTimeUs = inputSlot.presentationTimeUs;

                    // An empty input, such as a bare end-of-stream buffer, still yields an output
                    // slot with limit 0, so its flags and timestamp reach the client.
                    if (inputSlot.buffer.limit() - inputSlot.buffer.position() > 0) {
                        error = decode(AlacMediaCodec.this, inputSlot.buffer, outputSlot.buffer);
                        if (error != 0) {
                            Log.e(TAG, "nativeDecode error: " + error);
                            // On a decode error the frame becomes empty instead of being dropped,
                            // keeping input and output slots one to one.
                            outputSlot.buffer.limit(0);
                        }
                    } else {
                        outputSlot.buffer.limit(0);
                    }

                    // return the input slot to player engine.
                    synchronized (getInputSlots(AlacMediaCodec.this)) {
                        synchronized (inputSlot) {
                            // Resetting state frees the input slot for dequeueInputIndex, and
                            // notify wakes a client blocked in dequeueInputBufferIndex.
                            inputSlot.state = 0;
                            getInputSlots(AlacMediaCodec.this).notify();
                        }
                    }

                    // now the output slot is ready to release
                    synchronized (getOutputSlots(AlacMediaCodec.this)) {
                        synchronized (outputSlot) {
                            // state 1 lets releaseOutputBuffer accept this slot once the client
                            // has dequeued it; inUse stays true until then.
                            outputSlot.state = 1;
                            getOutputQueue(AlacMediaCodec.this).put(outputSlot);
                        }
                    }
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag cleared by the exception so the while condition
                    // ends the loop.
                    thread.interrupt();
                }
            }
        }
    };

    private native void nativeCreate();
    private native Config nativeConfigure(byte[] magicCookie);
    private native int nativeDecode(ByteBuffer in, ByteBuffer out);
    private native void nativeDispose();

    /**
     * Read by configure and release to decide whether nativeDispose is needed; no Java code here
     * assigns it after initialization.
     */
    private long mNativeHandle = 0;

    /**
     * These lists hold the same buffers as the slots, in index order, and back the getInputBuffer
     * and getOutputBuffer calls.
     */
    public ArrayList<ByteBuffer> inputBuffers = null;
    public ArrayList<ByteBuffer> outputBuffers = null;
    public Slot[] inputSlots = null;
    public Slot[] outputSlots = null;
    public ArrayBlockingQueue<Slot> pendingInputQueue = null;
    public ArrayBlockingQueue<Slot> outputQueue = null;
    public boolean outputFormatChanged = false;
    public Thread decodeThread = null;
    public Config config = null;

    static {
        try {
            // A load failure is only logged; libraryLoaded then stays false so callers can check
            // isLibraryLoaded.
            if (NativeLibraries.load()) {
                libraryLoaded = true;
            }
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "error loading native library", error);
        }
    }
}

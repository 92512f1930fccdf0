/*
 * Decodes audio through native methods on a dedicated worker thread, behind the index-based buffer
 * calls of the implemented interface. configure creates the native decoder and two pools of four
 * slots, each slot with its own direct buffer; start3 then launches the worker. Callers claim a
 * free input slot by index, fill it and queue it; the worker takes it from inputQueue, decodes
 * into a free output slot, frees the input slot and puts the output slot on outputQueue, where
 * callers dequeue and later release it. Where both locks are held, the slot array is locked before
 * the slot itself.
 */
package com.valreVel.media;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.CryptoInfo;
import unnamed.NativeSupport;
import unnamed.Config;

/**
 * Native multithreaded alternate codec support
 */
public class ManyMediaCodec implements androidx.media3.exoplayer.mediacodec.c {

	///////////////////////////////////////////////////////////////////////////////
	// Private Initialization
	///////////////////////////////////////////////////////////////////////////////

	// used by native code
	private long mNativeHandle;

	/**
	 * These hold the same ByteBuffer objects as the slots' data fields, in slot-index order, so l
	 * and n return a slot's buffer by its index.
	 */
	public ArrayList    inputBuffers;
	public ArrayList    outputBuffers;
	/**
	 * Both arrays stay null until configure builds them, so every call that locks them needs
	 * configure first.
	 */
	public BufferSlot[] inputSlots;
	public BufferSlot[] outputSlots;

	/**
	 * Each queue's capacity equals its slot count, and a slot is queued only once per pass to
	 * state 1, so put never waits for room.
	 */
	public ArrayBlockingQueue   inputQueue;
	public ArrayBlockingQueue   outputQueue;
	/**
	 * configure sets this so that the first output dequeue returns INFO_OUTPUT_FORMAT_CHANGED
	 * once, before any buffer index.
	 */
	public boolean              outputFormatChanged;

	public Thread workerThread;
	/**
	 * channelCount starts at 2, so configure reads the format's channel count only if this field
	 * was set to 0; a sampleRate of 0 means it comes from the format.
	 */
	public int channelCount = 2;
	public int sampleRate = 0;

	/**
	 * A slot is free when it is unclaimed with state 0. Input slots go free, then claimed by
	 * dequeue, then state 1 and unclaimed when queued, then free once the worker is done. Output
	 * slots go free, then state 1 when the worker queues them, then claimed when dequeued, then
	 * free when released.
	 */
	public static class BufferSlot {
		public int index;

		public ByteBuffer data;

		public int state;  // 0 free, 1 queued with data
		public boolean claimed;

		public long presentationTimeUs;
		public int flags;

		public BufferSlot(int index, int capacity) {
			this.index = index;
			this.data = ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public ManyMediaCodec() {
		inputBuffers = null;
		outputBuffers = null;
		inputSlots = null;
		outputSlots = null;
		inputQueue = null;
		outputQueue = null;
		mNativeHandle = 0;
		outputFormatChanged = false;
		workerThread = null;
	}

	/**
	 * The config argument is not read; the factory passes null.
	 */
	public ManyMediaCodec(Config config) {
		this();
	}

	/**
	 * The worker reference doubles as the started flag, and stopWorker nulls it only after join.
	 */
	private boolean isStarted() {
		return (workerThread != null);
	}

	private void startWorker() {
		if (isStarted()) {
			throw new IllegalStateException("already started");
		}
		workerThread = new Thread(workerTask);
		workerThread.start();
	}

	private void stopWorker() {
		if (!isStarted()) {
			throw new IllegalStateException("already stopped");
		}
		// The interrupt wakes the worker from take or wait; join ensures it no longer touches
		// slots before flush resets them.
		workerThread.interrupt();
		try {
			workerThread.join();
		} catch(InterruptedException _ex) {
			Log.e("ManyMediaCodec", "join interrupted", _ex);
		}
		workerThread = null;
	}

	/**
	 * The worker runs at audio thread priority until interrupted. Each pass blocks for an input
	 * slot, waits on outputSlots until j frees an output slot, decodes, frees the input slot and
	 * queues the output.
	 */
	public Runnable workerTask = new Runnable() {
		@Override
		public void run() {
			BufferSlot src; 
			BufferSlot dst; 
			Thread workerThread = Thread.currentThread();
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			
			while (!workerThread.isInterrupted()) {
				try {
					src = (BufferSlot)inputQueue.take();
					
					// lock output slots and grab a free slot
					synchronized (outputSlots) {
						// findFreeOutputSlot does not set claimed; only this thread picks output
						// slots, so the chosen slot stays reserved until its state changes.
						while ((dst = findFreeOutputSlot()) == null) {
							outputSlots.wait();
						}
					}
					
					dst.data.clear();
					dst.flags = src.flags;
					dst.presentationTimeUs = src.presentationTimeUs;

					boolean isEndOfStream = (src.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					// An input with no bytes is decoded only when it carries end of stream, so the
					// native side still sees the end.
					if (src.data.limit() - src.data.position() > 0 || isEndOfStream) {
						nativeDecode(src.data, dst.data, isEndOfStream);
					} else {
						// A limit of 0 without EOS leaves dst at state 0, so it stays free and
						// nothing is queued.
						dst.data.limit(0);  // empty input produces no output
					}
					
					// mark input buffer as no longer in use
					synchronized (inputSlots) {
						synchronized (src) {
							src.state = 0;
							// This wakes a caller waiting in dequeueInputBufferIndex for a free
							// slot.
							inputSlots.notify();
						}
					}
					
					// mark output buffer as having data and queue it
					synchronized (outputSlots) {
						synchronized (dst) {
							if (dst.data.limit() > 0 || isEndOfStream) {
								dst.state = 1;
								outputQueue.put(dst);
							}
						}
					}
				} catch(InterruptedException _ex) {
					// take and wait clear the interrupt flag when they throw; setting it again
					// lets the loop condition end the thread.
					workerThread.interrupt();
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////////////////////////////////

	private int dequeueInputBufferIndex(long timeoutUs) {
		// The result is an index already marked claimed, or -1. A timeout of 0 checks once, a
		// negative timeout waits without limit, and a positive one waits once and then rechecks.
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		synchronized(inputSlots) {
			int index = findFreeInputSlot();
			if (index == -1 && timeoutUs != 0) {
				try {
					if (timeoutUs < 0) {
						inputSlots.wait();
					} else {
						// For example, timeoutUs 2500 gives timeoutMs 2 and a second argument of
						// 500.
						long timeoutMs = timeoutUs / 1000;
						inputSlots.wait(timeoutMs, (int)(timeoutUs - timeoutMs * 1000));
					}
				} catch(InterruptedException _ex) {
					Thread.currentThread().interrupt();
				}
				// There is a single recheck, so if another caller claimed the freed slot first, -1
				// is returned before the timeout has run out.
				index = findFreeInputSlot();
			}
			return index;
		}
	}

	private int dequeueOutputBufferIndex(MediaCodec.BufferInfo info, long timeoutUs) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		if (outputFormatChanged) {
			outputFormatChanged = false;
			return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
		}
		try {
			BufferSlot slot = null;
			if (timeoutUs == 0) {
				slot = (BufferSlot)outputQueue.poll();
			} else if (timeoutUs < 0) {
				slot = (BufferSlot)outputQueue.take();
			} else {
				slot = (BufferSlot)outputQueue.poll(timeoutUs, TimeUnit.MICROSECONDS);
			}
			if (slot != null) {
				synchronized(slot) {
					// Offset and size come from the decoded buffer's position and limit; position
					// 0 with limit 4096 reports offset 0 and size 4096.
					int position = slot.data.position();
					info.set(
						position, slot.data.limit() - position, slot.presentationTimeUs, 
						slot.flags
					);
					// j accepts a release only for a slot that is claimed with state 1.
					slot.claimed = true;
					return slot.index;
				}
			}
		} catch(InterruptedException _ex) {
			Thread.currentThread().interrupt();
		}
		// The result is -1 on timeout, an empty queue or an interrupt.
		return -1;
	}

	/**
	 * This is called only while outputSlots is held; it returns the first unclaimed slot with
	 * state 0, or null.
	 */
	public final BufferSlot findFreeOutputSlot() {
		for (int i = 0; i < outputSlots.length; ++i) {
			BufferSlot buf = outputSlots[i];
			synchronized (buf) {
				if (!buf.claimed && buf.state == 0) {
					return buf;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the output search, this marks the slot claimed, reserving it for the caller until c
	 * queues it.
	 */
	private int findFreeInputSlot() {
		for (int i = 0; i < inputSlots.length; ++i) {
			BufferSlot buf = inputSlots[i];
			synchronized (buf) {
				if (!buf.claimed && buf.state == 0) {
					buf.claimed = true;
					return i;
				}
			}
		}
		return -1;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Properties
	///////////////////////////////////////////////////////////////////////////////

	public void setSampleRate(int sampleRate) {
		// Setting this before configure overrides the format's rate, since configure reads the
		// format only while this is 0.
		this.sampleRate = sampleRate;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Android MediaCodec wrapper methods
	///////////////////////////////////////////////////////////////////////////////

	@Override
	public int h() {
		return dequeueInputBufferIndex(0);
	}

	/**
	 * This queues a claimed input slot for the worker. The readable window is offset to
	 * offset+size, so offset 16 with size 1000 gives position 16 and limit 1016. Only the
	 * end-of-stream bit of flags is kept, and a slot that is unclaimed or not at state 0 is logged
	 * and left alone.
	 */
	@Override
	public void c(
		int index, int offset, int size, long presentationTimeUs, int flags
	) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		synchronized(inputSlots) {
			BufferSlot buf = inputSlots[index];
			synchronized (buf) {
				if (buf.claimed && buf.state == 0) {
					// The limit is set first because position cannot exceed the current limit,
					// which may still be smaller from earlier use.
					buf.data.limit(size + offset);
					buf.data.position(offset);
					buf.presentationTimeUs = presentationTimeUs;
					buf.flags = flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM;
					buf.state = 1;
					buf.claimed = false;

					try {
						inputQueue.put(buf);
					} catch(InterruptedException _ex) {
						Thread.currentThread().interrupt();
					}
				} else {
					Log.e("ManyMediaCodec", "queueInputBuffer index=" + index + " has invalid state");
				}
			}
		}
	}

	@Override
	public void a(
		int index, int offset, CryptoInfo info,
		long presentationTimeUs, int flags
	) {
		Log.d("ManyMediaCodec", "queueSecureInputBuffer index=" + index);
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
	}

	/**
	 * This never blocks and returns INFO_OUTPUT_FORMAT_CHANGED, a slot index or -1.
	 */
	@Override
	public int i(MediaCodec.BufferInfo info) {
		return dequeueOutputBufferIndex(info, 0);
	}

	/**
	 * A dequeued output slot goes back to the free pool, waking the worker if it waits on
	 * outputSlots; render is not read.
	 */
	@Override
	public void j(int index, boolean render) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		synchronized(outputSlots) {
			BufferSlot buf = outputSlots[index];
			synchronized (buf) {
				if (buf.claimed && buf.state == 1) {
					buf.claimed = false;
					buf.state = 0;
					outputSlots.notify();
				} else {
					Log.e("ManyMediaCodec", "releaseOutputBuffer index=" + index + " has invalid state");
				}
			}
		}
	}

	@Override
	public void g(int index, long renderTimestampNs) {
		Log.d("ManyMediaCodec", "releaseOutputBuffer index=" + index + ", renderTimestampNs=" + renderTimestampNs);
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
	}

	/**
	 * The worker is stopped only if it runs, and native disposal happens only for a nonzero
	 * handle, so the factory can call this on a partly set-up codec.
	 */
	@Override
	public void release() {
		if (isStarted()) {
			stopWorker();
		}
		if (mNativeHandle != 0 ) {
			nativeDispose();
		}
	}

	@Override
	public ByteBuffer l(int index) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		return (ByteBuffer)inputBuffers.get(index);
	}

	@Override
	public ByteBuffer n(int index) {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		return (ByteBuffer)outputBuffers.get(index);
	}

	/**
	 * The worker stops first so that no decode or queue put runs while native state is flushed and
	 * every slot is reset to free. The queues are cleared so no stale index is dequeued later, and
	 * then the worker restarts.
	 */
	@Override
	public void flush() {
		if (!isStarted()) {
			throw new IllegalStateException("not started");
		}
		stopWorker();
		nativeFlush();
		// cancel all input buffers
		synchronized(inputSlots) {
			inputQueue.clear();
			for (int i = 0; i < inputSlots.length; ++i) {
				BufferSlot buf = inputSlots[i];
				synchronized(buf) {
					buf.claimed = false;
					buf.state = 0;
				}
			}
		}
		// cancel all output buffers
		synchronized(outputSlots) {
			outputQueue.clear();
			for (int i = 0; i < outputSlots.length; ++i) {
				BufferSlot buf = outputSlots[i];
				synchronized(buf) {
					buf.claimed = false;
					buf.state = 0;
				}
			}
		}
		startWorker();
	}

	@Override
	public void b(Bundle params) {
		Log.d("ManyMediaCodec", "setParameters params=" + params);
	}

	@Override
	public void m(Surface surface) {
		Log.d("ManyMediaCodec", "setOutputSurface");
	}

	@Override
	public void e(androidx.media3.exoplayer.mediacodec.c.c listener, Handler handler) {
		Log.d("ManyMediaCodec", "setOnFrameRenderedListener");
	}

	@Override
	public boolean d() {
		return false;
	}

	@Override
	public MediaFormat f() {
		// The output is described as raw audio from the current sampleRate and channelCount, which
		// configure fills in.
		return MediaFormat.createAudioFormat("audio/raw", sampleRate, channelCount);
	}

	@Override
	public void k(int mode) {
		Log.d("ManyMediaCodec", "setVideoScalingMode mode=" + mode);
	}

	///////////////////////////////////////////////////////////////////////////////
	// Setup methods
	///////////////////////////////////////////////////////////////////////////////

	public void start3() {
		// This must follow configure, because the worker uses the queues and slots created there.
		startWorker();
	}

	public void configure(
		MediaFormat format,
		Surface surface, MediaCrypto crypto, int flags)
	{
		// Reconfiguring disposes of the previous native instance before a new one is created.
		if (mNativeHandle != 0) {
			nativeDispose();
		}
		nativeCreate();
		
		if (channelCount == 0) {
			channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		}
		
		if (sampleRate == 0) {
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			// Rates at or above 48000 are capped, so 96000 becomes 48000 while 44100 stays as it
			// is.
			if (sampleRate >= 48000) sampleRate = 48000;
		}

		nativeConfigure(format, channelCount, sampleRate);

		// Parameters for the media codecs
		final int NUM_INPUT_BUFFERS = 4;
		final int MAX_INPUT_BUFFER_SIZE = 65568;
		final int NUM_OUTPUT_BUFFERS = 4;
		int MAX_OUTPUT_BUFFER_SIZE = 81920;

		String codecName = format.getString("codec-name");

		if (codecName != null) {
			// Codec names starting with wma, or exactly wavpack, get output slots of 131072 bytes
			// instead of 81920.
			if (codecName.startsWith("wma") || "wavpack".equals(codecName)) {
				// set larger output buffer size
				MAX_OUTPUT_BUFFER_SIZE = 131072;
			}
		}

		// Allocate and initialize the buffers
		inputSlots = new BufferSlot[NUM_INPUT_BUFFERS];
		inputBuffers = new ArrayList();
		for (int i = 0; i < inputSlots.length; ++i) {
			inputSlots[i] = new BufferSlot(i, MAX_INPUT_BUFFER_SIZE);
			inputBuffers.add(inputSlots[i].data);
		}
		outputSlots = new BufferSlot[NUM_OUTPUT_BUFFERS];
		outputBuffers = new ArrayList();
		for (int i = 0; i < outputSlots.length; ++i) {
			outputSlots[i] = new BufferSlot(i, MAX_OUTPUT_BUFFER_SIZE);
			outputBuffers.add(outputSlots[i].data);
		}

		// initialize input and output queues
		inputQueue = new ArrayBlockingQueue(NUM_INPUT_BUFFERS);
		outputQueue = new ArrayBlockingQueue(NUM_OUTPUT_BUFFERS);
		outputFormatChanged = true;
	}

	private native void nativeCreate();
	private native void nativeDispose();
	private native void nativeFlush();
	private native void nativeConfigure(MediaFormat format, int channelCount, int sampleRate);
	private native void nativeDecode(
		ByteBuffer in,
		ByteBuffer out,
		boolean isEOS
	);
	
	/**
	 * This stays false when NativeSupport reports no support or linking fails.
	 */
	public static boolean nativeLoaded = false;
	
	static {
		try {
			if(NativeSupport.isAvailable()){
				nativeInitialize();
				nativeLoaded = true;
			}
		} catch(UnsatisfiedLinkError e) {
			// A link error is logged rather than rethrown, so the class still loads and
			// nativeLoaded stays false.
			Log.e("ManyMediaCodec", "error loading native library", e);
		}
	}
	
	public static boolean isNativeLoaded() {
		 return nativeLoaded;
	}
	
	/**
	 * Each call builds, configures and starts a codec. A sampleRate of -1 means no override, which
	 * leaves the codec's rate at 0 so configure takes it from the format.
	 */
	public static class CodecFactory implements androidx.media3.exoplayer.mediacodec.c.b {
		public final int sampleRate;

		public CodecFactory() {
			this(-1);
		}

		public CodecFactory(int sampleRate) {
			this.sampleRate = sampleRate;
		}

		@Override
		public androidx.media3.exoplayer.mediacodec.c a(androidx.media3.exoplayer.mediacodec.c.a configuration) {
			ManyMediaCodec codec = null;
			try {
				codec = new ManyMediaCodec(null);
				if (sampleRate != -1) {
					codec.setSampleRate(sampleRate);
				}
				codec.configure(configuration.b, configuration.d, configuration.e,
						configuration.f);
				codec.start3();
				return codec;
			} catch (RuntimeException e) {
				// If setup throws a runtime exception, the partly built codec is released before
				// the exception is rethrown.
				if (codec != null) {
					codec.release();
				}
				throw e;
			}
		}
	}

	private static native void nativeInitialize();
}

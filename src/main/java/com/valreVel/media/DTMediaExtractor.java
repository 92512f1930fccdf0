/*
 * Reads media samples through a native extractor addressed by the handle in mNativeHandle.
 * Construction creates the handle, setDataSource points it at a URI, and the track, seek and
 * readSample calls then forward to the native side with that handle. release disposes the handle,
 * zeroes it and closes any descriptor opened for a document URI. finalize calls release as a
 * fallback, and the zero check keeps a second release from disposing the handle twice.
 */
package com.valreVel.media;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

import unnamed.NativeLibraryLoader;

public class DTMediaExtractor
{
	/**
	 * Passed to readSample together with the destination buffer; the fields carry a sample's
	 * flags, index and time.
	 */
	public static class SampleInfo
	{
		public int flags;
		public int index;
		public long time;

		public int getFlags() {
			return this.flags;
		}

		public int getIndex() {
			return this.index;
		}

		public long getTime() {
			return this.time;
		}
	}

	private long mNativeHandle = 0;

	static
	{
		if (NativeLibraryLoader.isLoaded())
			nativeInitialize();
	}

	public ParcelFileDescriptor fileDescriptor = null;

	/**
	 * Default Constructor
	 */
	public DTMediaExtractor()
	{
		nativeCreate();
	}

	public void release()
	{
		if (mNativeHandle != 0)
			nativeDispose();
		if (fileDescriptor != null) {
			try {
				fileDescriptor.close();
			} catch (Exception e) {
			}
			fileDescriptor = null;
		}
	}

	public void finalize() throws Throwable
	{
		try {
			release();
		}
		finally {
			super.finalize();
		}
	}

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IllegalStateException, IllegalArgumentException, java.io.FileNotFoundException, java.io.IOException
	{
		String headerStr = null;
		// Headers are joined into one string of "Key: Value" lines, each ending in CRLF, so {A=1}
		// becomes "A: 1\r\n"; with null or empty headers headerStr stays null.
		if (headers != null && headers.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				builder.append(entry.getKey());
				builder.append(": ");
				builder.append(entry.getValue());
				builder.append("\r\n");
			}
			headerStr = builder.toString();
		}

		String uriStr;
		// File URIs reach the native side as a bare path, while every other scheme is passed as
		// the full URI string.
		if ("file".equals(uri.getScheme()))
			uriStr = uri.getPath();
		else
			uriStr = uri.toString();

		// External-storage document URIs are opened through the content resolver and passed on as
		// "pipe:" plus the descriptor number, e.g. "pipe:42". The descriptor is kept so release
		// can close it, and a second such call throws rather than replace it.
		if (uriStr.startsWith("content://com.android.externalstorage.documents/document/")) {
			if (fileDescriptor != null)
				throw new IllegalStateException("setDataSource already called");
			fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			uriStr = String.format(Locale.US, "pipe:%d", fileDescriptor.getFd());
		}

		nativeSetDataSource(uriStr, headerStr);
	}

	// The native part: NativeMediaExtractor reads the samples.
	private long nativeCreate() { return mNativeHandle = NativeMediaExtractor.create(); }
	private void nativeDispose() { NativeMediaExtractor.dispose(mNativeHandle); mNativeHandle = 0; }
	private void nativeSetDataSource(String uri, String headers) throws java.io.IOException { NativeMediaExtractor.setDataSource(mNativeHandle, uri, headers); }

	public int getTrackCount() { return NativeMediaExtractor.getTrackCount(mNativeHandle); }
	public MediaFormat getTrackFormat(int index) { return NativeMediaExtractor.getTrackFormat(mNativeHandle, index); }
	public void seekTo(long seekPosition) { NativeMediaExtractor.seekTo(mNativeHandle, seekPosition); }
	public boolean readSample(ByteBuffer dst, SampleInfo sampleInfo) throws java.io.IOException { return NativeMediaExtractor.readSample(mNativeHandle, dst, sampleInfo); }

	private static void nativeInitialize() {}
}

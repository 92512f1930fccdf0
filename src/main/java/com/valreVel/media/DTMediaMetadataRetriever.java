/*
 * Reads tags and embedded pictures from media through a native reader addressed by mNativeHandle,
 * in the order create, setDataSource, query, release. setDataSource first runs initIcu, which
 * copies an ICU data file out of the app assets into the data directory and passes that directory
 * to nativeSetIcuDir. Because icuReady is static, later instances skip this step once one attempt
 * has finished without an exception. release disposes the handle at most once and closes any
 * descriptor opened for a document URI.
 */
package com.valreVel.media;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import unnamed.ErrorReporter;
import unnamed.IoUtils;
import unnamed.NativeLibraryLoader;
import unnamed.StorageLocator;

public class DTMediaMetadataRetriever
{
	private long mNativeHandle = 0;

	static
	{
		// When the library did not load, the stack trace of the load error goes to the error
		// reporter and nativeInitialize is skipped.
		if (NativeLibraryLoader.isLoaded())
			nativeInitialize();
		else
			ErrorReporter.instance().report(Log.getStackTraceString(NativeLibraryLoader.loadError()));
	}

	public ParcelFileDescriptor fileDescriptor = null;

	public static boolean icuReady = false;

	// The native part, NativeTagReader, reads the tags without ICU data.
	private static void nativeSetIcuDir(String icuDir) {}

	/**
	 * Default Constructor
	 */
	public DTMediaMetadataRetriever()
	{
		nativeCreate();
	}

	public final void initIcu(Context context)
	{
		if (icuReady)
			return;
		InputStream inputStream = null;
		try
		{
			File baseDir = StorageLocator.getDataDir(context);
			File icuDir = new File(baseDir, "icu");
			File icuData = new File(icuDir, "icudt63l.dat");
			// The asset is copied only when the data file is missing. A failing mkdirs is only
			// logged, because it also returns false when the directory already exists, and the
			// copy is still attempted.
			if (!icuData.exists()) {
				if (!icuDir.mkdirs())
					android.util.Log.e("DTMediaMetadataRetriever", "error creating icu directory");

				inputStream = context.getAssets().open("gresk");
				if (!StorageLocator.copyToFile(inputStream, icuData))
					android.util.Log.e("DTMediaMetadataRetriever", "error copying icu data file to " + icuData.getPath());
			}
			nativeSetIcuDir(icuDir.getPath());
			// This flag is set even after a logged copy failure. Only an exception leaves it
			// false, so the next call tries again.
			icuReady = true;
		}
		catch (Exception e) {
			android.util.Log.e("DTMediaMetadataRetriever", "icu error", e);
		}
		finally {
			IoUtils.closeQuietly(inputStream);
		}
	}

	public void release()
	{
		if (mNativeHandle != 0)
			nativeDispose();
		IoUtils.closeDescriptorQuietly(fileDescriptor);
		fileDescriptor = null;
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

	public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IllegalStateException, IllegalArgumentException, java.io.FileNotFoundException
	{
		initIcu(context);

		String headerStr = null;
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
		if ("file".equals(uri.getScheme()))
			uriStr = uri.getPath();
		else
			uriStr = uri.toString();

		// Document URIs are handled as in the extractor. The descriptor is opened here, passed on
		// as "pipe:<fd>", and held by this object until release closes it.
		if (uriStr.startsWith("content://com.android.externalstorage.documents/document/")) {
			if (fileDescriptor != null)
				throw new IllegalStateException("setDataSource already called");
			fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
			uriStr = String.format(Locale.US, "pipe:%d", fileDescriptor.getFd());
		}

		nativeSetDataSource(uriStr, headerStr);
	}

	private long nativeCreate() { return mNativeHandle = NativeTagReader.create(); }
	private void nativeDispose() { NativeTagReader.dispose(mNativeHandle); mNativeHandle = 0; }
	private void nativeSetDataSource(String uri, String headers) throws IllegalStateException, IllegalArgumentException { NativeTagReader.setDataSource(mNativeHandle, uri, headers); }
	public String extractMetadata(String key) { return NativeTagReader.extractMetadata(mNativeHandle, key); }
	public byte[] getEmbeddedPicture() { return NativeTagReader.getEmbeddedPicture(mNativeHandle); }
	// No video decoder stands in for the native one: no frame.
	public byte[] getFrameAtTime(long timeUs) { return null; }

	private static void nativeInitialize() {}
}

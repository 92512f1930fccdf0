/*
 * Wraps a native encoder whose Java methods each forward to a native counterpart. The constructor
 * creates the native state, initialize passes the sample rate, channel count, bit depth and bytes
 * per sample, encode hands over length bytes of source plus a dest array and returns the native
 * result, and dispose frees the native state.
 */
package com.valreVel.media;

import android.util.Log;

import unnamed.NativeLibraryLoader;

public final class ALACEncoder
{
	private long mNativeHandle = 0;
	public static boolean nativeLoaded = false;
	static
	{
		try
		{
			if (NativeLibraryLoader.isLoaded())
				nativeLoaded = true;
		}
		catch (UnsatisfiedLinkError ule) {
			android.util.Log.e("ALACEncoder", "error loading native library", ule);
		}
	}

	/**
	 * Default Constructor
	 */
	public ALACEncoder()
	{
		nativeCreate();
	}

	public native void nativeCreate();

	public void dispose()
	{
		nativeDispose();
	}

	public native void nativeDispose();

	public void initialize(int sampleRate, int channelCount, int bitDepth, int bytesPerSample)
	{
		nativeInitialize(sampleRate, channelCount, bitDepth, bytesPerSample);
	}

	public native void nativeInitialize(int sampleRate, int channelCount, int bitDepth, int bytesPerSample);

	public int encode(byte[] source, byte[] dest, int length)
	{
		return nativeEncode(source, dest, length);
	}

	public native int nativeEncode(byte[] source, byte[] dest, int length);
}

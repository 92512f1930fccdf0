/*
 * Declares an interface of buffer-index codec operations whose methods take indices, offsets,
 * sizes, timestamps, flags, surfaces and bundles. It also nests a listener interface, a factory
 * interface and a final value class that carries six constructor arguments to the factory method.
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import unnamed.CryptoInfo;
import unnamed.FormatHolder;

public interface c {

  void a();

  void b(int index, int offset, CryptoInfo info, long presentationTimeUs, int flags);

  MediaFormat c();

  void d(Bundle params);

  void e(int index, long renderTimeStampNs);

  int f();

  void flush();

  int g(MediaCodec.BufferInfo bufferInfo);

  void h(c_2 listener, Handler handler);

  void i(int index, boolean render);

  void j(int scalingMode);

  ByteBuffer k(int index);

  void l(Surface surface);

  void m(int index, int offset, int size, long presentationTimeUs, int flags);

  ByteBuffer n(int index);

  /** Listener registered through {@link c#h}. */
  interface c_2 {
    void a(c codec, long presentationTimeUs, long nanoTime);
  }

  /** Creates {@link c} instances. */
  interface b {
    /**
     * Interface fields are implicitly public static final, so this single instance is created when
     * b is initialized; it shares its name with the method below, which Java allows.
     */
    b a = new f.b();

    c a(a configuration) throws IOException;
  }

  /** Values passed to {@link b#a(a)}. */
  final class a {

    public final d a;
    public final MediaFormat b;
    public final FormatHolder c;
    public final Surface d;
    public final MediaCrypto e;
    public final int f;

    /**
     * Stores each argument unchanged in a final field without null checks, so an instance cannot
     * change after construction.
     */
    public a(
        d codecInfo,
        MediaFormat mediaFormat,
        FormatHolder format,
        Surface surface,
        MediaCrypto crypto,
        int flags) {
      a = codecInfo;
      b = mediaFormat;
      c = format;
      d = surface;
      e = crypto;
      f = flags;
    }
  }
}

package unnamed;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link BufferedOutputStream} that can be reused. Call {@link #reset(OutputStream)} after
 * closing the stream to reprepare it with the provided wrapped output stream.
 */
public final class ReusableOutputStream extends BufferedOutputStream {

  public boolean closed;

  public ReusableOutputStream(OutputStream out) {
    super(out);
  }

  public ReusableOutputStream(OutputStream out, int size) {
    super(out, size);
  }

  /** Prepares the stream to be reused with a new wrapped output stream. */
  public void reset(OutputStream outputStream) {
    // Reuse is allowed only after close(). Resetting count discards any bytes still in the buffer.
    Assertions.checkState(closed);
    out = outputStream;
    count = 0;
    closed = false;
  }

  @Override
  public void close() throws IOException {
    // Set before flushing, so reset() works even if this close throws.
    closed = true;
    // Report only the first failure of flushing and closing.
    Throwable toThrow = null;
    try {
      flush();
    } catch (Throwable e) {
      toThrow = e;
    }
    // The wrapped stream is closed even when flush failed.
    try {
      out.close();
    } catch (Throwable e) {
      if (toThrow == null) {
        toThrow = e;
      }
    }
    if (toThrow != null) {
      // Rethrows the first failure unchanged, checked or not, without wrapping it.
      Util.sneakyThrow(toThrow);
    }
  }
}

package unnamed;

/**
 * A ring buffer of PCM bytes between one writer (the player's audio sink) and one reader (the
 * stream thread). Writes never block; waitForData blocks the reader until more data comes.
 */
public class PcmBuffer {
	public final byte[] data;
	public int readPos = 0;
	public int count = 0;

	public PcmBuffer(int capacity) {
		data = new byte[capacity];
	}

	public synchronized void reset() {
		readPos = 0;
		count = 0;
		notifyAll();
	}

	public synchronized int available() {
		return count;
	}

	public synchronized int free() {
		return data.length - count;
	}

	/**
	 * Waits until data is written or reset, at most 50 ms (callers check available() again); false
	 * when the waiting thread was interrupted.
	 */
	public synchronized boolean waitForData() {
		try {
			wait(50);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/** Copies up to length buffered bytes into dst; returns the number copied. */
	public synchronized int read(byte[] dst, int offset, int length) {
		int n = Math.min(length, count);
		for (int done = 0; done < n; ) {
			int chunk = Math.min(n - done, data.length - readPos);
			System.arraycopy(data, readPos, dst, offset + done, chunk);
			readPos = (readPos + chunk) % data.length;
			done += chunk;
		}
		count -= n;
		return n;
	}

	/** Appends up to length bytes, as many as fit; returns the number appended. */
	public synchronized int write(byte[] src, int offset, int length) {
		int n = Math.min(length, data.length - count);
		int writePos = (readPos + count) % data.length;
		for (int done = 0; done < n; ) {
			int chunk = Math.min(n - done, data.length - writePos);
			System.arraycopy(src, offset + done, data, writePos, chunk);
			writePos = (writePos + chunk) % data.length;
			done += chunk;
		}
		count += n;
		notifyAll();
		return n;
	}
}

package unnamed;

/** Builds a byte array of known size from raw bytes and big-endian ints. */
public class ByteWriter {
	public final byte[] buffer;
	public int position = 0;

	public ByteWriter(int capacity) {
		buffer = new byte[capacity];
	}

	public void writeBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, buffer, position, bytes.length);
		position += bytes.length;
	}

	public void writeInt(int value) {
		buffer[position++] = (byte) (value >> 24);
		buffer[position++] = (byte) (value >> 16);
		buffer[position++] = (byte) (value >> 8);
		buffer[position++] = (byte) value;
	}

	/** The bytes written so far. */
	public byte[] toByteArray() {
		return java.util.Arrays.copyOf(buffer, position);
	}
}

package unnamed;

/**
 * Writes big-endian fields into a byte array in place. Positions are bit offsets, as the callers
 * give them (attach(buf, 8) starts at byte 1); fields are whole bytes, so positions stay multiples
 * of 8.
 */
public class PacketWriter {
	public byte[] buffer;
	public int position;

	public PacketWriter(byte[] buffer) {
		attach(buffer, 0);
	}

	public void attach(byte[] buffer, int bitOffset) {
		this.buffer = buffer;
		seek(bitOffset);
	}

	public void seek(int bitOffset) {
		position = bitOffset / 8;
	}

	public void writeByte(int value) {
		buffer[position++] = (byte) value;
	}

	public void writeShort(int value) {
		writeByte(value >> 8);
		writeByte(value);
	}

	/** The low 32 bits of value. */
	public void writeInt(long value) {
		writeShort((int) (value >> 16));
		writeShort((int) value);
	}

	public void writeLong(long value) {
		writeInt(value >> 32);
		writeInt(value);
	}
}

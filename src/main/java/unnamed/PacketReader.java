package unnamed;

/**
 * Reads big-endian fields from a byte array. Positions are bit offsets like PacketWriter's; fields
 * are whole bytes.
 */
public class PacketReader {
	public byte[] buffer;
	public int position;

	public PacketReader(byte[] buffer) {
		this.buffer = buffer;
	}

	public void seek(int bitOffset) {
		position = bitOffset / 8;
	}

	public byte readByte() {
		return buffer[position++];
	}

	public int readUnsignedShort() {
		return ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}

	public int readInt() {
		return (readUnsignedShort() << 16) | readUnsignedShort();
	}

	public long readLong() {
		return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
	}
}

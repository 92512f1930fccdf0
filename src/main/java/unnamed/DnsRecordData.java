package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The data part of a resource record. Subclasses write their own wire form; address records also
 * hand out their address bytes.
 */
public abstract class DnsRecordData {
	/** The raw address of an A or AAAA record; null for other records. */
	public byte[] getAddress() {
		return null;
	}

	/** Writes the record data, without its length prefix. */
	public abstract void write(ByteArrayOutputStream out);
}

package unnamed;

import java.io.ByteArrayOutputStream;

/** Data of an A record: a 4-byte IPv4 address. */
public class ARecordData extends DnsRecordData {
	public byte[] address;

	public ARecordData(byte[] address) {
		this.address = address;
	}

	@Override
	public byte[] getAddress() {
		return address;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		out.write(address, 0, address.length);
	}
}

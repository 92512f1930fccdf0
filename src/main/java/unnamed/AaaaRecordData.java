package unnamed;

import java.io.ByteArrayOutputStream;

/** Data of an AAAA record: a 16-byte IPv6 address. */
public class AaaaRecordData extends DnsRecordData {
	public byte[] address;

	public AaaaRecordData(byte[] address) {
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

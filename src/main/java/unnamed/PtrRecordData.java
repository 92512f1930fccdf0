package unnamed;

import java.io.ByteArrayOutputStream;

/** Data of a PTR record: the name pointed to, such as a service instance of a browsed type. */
public class PtrRecordData extends DnsRecordData {
	public String name;

	public PtrRecordData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		DnsMessage.writeName(out, name);
	}
}

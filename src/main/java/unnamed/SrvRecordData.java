package unnamed;

import java.io.ByteArrayOutputStream;

/** Data of an SRV record: priority, weight, port and the target host of a service instance. */
public class SrvRecordData extends DnsRecordData {
	public int priority;
	public int weight;
	public int port;
	public String target;

	public SrvRecordData(int priority, int weight, int port, String target) {
		this.priority = priority;
		this.weight = weight;
		this.port = port;
		this.target = target;
	}

	public int getPort() {
		return port;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		DnsMessage.writeShort(out, priority);
		DnsMessage.writeShort(out, weight);
		DnsMessage.writeShort(out, port);
		DnsMessage.writeName(out, target);
	}
}

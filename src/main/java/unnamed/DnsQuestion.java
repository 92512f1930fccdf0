package unnamed;

/**
 * The question section entry of a DNS message: a name with the record type and class asked for.
 */
public class DnsQuestion {
	public String name;
	public DnsRecord.Type type;
	public DnsRecord.Class clazz = DnsRecord.Class.IN;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(DnsRecord.Type type) {
		this.type = type;
	}

	public void setClass(DnsRecord.Class clazz) {
		this.clazz = clazz;
	}

	public String getName() {
		return name;
	}

	/** Null when the message asked for a type this codec does not know. */
	public DnsRecord.Type getType() {
		return type;
	}
}

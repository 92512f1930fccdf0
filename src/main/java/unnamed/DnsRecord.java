package unnamed;

/**
 * A DNS resource record: owner name, type, class, time to live and the decoded record data.
 */
public class DnsRecord {
	/** Record types this codec reads and writes, with their wire codes. */
	public enum Type {
		A(1), PTR(12), TXT(16), AAAA(28), SRV(33), ANY(255);

		public final int code;

		Type(int code) {
			this.code = code;
		}

		/** Null for a type this codec does not know. */
		public static Type fromCode(int code) {
			for (Type type : values())
				if (type.code == code) return type;
			return null;
		}
	}

	/** Record classes; mDNS uses the top bit of the class field as a flag, so it is masked off. */
	public enum Class {
		IN(1);

		public final int code;

		Class(int code) {
			this.code = code;
		}

		public static Class fromCode(int code) {
			for (Class clazz : values())
				if (clazz.code == (code & 0x7fff)) return clazz;
			return null;
		}
	}

	public String name;
	public Type type;
	public Class clazz;
	public long ttl;
	public DnsRecordData data;

	public DnsRecord(String name, Type type, Class clazz, long ttl, DnsRecordData data) {
		this.name = name;
		this.type = type;
		this.clazz = clazz;
		this.ttl = ttl;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public DnsRecordData getData() {
		return data;
	}
}

package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Data of a TXT record: DNS-SD attributes, each a length-prefixed "key=value" string. A key
 * without '=' has a null value.
 */
public class TxtRecordData extends DnsRecordData {
	public Map<String, byte[]> attributes;

	public TxtRecordData(Map<String, byte[]> attributes) {
		this.attributes = attributes;
	}

	public Map<String, byte[]> getAttributes() {
		return attributes;
	}

	@Override
	public void write(ByteArrayOutputStream out) {
		if (attributes.isEmpty()) out.write(0); // an empty TXT record still holds one empty string
		for (Map.Entry<String, byte[]> attr : attributes.entrySet()) {
			byte[] key = attr.getKey().getBytes(StandardCharsets.UTF_8);
			byte[] value = attr.getValue();
			out.write(key.length + (value != null ? value.length + 1 : 0));
			out.write(key, 0, key.length);
			if (value != null) {
				out.write('=');
				out.write(value, 0, value.length);
			}
		}
	}
}

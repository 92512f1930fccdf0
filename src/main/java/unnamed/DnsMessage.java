/*
 * Builds and reads mDNS packets. encode writes a header whose counts come from the four section
 * lists, then writes each entry in section order. parse reads the header counts and then walks the
 * sections through a Reader, whose pos cursor is the only shared state. Records of unknown type
 * are dropped while parsing, so the lists can hold fewer entries than the header counted.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DNS message in the wire format of RFC 1035, as multicast DNS uses it: a 12-byte header, then
 * the question, answer, authority and additional sections. Names are written uncompressed and read
 * with compression pointers followed. Records of types this codec does not know are skipped.
 */
public class DnsMessage {
	public int id;
	public int flags;
	public ArrayList<DnsQuestion> questions = new ArrayList<>();
	public ArrayList<DnsRecord> answers = new ArrayList<>();
	public ArrayList<DnsRecord> authorities = new ArrayList<>();
	public ArrayList<DnsRecord> additionals = new ArrayList<>();

	public void setId(int id) {
		// Only the low 16 bits are kept; 0x12345 becomes 0x2345.
		this.id = id & 0xffff;
	}

	public void addQuestion(DnsQuestion question) {
		questions.add(question);
	}

	public void addAnswer(DnsRecord record) {
		answers.add(record);
	}

	public void addAdditional(DnsRecord record) {
		additionals.add(record);
	}

	public DnsQuestion[] getQuestions() {
		return questions.toArray(new DnsQuestion[0]);
	}

	public DnsRecord[] getAnswers() {
		return answers.toArray(new DnsRecord[0]);
	}

	public DnsRecord[] getAdditionals() {
		return additionals.toArray(new DnsRecord[0]);
	}

	public byte[] encode() {
		ByteArrayOutputStream out = new ByteArrayOutputStream(512);
		writeShort(out, id);
		writeShort(out, flags);
		writeShort(out, questions.size());
		writeShort(out, answers.size());
		writeShort(out, authorities.size());
		writeShort(out, additionals.size());
		for (DnsQuestion question : questions) {
			writeName(out, question.name);
			writeShort(out, question.type.code);
			writeShort(out, question.clazz.code);
		}
		for (ArrayList<DnsRecord> section : Arrays.asList(answers, authorities, additionals)) {
			for (DnsRecord record : section) {
				writeName(out, record.name);
				writeShort(out, record.type.code);
				writeShort(out, record.clazz.code);
				// The 32-bit TTL goes out as two shorts, high half first; a TTL of 120 writes
				// 0x0000 and then 0x0078.
				writeShort(out, (int) (record.ttl >>> 16));
				writeShort(out, (int) record.ttl);
				// The data is written to its own buffer first because its byte length has to come
				// before it.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				record.data.write(data);
				writeShort(out, data.size());
				out.write(data.toByteArray(), 0, data.size());
			}
		}
		return out.toByteArray();
	}

	/**
	 * Reads a message from the start of data; bytes after the last record are ignored, so a whole
	 * receive buffer may be passed. A truncated or malformed message throws IOException.
	 */
	public static DnsMessage parse(byte[] data) throws IOException {
		// Running past the end of the data, whether in readByte or in the array indexing of names
		// and TXT strings, throws IndexOutOfBoundsException; it is turned into IOException here.
		try {
			Reader in = new Reader(data);
			DnsMessage msg = new DnsMessage();
			msg.id = in.readShort();
			msg.flags = in.readShort();
			int qdCount = in.readShort(), anCount = in.readShort(), nsCount = in.readShort(), arCount = in.readShort();
			for (int i = 0; i < qdCount; i++) {
				DnsQuestion question = new DnsQuestion();
				question.name = in.readName();
				// The type is null for a code not in DnsRecord.Type, and the class is null for
				// anything except IN.
				question.type = DnsRecord.Type.fromCode(in.readShort());
				question.clazz = DnsRecord.Class.fromCode(in.readShort());
				msg.questions.add(question);
			}
			in.readRecords(anCount, msg.answers);
			in.readRecords(nsCount, msg.authorities);
			in.readRecords(arCount, msg.additionals);
			return msg;
		} catch (IndexOutOfBoundsException ex) {
			throw new IOException("truncated DNS message", ex);
		}
	}

	/**
	 * Writes big-endian and keeps only the low 16 bits of value.
	 */
	public static void writeShort(ByteArrayOutputStream out, int value) {
		out.write((value >> 8) & 0xff);
		out.write(value & 0xff);
	}

	/** Writes the labels of a dotted name and the closing zero byte; a trailing dot is ignored. */
	public static void writeName(ByteArrayOutputStream out, String name) {
		// Empty labels are skipped, so "a..b." writes a and b. An empty name writes only the zero
		// byte.
		for (String label : name.split("\\.")) {
			if (label.isEmpty()) continue;
			byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
			// The top two bits of the length byte mark pointers, so a label can hold at most 63
			// bytes.
			if (bytes.length > 63) throw new IllegalArgumentException("label too long: " + label);
			out.write(bytes.length);
			out.write(bytes, 0, bytes.length);
		}
		out.write(0);
	}

	static class Reader {
		final byte[] data;
		int pos = 0;

		Reader(byte[] data) {
			this.data = data;
		}

		int readByte() {
			if (pos >= data.length) throw new IndexOutOfBoundsException("end of message");
			return data[pos++] & 0xff;
		}

		int readShort() {
			return (readByte() << 8) | readByte();
		}

		/** A name without trailing dot; a pointer (top bits 11) continues at an earlier offset. */
		String readName() throws IOException {
			StringBuilder name = new StringBuilder();
			// at follows the name through pointers. pos moves only once: past the first pointer's
			// two bytes, or past the zero byte when no pointer was taken.
			int at = pos, jumps = 0;
			boolean jumped = false;
			while (true) {
				int len = data[at] & 0xff;
				if ((len & 0xc0) == 0xc0) {
					// The cap on jumps ends pointer chains that loop back on themselves.
					if (++jumps > 32) throw new IOException("DNS name pointer loop");
					// Example: the bytes 0xC0 0x0C point to offset 12, the first name after the
					// header.
					int target = ((len & 0x3f) << 8) | (data[at + 1] & 0xff);
					if (!jumped) pos = at + 2;
					jumped = true;
					at = target;
					continue;
				}
				// Length bytes with a top-bit prefix of 01 or 10 are rejected.
				if ((len & 0xc0) != 0) throw new IOException("bad DNS label length " + len);
				if (len == 0) {
					if (!jumped) pos = at + 1;
					return name.toString();
				}
				if (name.length() > 0) name.append('.');
				name.append(new String(data, at + 1, len, StandardCharsets.UTF_8));
				at += len + 1;
			}
		}

		void readRecords(int count, ArrayList<DnsRecord> out) throws IOException {
			for (int i = 0; i < count; i++) {
				String name = readName();
				int typeCode = readShort();
				DnsRecord.Class clazz = DnsRecord.Class.fromCode(readShort());
				// The TTL is read as an unsigned 32-bit value held in a long.
				long ttl = ((long) readShort() << 16) | readShort();
				int length = readShort();
				int end = pos + length;
				if (end > data.length) throw new IOException("record data past end of message");
				DnsRecord.Type type = DnsRecord.Type.fromCode(typeCode);
				DnsRecordData rd = type != null ? readData(type, length) : null;
				// pos is set to the declared end whatever readData consumed, which keeps the next
				// record aligned.
				pos = end;
				if (rd != null) out.add(new DnsRecord(name, type, clazz, ttl, rd));
			}
		}

		DnsRecordData readData(DnsRecord.Type type, int length) throws IOException {
			switch (type) {
				case A:
				case AAAA:
					// The address is exactly the record's bytes, whatever the length.
					byte[] address = Arrays.copyOfRange(data, pos, pos + length);
					return type == DnsRecord.Type.A ? new ARecordData(address) : new AaaaRecordData(address);
				case PTR:
					return new PtrRecordData(readName());
				case SRV:
					// Three 16-bit fields come first, in the wire order priority, weight, port,
					// followed by the target name.
					return new SrvRecordData(readShort(), readShort(), readShort(), readName());
				case TXT:
					Map<String, byte[]> attrs = new LinkedHashMap<>();
					// Each length-prefixed string is split at its first '='. For example,
					// "path=/x" maps path to /x, a string with no '=' maps to null, and an empty
					// string is skipped. A repeated key overwrites the earlier value.
					for (int end = pos + length; pos < end; ) {
						int len = readByte(), eq = 0;
						while (eq < len && data[pos + eq] != '=') eq++;
						String key = new String(data, pos, eq, StandardCharsets.UTF_8);
						if (eq < len) attrs.put(key, Arrays.copyOfRange(data, pos + eq + 1, pos + len));
						else if (len > 0) attrs.put(key, null);
						pos += len;
					}
					return new TxtRecordData(attrs);
				default:
					return null; // ANY is only a query type
			}
		}
	}
}

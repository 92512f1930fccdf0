/*
 * Exercises the mDNS browser and its DNS message codec. The loopback test points the browser's
 * multicast address at a local UDP socket acting as responder. That socket answers the browser's
 * PTR query and then its ANY query for the found instance. The test then checks the ServiceInfo
 * handed to the listener and its removal from the cache. The codec tests round-trip a full message
 * through encode and parse. They also feed hand-built bytes to check name pointers, the masked
 * cache-flush bit and rejection of a pointer loop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MdnsBrowserTest {
	private static final String TYPE = "_raop._tcp.local";
	/**
	 * The loopback test expects the browser to report "Kitchen", the text between "@" and the
	 * type, as the service name.
	 */
	private static final String INSTANCE = "0A1B2C3D4E5F@Kitchen." + TYPE;

	private static DnsRecord record(String name, DnsRecord.Type type, DnsRecordData data) {
		// Every record built here uses class IN and a TTL of 120 seconds.
		return new DnsRecord(name, type, DnsRecord.Class.IN, 120, data);
	}

	private static Map<String, byte[]> txt() {
		Map<String, byte[]> attrs = new LinkedHashMap<>();
		attrs.put("md", "0,1,2".getBytes(StandardCharsets.UTF_8));
		attrs.put("et", "0,1".getBytes(StandardCharsets.UTF_8));
		// A key with a null value stands for an attribute present without a value; the round-trip
		// test expects it back as a present key mapped to null.
		attrs.put("flag", null);
		return attrs;
	}

	/** Answers one query the browser sent to the responder socket: PTR first, then ANY. */
	private static DnsQuestion answer(DatagramSocket responder, int port) throws Exception {
		// One buffer per query, large enough for these small queries; parse reads from its start.
		byte[] buffer = new byte[1500];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		responder.receive(packet);
		// Only the first question is read, because the browser's queries checked below carry one
		// question each.
		DnsQuestion question = DnsMessage.parse(buffer).getQuestions()[0];
		DnsMessage reply = new DnsMessage();
		reply.addQuestion(question);
		if (question.getType() == DnsRecord.Type.PTR) {
			// An answer for an unrelated type comes first, so the browser has to pick the instance
			// of its own type; the ANY question asserted later names INSTANCE.
			reply.addAnswer(record(TYPE, DnsRecord.Type.PTR, new PtrRecordData("other._ipp._tcp.local")));
			reply.addAnswer(record(TYPE, DnsRecord.Type.PTR, new PtrRecordData(INSTANCE)));
		} else {
			reply.addAnswer(record(INSTANCE, DnsRecord.Type.SRV, new SrvRecordData(0, 0, port, "kitchen.local")));
			reply.addAnswer(record(INSTANCE, DnsRecord.Type.TXT, new TxtRecordData(txt())));
			// The A record for the SRV target travels as an additional record; the test expects it
			// to become the service's only address.
			reply.addAdditional(record("kitchen.local", DnsRecord.Type.A, new ARecordData(new byte[] {127, 0, 0, 1})));
		}
		byte[] data = reply.encode();
		// The reply goes back to the address and port the query came from, which is the browser's
		// own socket.
		responder.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
		return question;
	}

	@Test
	public void findsRaopServiceAdvertisedOnLoopback() throws Exception {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try (DatagramSocket responder = new DatagramSocket(0, loopback)) {
			// Timeout of 10 s, so receive throws instead of blocking forever if the browser never
			// sends a query.
			responder.setSoTimeout(10000);
			MdnsBrowser browser = new MdnsBrowser();
			// the multicast group stands at this machine's responder
			browser.multicastAddress = new InetSocketAddress(loopback, responder.getLocalPort());
			List<MdnsBrowser.ServiceInfo> found = new ArrayList<>();
			MdnsBrowser.ServiceListener listener = found::add;
			// One type is registered and 1 is expected back. The type is passed with a trailing
			// dot, while the PTR question asserted below names TYPE without one.
			assertEquals(1, browser.addListeners(new String[] {TYPE + "."}, listener));
			// Binding to loopback starts the browser; the PTR question is the first packet the
			// responder receives after it.
			assertTrue(browser.bindSocket(loopback));

			DnsQuestion ptr = answer(responder, 5000);
			assertEquals(DnsRecord.Type.PTR, ptr.getType());
			assertEquals(TYPE, ptr.getName());
			DnsQuestion any = answer(responder, 5000);
			assertEquals(DnsRecord.Type.ANY, any.getType());
			assertEquals(INSTANCE, any.getName());

			// Up to 50 polls of 200 ms each, about 10 s, stopping as soon as the listener has a
			// service. The listener is reached through the main looper, so each round waits for a
			// message and then runs what is queued.
			for (int i = 0; i < 50 && found.isEmpty(); i++) {
				((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(200);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Passing null unbinds the browser before the checks.
			browser.bindSocket(null);

			assertEquals(1, found.size());
			MdnsBrowser.ServiceInfo service = found.get(0);
			assertEquals("Kitchen", service.serviceName);
			assertEquals(TYPE, service.serviceType);
			// The port comes from the SRV record (5000), not from the responder socket's own port.
			assertEquals(5000, service.port);
			assertArrayEquals(new InetAddress[] {loopback}, service.addresses);
			assertEquals("0,1,2", service.getAttribute("md"));
			// The type is accepted here with a trailing dot and without "local".
			assertTrue(service.matchesType("_raop._tcp."));
			// a request built afresh for the same type and listener takes the found service out of the cache
			assertTrue(browser.removeListener(new MdnsBrowser.BrowseRequest(TYPE, listener)));
			assertTrue(browser.services.isEmpty());
		}
	}

	@Test
	public void dnsCodecRoundTripsRecords() throws Exception {
		DnsMessage msg = new DnsMessage();
		// The id 0x1234 is set so the parsed header can be compared with it.
		msg.setId(0x1234);
		DnsQuestion question = new DnsQuestion();
		question.setName(TYPE);
		question.setType(DnsRecord.Type.PTR);
		question.setClass(DnsRecord.Class.IN);
		msg.addQuestion(question);
		msg.addAnswer(record(TYPE, DnsRecord.Type.PTR, new PtrRecordData(INSTANCE)));
		msg.addAnswer(record(INSTANCE, DnsRecord.Type.SRV, new SrvRecordData(0, 0, 7000, "kitchen.local")));
		msg.addAnswer(record(INSTANCE, DnsRecord.Type.TXT, new TxtRecordData(txt())));
		msg.addAdditional(record("kitchen.local", DnsRecord.Type.A, new ARecordData(new byte[] {10, 0, 0, 7})));

		// Encoding then parsing must give back each section's records in order: PTR, SRV and TXT
		// answers, then the A additional.
		DnsMessage parsed = DnsMessage.parse(msg.encode());
		assertEquals(0x1234, parsed.id);
		assertEquals(TYPE, parsed.getQuestions()[0].getName());
		DnsRecord[] answers = parsed.getAnswers();
		assertEquals(INSTANCE, ((PtrRecordData) answers[0].getData()).getName());
		assertEquals(7000, ((SrvRecordData) answers[1].getData()).getPort());
		assertEquals("kitchen.local", ((SrvRecordData) answers[1].getData()).target);
		Map<String, byte[]> attrs = ((TxtRecordData) answers[2].getData()).getAttributes();
		assertArrayEquals(txt().get("md"), attrs.get("md"));
		assertTrue(attrs.containsKey("flag"));
		assertNull(attrs.get("flag"));
		DnsRecord a = parsed.getAdditionals()[0];
		assertEquals("kitchen.local", a.getName());
		assertArrayEquals(new byte[] {10, 0, 0, 7}, a.getData().getAddress());
	}

	@Test
	public void dnsCodecFollowsNamePointersAndMasksCacheFlushBit() throws Exception {
		// one answer: PTR owner "_raop._tcp.local" written in full at offset 12, class IN with the
		// cache-flush bit, data a pointer-terminated name "Den" + pointer to offset 12
		byte[] head = {0, 0, (byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0};
		// The stream starts with a 12-byte header with one answer, so the owner name written next
		// begins at offset 12.
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(head);
		DnsMessage.writeName(out, TYPE);
		// After the name come type 12 (PTR) and class bytes 0x80 0x01, which is IN with the
		// cache-flush bit set. Then come a TTL of 120 and a data length of 6: one length byte plus
		// "Den", then the two-byte pointer 0xC0 0x0C to offset 12.
		out.write(new byte[] {0, 12, (byte) 0x80, 1, 0, 0, 0, 120, 0, 6, 3, 'D', 'e', 'n', (byte) 0xc0, 12});
		DnsRecord ptr = DnsMessage.parse(out.toByteArray()).getAnswers()[0];
		assertEquals(TYPE, ptr.getName());
		// The class comes back as plain IN, so the top bit is masked off when the class is read.
		assertEquals(DnsRecord.Class.IN, ptr.clazz);
		// The pointer adds the owner name at offset 12 after the "Den" label, giving the full
		// instance name.
		assertEquals("Den." + TYPE, ((PtrRecordData) ptr.getData()).getName());

		// A header claiming one answer, followed at offset 12 by a pointer to offset 12 itself;
		// following it would never end, so parse must throw IOException.
		byte[] loop = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, (byte) 0xc0, 12};
		try {
			DnsMessage.parse(loop);
			throw new AssertionError("pointer loop parsed");
		} catch (java.io.IOException expected) {
		}
	}
}

/*
 * Starts a RaopReceiver on the loopback address, runs an RtspUdpClient session against it, sends
 * one RTP packet over UDP and checks the RTSP requests the receiver logged. The client is
 * connected, given credentials and a display size, and has its session started before any volume
 * change or packet; disconnect then closes it, and the receiver is closed in finally whatever
 * happens.
 */
package com.valreVel.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import unnamed.MdnsBrowser;
import unnamed.PacketWriter;
import unnamed.RaopReceiver;

@RunWith(RobolectricTestRunner.class)
public class RtspUdpClientTest {
	@Test
	public void sessionRunsAgainstReceiverAndAudioPacketsReachIt() throws Exception {
		RaopReceiver device = new RaopReceiver();
		try {
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			MdnsBrowser.ServiceInfo info = new MdnsBrowser.ServiceInfo("_raop._tcp.local", "0A1B2C3D4E5F@Kitchen",
				device.getPort(), new InetAddress[] {loopback}, null);
			// the steps RaopStreamer.addReceiver takes for a receiver
			RtspUdpClient client = new RtspUdpClient(info, loopback);
			client.connect(5000);
			client.setCredentials("a2V5", "aXY");
			client.setDisplaySize(6001, 6002);
			// The 1000 and 44100 given here reappear as the sequence number and timestamp written
			// into the packet below.
			client.startSession(1000, 44100L);
			assertTrue(client.isOpen());
			assertFalse(client.isSecure());

			client.setVolume((byte) 50);
			// The client reports back the 50 it was given, while the receiver holds the volume
			// parameter as this text.
			assertEquals("-15.000000", device.getParameter("volume"));
			assertEquals(50, client.getVolume());

			// an RTP packet with the header RaopStreamer's sender writes
			byte[] packet = new byte[12 + 32];
			// 0x80 sets the RTP version field to 2 with no padding, extension or CSRCs; the writer
			// then fills byte 1 with 0xE0 and bytes 2 and 3 with 1000, which the assertion below
			// reads back big-endian.
			packet[0] = (byte) 0x80;
			PacketWriter writer = new PacketWriter(packet);
			writer.attach(packet, 8);
			writer.writeByte(0xE0);
			writer.writeShort(1000);
			writer.writeInt(44100L);
			client.sendPacket(new DatagramPacket(packet, packet.length));
			// Waits up to 10 seconds on the receiver's queue; poll returns null on timeout, and
			// the array comparison then fails.
			byte[] received = device.audioPackets.poll(10, TimeUnit.SECONDS);
			assertArrayEquals(packet, received);
			assertEquals(1000, ((received[2] & 0xff) << 8) | (received[3] & 0xff));

			client.disconnect();
			assertFalse(client.isOpen());
			assertFalse(client.isConnected());
			// Every request the session sent must appear exactly once and in this order, ending
			// with the TEARDOWN from disconnect.
			assertEquals(Arrays.asList("OPTIONS", "ANNOUNCE", "SETUP", "RECORD", "SET_PARAMETER", "GET_PARAMETER", "TEARDOWN"),
				device.getMethods());
		} finally {
			device.close();
		}
	}
}

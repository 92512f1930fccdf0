package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for an AirPlay (RAOP) audio receiver, the device the casting code talks to. It listens
 * on 127.0.0.1: an RTSP server that answers OPTIONS, ANNOUNCE, SETUP, RECORD, FLUSH,
 * GET_PARAMETER, SET_PARAMETER and TEARDOWN on each connection, and the three UDP ports a
 * receiver offers in its SETUP reply (audio, control, timing). It keeps the methods it was sent,
 * the parameters set through text/parameters bodies (other bodies under their content type) and the
 * RTP packets that reach its audio port. While a session is set up it asks the client's timing port
 * for the time every 2 s, as a receiver does to keep its clock in step (the client counts a receiver that
 * stays silent for 6 s as gone).
 * It plays nothing, decodes no audio and holds no pairing keys.
 */
public class RaopReceiver {
	public final ServerSocket server;
	public final DatagramSocket audioSocket;
	public final DatagramSocket controlSocket;
	public final DatagramSocket timingSocket;
	public final List<String> methods = new ArrayList<>();
	public final Map<String, String> parameters = new LinkedHashMap<>();
	public final LinkedBlockingQueue<byte[]> audioPackets = new LinkedBlockingQueue<>();
	/** The timing port that the client named in its SETUP; 0 while no session is set up. */
	int clientTimingPort;

	public RaopReceiver() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(0, 1, loopback);
		audioSocket = new DatagramSocket(0, loopback);
		controlSocket = new DatagramSocket(0, loopback);
		timingSocket = new DatagramSocket(0, loopback);
		parameters.put("volume", "-144.000000");
		start(this::serveRtsp);
		start(this::receiveAudio);
		start(this::requestTiming);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized List<String> getMethods() {
		return new ArrayList<>(methods);
	}

	public synchronized String getParameter(String name) {
		return parameters.get(name);
	}

	public void close() {
		try {
			server.close();
		} catch (IOException ignored) {
		}
		audioSocket.close();
		controlSocket.close();
		timingSocket.close();
	}

	interface Loop {
		void run() throws IOException;
	}

	static void start(Loop loop) {
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (IOException ignored) {
				// closed
			}
		}, "RaopReceiver");
		thread.setDaemon(true);
		thread.start();
	}

	void receiveAudio() throws IOException {
		byte[] buffer = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			audioSocket.receive(packet);
			byte[] data = new byte[packet.getLength()];
			System.arraycopy(buffer, 0, data, 0, data.length);
			audioPackets.add(data);
		}
	}

	/**
	 * Sends a timing request (0x80 0xd2, type 7, with this side's send time in the last of its three
	 * timestamps) to the client's timing port every 2 s of the app's clock while a session is set up.
	 */
	void requestTiming() throws IOException {
		byte[] request = new byte[32];
		request[0] = (byte) 0x80;
		request[1] = (byte) 0xd2;
		request[3] = 0x07;
		long next = 0;
		while (!timingSocket.isClosed()) {
			int port;
			synchronized (this) {
				port = clientTimingPort;
			}
			long now = System.currentTimeMillis();
			if (port == 0 || now < next) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			ByteBuffer.wrap(request, 24, 8).putLong(now);
			timingSocket.send(new DatagramPacket(request, request.length, server.getInetAddress(), port));
			next = now + 2000;
		}
	}

	void serveRtsp() throws IOException {
		while (true) {
			Socket connection = server.accept();
			start(() -> serve(connection));
		}
	}

	void serve(Socket connection) throws IOException {
		try (Socket client = connection) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) continue;
				String method = line.split(" ")[0];
				Map<String, String> headers = new LinkedHashMap<>();
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
				byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
				in.readFully(body);
				out.write(answer(method, headers, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
				out.flush();
				if (method.equals("TEARDOWN")) break;
			}
		}
	}

	synchronized String answer(String method, Map<String, String> headers, String body) {
		methods.add(method);
		StringBuilder reply = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + headers.get("CSeq") + "\r\n");
		String content = "";
		switch (method) {
			case "OPTIONS":
				reply.append("Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n");
				break;
			case "SETUP":
				Matcher timing = Pattern.compile("timing_port=(\\d+)").matcher(headers.getOrDefault("Transport", ""));
				if (timing.find()) clientTimingPort = Integer.parseInt(timing.group(1));
				reply.append("Session: 1\r\nAudio-Jack-Status: connected; type=analog\r\n");
				reply.append("Transport: RTP/AVP/UDP;unicast;mode=record;server_port=").append(audioSocket.getLocalPort())
					.append(";control_port=").append(controlSocket.getLocalPort())
					.append(";timing_port=").append(timingSocket.getLocalPort()).append("\r\n");
				break;
			case "GET_PARAMETER":
				for (String name : body.split("\r\n"))
					if (parameters.containsKey(name.trim())) content += name.trim() + ": " + parameters.get(name.trim()) + "\r\n";
				break;
			case "SET_PARAMETER":
				if ("text/parameters".equals(headers.get("Content-Type"))) {
					for (String param : body.split("\r\n")) {
						int colon = param.indexOf(':');
						if (colon > 0) parameters.put(param.substring(0, colon).trim(), param.substring(colon + 1).trim());
					}
				} else {
					parameters.put(headers.get("Content-Type"), body);
				}
				break;
			case "TEARDOWN":
				clientTimingPort = 0;
				break;
			default:
				break;
		}
		if (!content.isEmpty())
			reply.append("Content-Type: text/parameters\r\nContent-Length: ").append(content.length()).append("\r\n");
		return reply.append("\r\n").append(content).toString();
	}
}

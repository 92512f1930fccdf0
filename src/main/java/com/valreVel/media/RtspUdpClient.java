/*
 * Runs an RTSP-style session whose media travels over UDP, on top of RTSPClient's request methods.
 * startSession probes the server, sends session text and a setup request, and reads the server
 * ports from the reply; it opens the DatagramSocket only after every step has succeeded. The
 * socket field is the open flag: isOpen and ensureOpen test it, and every sending method calls
 * ensureOpen first. setDisplaySize must be called before startSession, while disconnect or
 * resetState closes the socket and clears the negotiated state. All header names and literals come
 * from decode, which reads the static byte table when the class loads.
 */
package com.valreVel.media;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unnamed.ByteWriter;
import unnamed.MdnsBrowser;

public class RtspUdpClient extends RTSPClient {
	/* unscramble data */
	public static final byte[] encodedTable = new byte[] {
		-99, 6, -103, 121, -9, 110, -15, 17, -117, 0, -97, 107, -47, 112, -42, 122, -44,
		104, -45, 39, -127, 32, -101, 49, -116, 47, -123, 43, -110, 56, -109, 97, -98, 124, -126, 118, -44, 116,
		-33, 117, -121, 58, -112, 60, -100, 33, -118, 126, -46, 114, -45, 104, -43, 117, -42, 70, -7, 89, -28, 95,
		-83, 71, -20, 24, -93, 5, -89, 1, -96, 8, -104, 39, -121, 58, -127, 115, -103, 50, 32, 110, 123, 101, 98,
		97, 40, 98, 39, 116, 52, 114, 51, 96, 35, 112, 50, 119, 36, 99, 32, 115, 49, 114, 33, 99, 36, 119, 54, 101,
		36, 98, 36, 119, 52, 103, 36, 119, 48, 119, 53, 118, 53, 75, 50, 82, 36, 67, 37, 70, 117, 20, 98, 2, 97, 29,
		96, 0, 118, 69, 63, 95, 108, 18, 104, 8, 104, 18, 111, 27, 40, 84, 41, 95, 108, 16, 113, 66, 60, 64, 33, 87,
		100, 7, 123, 26, 125, 29, 113, 11, 96, 47, 95, 50, 89, 53, 10, 120, 18, 126, 21, 42, 87, 45, 18, 110, 16,
		99, 16, 106, 17, 46, 65, 44, 90, 42, 71, 120, 19, 99, 92, 49, 75, 55, 71, 42, 81, 99, 108, 66, 119, 73, 97,
		21, 127, 22, 99, 14, 117, 6, 16, 42, 18, 32, 21, 58, 14, 38, 21, 117, 14, 26, 18, 105, 106, 17, 123, 16,
		101, 15, 102, 19, 123, 9, -77, 85, -4, 84, -18, 84, -22, 66, -14, 76, -18, 15, -15, 89, -113, 94, -28, 2,
		-72, 6, -82, 28, -79, 80, -82, 6, -48, 1, 83, 93, 28, 91, 24, 70, 20, 87, 94, 84, 81, 66, 48, 115, 48, 111,
		57, 70, 26, 90, 26, 69, 19, 83, 19, 45, 20, 123, 0, 106, 13, 108, 66, 38, 73, 36, 65, 111, 8, 117, 91, 59,
		90, 32, 14, 99, 2, 98, 2, 105, 4, 126, 21, 127, -79, 45, -27, 16, -60, 11, -49, 29, -100, 24, -54, 75, -38,
		91, -77, 92, -35, 53, -60, 81, -48, 84, -122, 42, -127, 104, -105, 121, -106, 124, -58, 46, -47, 56, -46,
		39, -45, 58, -59, 127, -116, 101, -33, 40, -37, 50, -37, 40, -36, 33, -101, 33, -118, 33, -106, 36, -100,
		38, -119, 59, -113, 58, -50, 109, -101, 36, -110, 40, -125, 117, -38, 96, -36, 96, -34, 97, 106, 49, 54, 37,
		39, 40, 33, 103, 49, 119, 67, 113, 71, 14, 41, 25, 47, 105, 54, 102, 13, 97, -126, 85, -109, 88, -107, 26,
		-14, 49, -16, 57, -74, 71, -111, 82, -124, 83, -126, -91, -113, -69, -104, -65, -99, -94, -60, -16, -45,
		-10, -33, -21, -55, -26, -50, -17, 123, -17, 123, -17, 123, -17, 123, -17, 123, -17, 123, -17, 123, -17,
		123, -17, 49, -64, 52, -52, 63, -42, 102, -78, 65, -81, 70, -70, 73, -73, 79, -98, 126, -98, 98, -105, 42,
		-7, 1, -16, 12, -16, 5, -5, 12, -7, -49, -89, -69, -96, -43, -55, -52, -83, -40, -88, -114, -42, -119, 78,
		-72, 78, -92, 71, -20, 56, -37, 46, -40, 49, -39, 44, -49, 91, -34, 95, -51, 73, -58, 81, -33, 31, -102, 8,
		-102, 21, -121, 104, -122, 115, -46, 33, -59, 39, -55, 58, -33, 55, -40, 62, -123, 10, -108, 7, -110, 69,
		-13, 104, -26, 121, -19, 116, -9, 107, -5, 106, -31, 108, -4, 111, -49, 64, -48, 93, -42, 79, -104, 27, -91,
		58, -66, 49, -88, 79, -81, -3, -87, -6, -86, -80, -65, -80, -75, -26, -23, -20, -65, -93, -94, -89, -90,
		-96, -81, -104, -128, -121, -99, -127, 104, -105, 127, -109, 108, -124, 65, -85, 94, -74, 88, -66, 75, -80,
		84, -93, 123, -90, 119, -83, 109, 11, 109, 11, 109, 11, 109, 11, 109, 11, 109, -22, 105, -26, 111, -28, 37,
		-95, 63, -76, 61, -88, 46, -74, 48, -74, 48, -74, 48, -74, -44, -70, -43, -70, -34, -68, -55, -83, -56, -61,
		-127, -50, -111, -34, -84, -39, 80, -37, 77, -45, 88, -60, 78, -60, -77, -113, -66, -78, -71, 68, -113, 82,
		-113, 72, -119, 73, 47, 80, 44, 73, 52, 65, 7, 100, 16, 106, 21, 96, 47, 97, 61, 10, 40, 68, 55, 88, 48, 60,
		34, 46, 47, -2, 46, -5, 51, 123, 55, 124, 52, 52, 38, 38, 53, 13, -127, -24, 73
	};
	
	/**
	 * Static initializers run in source order, so encodedTable is already filled before decode
	 * first runs here.
	 */
	public static final String logTag = decode(625, 10, (byte) -76);
	
	public static final String unusedHeader = decode(205, 37, (byte) 91);
	public static final String sessionHeader2 = decode(422, 17, (byte) -94);
	public static final String randomKeyHeader = decode(472, 15, (byte) -99);
	public static final String keyHeader = decode(487, 15, (byte) 144);
	public static final String featureHeader = decode(515, 14, (byte) 134);
	public static final String timeoutHeader = decode(556, 13, (byte) 250);
	public static final String transportHeader2 = decode(693, 7, (byte) 174);
	public static final String serverRtpPortKey = decode(614, 11, (byte) 154);
	public static final String serverRtcpPortKey = decode(603, 11, (byte) 104);
	public static final String serverSourcePortKey = decode(569, 12, (byte) 255);
	public static final String volumeParam = decode(700, 6, (byte) 16);
	
	public static final String titleName = decode(729, 4, (byte) 37);
	public static final String artistName = decode(733, 4, (byte) 97);
	public static final String albumName = decode(721, 4, (byte) 109);
	public static final String metadataPrefix = decode(725, 4, (byte) 188);
	
	/**
	 * Address whose host address is sent as the client IP in the session text; when null,
	 * startSession falls back to InetAddress.getLocalHost().
	 */
	public InetAddress localAddress = null;
	
	/**
	 * -1 means the size is unset; startSession refuses to run until setDisplaySize has set both
	 * values.
	 */
	public int displayWidth = -1;
	public int displayHeight = -1;
	/**
	 * Set by startSession from whether the probe reply carries featureHeader; when true, the
	 * username and password are added to the session text.
	 */
	public boolean secure = false;
	public String username = null;
	public String password = null;
	
	/**
	 * These three addresses are filled only at the end of a successful startSession and are
	 * cleared again by resetState.
	 */
	public InetSocketAddress serverRtpAddress = null;
	public InetSocketAddress serverRtcpAddress = null;
	public InetSocketAddress serverSourceAddress = null;
	public DatagramSocket socket = null;
	/**
	 * Stays 0 unless the setup reply carries timeoutHeader.
	 */
	public int timeoutSeconds = 0;
	
	public RtspUdpClient(MdnsBrowser.ServiceInfo info, InetAddress address) {
		super(info);
		localAddress = address;
	}
	
	public InetSocketAddress getServerSourceAddress() {
		return serverSourceAddress;
	}
	
	public InetSocketAddress getServerRtcpAddress() {
		return serverRtcpAddress;
	}
	
	/**
	 * Sends one last bare request only while a socket is open. A failure is logged and swallowed
	 * so the socket is still closed and every negotiated header, the base URL and the server
	 * addresses are cleared. When startSession fails, the socket is still null, so nothing is
	 * sent.
	 */
	public final void resetState() {
		if (socket != null) {
			try {
				sendBareRequest();
			} catch (Exception tex) {
				Log.e(logTag, decode(529, 14, (byte) -32), tex);
			}
			socket.close();
			socket = null;
		}
		setHeader(randomKeyHeader, null);
		setHeader(transportHeader2, null);
		setBaseUrl(null);
		serverRtpAddress = null;
		serverRtcpAddress = null;
		serverSourceAddress = null;
	}
	
	@Override
	public void disconnect() throws IOException {
		// Local state is cleared before the base class disconnects, so the bare request still has
		// a connection to go out on.
		resetState();
        super.disconnect();
    }
	
	public byte getVolume() throws Exception {
		ensureOpen();
		// The reply must parse as a float; otherwise Float.valueOf throws NumberFormatException.
		float db = Float.valueOf(sendTextCommand(volumeParam));
		// -144 dB is the value setVolume sends for volume 0, so it maps straight back to 0.
		if (db == -144f) return 0;
		if (db == 0f) return 100;
		// convert dB (-30 to 0) to volume (0-100)
		double level = (Math.max(-30f, Math.min(0f, db)) - -30f) / 30f;
		// Example: -15 dB gives level (-15 + 30) / 30 = 0.5, which returns 50; any value below -30
		// dB is clamped first and returns 0.
		return (byte) (int) (float) (level * 100.0);
	}
	
	public boolean isOpen() {
		return socket != null;
	}
	
	public boolean isSecure() {
		return secure;
	}
	
	public void sendPacket(DatagramPacket packet) throws IOException {
		ensureOpen();
		// Any destination already set on the packet is overwritten, so callers never need to
		// address packets themselves.
		packet.setSocketAddress(serverRtpAddress);
		socket.send(packet);
	}
	
	public void sendRtpData(long position, byte[] data) throws Exception {
		ensureOpen();
		sendData(position, data, decode(645, 10, (byte) 238));
	}
	
	/**
	 * Layout is the name bytes, then a 4-byte length of the value, then the value bytes. The name
	 * has no length prefix, so its size must be known to whoever reads it. Example: a 4-byte name
	 * and a 3-byte value give 4 + 4 + 3 = 11 bytes.
	 */
	public static byte[] encodeStringPair(String name, String value) throws UnsupportedEncodingException {
		byte[] nameBuffer = name.getBytes(decode(712, 5, (byte) 26));
		byte[] valueBuffer = value.getBytes(decode(712, 5, (byte) 26));
		ByteWriter pairBuffer = new ByteWriter(4 + nameBuffer.length + valueBuffer.length);
		pairBuffer.writeBytes(nameBuffer);
		pairBuffer.writeInt(valueBuffer.length);
		pairBuffer.writeBytes(valueBuffer);
		return pairBuffer.toByteArray();
	}
	
	/**
	 * The items are encoded pairs that are joined with no separators. The 4-byte length counts
	 * only their total size, not the key; an empty list writes the key and a length of 0.
	 */
	public static byte[] encodeStringList(String key, ArrayList<byte[]> strings) throws UnsupportedEncodingException {
		int dataLength = 0;
		for (byte[] stringBuffer : strings) dataLength += stringBuffer.length;
		byte[] nameBuffer = key.getBytes(decode(712, 5, (byte) 26));
		ByteWriter listBuffer = new ByteWriter(4 + nameBuffer.length + dataLength);
		listBuffer.writeBytes(nameBuffer);
		listBuffer.writeInt(dataLength);
		for (byte[] stringBuffer : strings) listBuffer.writeBytes(stringBuffer);
		return listBuffer.toByteArray();
	}
	
	public void setMetadata(long position, String title, String artist, String album) throws Exception {
		ensureOpen();
		// Null or empty values become "", because encodeStringPair would throw on a null value.
		if (TextUtils.isEmpty(title)) title = "";
        if (TextUtils.isEmpty(artist)) artist = "";
        if (TextUtils.isEmpty(album)) album = "";
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		list.add(encodeStringPair(titleName, title));
		list.add(encodeStringPair(artistName, artist));
		list.add(encodeStringPair(albumName, album));
		sendData(position, encodeStringList(metadataPrefix, list), decode(375, 25, (byte) 219));
	}
	
	public void setDisplaySize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}
	
	public void setPlaybackPosition(long scale, long position, long duration) throws Exception {
		ensureOpen();
		// The three numbers are sent in the order scale, position, duration, each separated by the
		// same one-character literal.
		sendParameter(decode(680, 8, (byte) 249), scale + decode(740, 1, (byte) 142) + position + decode(740, 1, (byte) 142) + duration);
	}
	
	/**
	 * The string is split on one separator, and each part is split on a second one. A part with
	 * exactly two pieces maps key to value; a part with no second separator, or with more than
	 * one, maps its first piece to null. A key seen again overwrites the earlier value but keeps
	 * the first position in the LinkedHashMap. An empty input gives a single "" key.
	 */
	public static Map<String, String> parseParams(String str) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] parts = str.split(decode(739, 1, (byte) 82));
		for (int i = 0; i < parts.length; i++) {
			String[] param = parts[i].split(decode(738, 1, (byte) 177));
			if (param.length == 2) {
				map.put(param[0], param[1]);
			} else {
				map.put(param[0], null);
			}
		}
		return map;
	}
	
	public void setCredentials(String user, String pass) {
		username = user;
		password = pass;
	}
	
	public void setVolume(byte volume) throws Exception {
		ensureOpen();
		// convert volume (0-100) to dB (-30 to 0)
		float db = volume == (byte) 0 ? -144f : (volume == (byte) 100 ? 0f : -30f + ((float) volume / 100f) * 30f);
		if (db != -144f) db = Math.max(-30f, Math.min(0f, db));
		// Locale.ENGLISH fixes the decimal separator, so the text does not change with the device
		// locale.
		DecimalFormat format = new DecimalFormat(decode(655, 9, (byte) 182), new DecimalFormatSymbols(Locale.ENGLISH));
		String valueString = format.format(db);
		sendParameter(volumeParam, valueString);
	}
	
	public void startSession(int clockScale, long startTime) throws Exception {
		// A second call while a session is open is rejected, because the socket doubles as the
		// open flag.
		if (socket != null) throw new IllegalStateException(decode(439, 17, (byte) 70));
		if (displayWidth == -1 || displayHeight == -1) throw new IllegalStateException(decode(166, 39, (byte) 31));
		
		SecureRandom secureRandom = new SecureRandom();
		DecimalFormat portFormat = new DecimalFormat(decode(635, 10, (byte) 86));
		// The int is widened to long before Math.abs, so Integer.MIN_VALUE gives 2147483648
		// instead of staying negative.
		String port = portFormat.format(Math.abs((long) secureRandom.nextInt()));
		
		String host = address.getHostAddress();
		setBaseUrl(String.format(decode(591, 12, (byte) 32), host, port));
		
		// The decoded prefix is 16 characters long, so the string always has at least 16
		// characters and the substring below cannot fail. It keeps the last 16 characters, which
		// are mostly or fully the hex digits.
		String randomKey = decode(456, 16, (byte) -92) + Long.toString(Math.abs(secureRandom.nextLong()), 16);
        randomKey = randomKey.substring(randomKey.length() - 16);
        randomKey = randomKey.toUpperCase();
        
        setHeader(randomKeyHeader, randomKey);
		
        byte[] keyData = new byte[16];
        secureRandom.nextBytes(keyData);
        // 16 random bytes encode to 22 Base64 characters when there is no padding.
        String key = Base64.encodeToString(keyData, Base64.NO_PADDING | Base64.NO_WRAP);
        
        Response options = probeWithHeaders(ImmutableMap.of(keyHeader, key));
        secure = options.hasHeader(featureHeader);
        boolean hasTrack = false;
        String optionsValue = options.getHeader(decode(706, 6, (byte) 22));
        if (optionsValue != null) {
        	ArrayList<String> values = new ArrayList<String>();
        	// Each entry is trimmed before the match, so a space after the separator does not hide
        	// the token.
        	String[] valueArray = optionsValue.split(decode(737, 1, (byte) 20));
        	for (String value : valueArray) values.add(value.trim());
        	hasTrack = values.contains(decode(717, 4, (byte) 60));
        }

    	InetAddress local = localAddress;
    	String ip;
    	if (local != null) ip = local.getHostAddress();
    	else ip = InetAddress.getLocalHost().getHostAddress();
    	
    	String sessionInfo = String.format(
    			decode(688, 5, (byte) 1) + 
    			decode(324, 25, (byte) -95) + 
    			decode(581, 10, (byte) 234) + 
    			decode(502, 13, (byte) 85) + 
    			decode(673, 7, (byte) 127) + 
    			decode(400, 22, (byte) 102) + 
    			decode(270, 27, (byte) 51) + 
    			decode(78, 45, (byte) 115),
    				port, ip, ip);

    	if (secure) {
    		sessionInfo += String.format(
    				decode(242, 28, (byte) 219), username, password);
    	}
    	
    	try {
    		// Everything from here on runs inside the try, so any failure, including a
    		// NumberFormatException from the port or timeout parsing, goes through resetState
    		// before it is rethrown.
    		if (hasTrack) sendPublicKey();
    		
    		sendBody(sessionInfo);

            // Locale.US keeps the width and height in ASCII digits.
            Response setupResponse = sendHeaderRequest(String.format(Locale.US, decode(0, 78, (byte) 207), displayWidth, displayHeight));

            // session is optional
            if (setupResponse.hasHeader(sessionHeader2)) {
            	Map<String, String> sessionInfo2 = parseParams(setupResponse.getHeader(sessionHeader2));
            	// The session header is optional, but when it is present it must contain this key,
            	// or setup fails.
            	if (!sessionInfo2.containsKey(decode(664, 9, (byte) 1))) {
            		throw new Exception(decode(297, 27, (byte) 14));
            	}
            }
            if (!setupResponse.hasHeader(transportHeader2)) throw new Exception(decode(349, 26, (byte) 154) + transportHeader2);
            // The transport value is stored as a default header, so later requests repeat it until
            // resetState clears it.
            setHeader(transportHeader2, setupResponse.getHeader(transportHeader2));
            
            // requested timeout
            if (setupResponse.hasHeader(timeoutHeader)) {
                timeoutSeconds = Integer.parseInt(setupResponse.getHeader(timeoutHeader));
            }
            
            // parse session header for server ports
            if (!setupResponse.hasHeader(RTSPClient.REQUEST_HEADER_NAME)) throw new Exception(decode(349, 26, (byte) 154) + RTSPClient.REQUEST_HEADER_NAME);
            // All three port keys must be present, so Integer.parseInt below gets a string,
            // although that string may still be unparseable.
            Map<String, String> sessionParams = parseParams(setupResponse.getHeader(RTSPClient.REQUEST_HEADER_NAME));
            if (!sessionParams.containsKey(serverRtpPortKey) ||
            	!sessionParams.containsKey(serverRtcpPortKey) ||
            	!sessionParams.containsKey(serverSourcePortKey)) {
	    		throw new Exception(decode(123, 43, (byte) 19));
            }
            // The position is sent before the socket exists. If it fails, the session never
            // appears open.
            sendPositionWithMode(clockScale, startTime);
            
            // The decode arguments match serverRtpPortKey, and those on the next two lines match
            // the other two port keys, so the lookups use the keys checked above. All three ports
            // are paired with the same server address.
            serverRtpAddress = new InetSocketAddress(address, Integer.parseInt(sessionParams.get(decode(614, 11, (byte) 154))));
            serverRtcpAddress = new InetSocketAddress(address, Integer.parseInt(sessionParams.get(decode(603, 11, (byte) 104))));
            serverSourceAddress = new InetSocketAddress(address, Integer.parseInt(sessionParams.get(decode(569, 12, (byte) 255))));
            // The socket is created last, and this is the point where isOpen turns true.
            socket = new DatagramSocket();
	    	
	    } catch (Exception ex) {
	    	resetState();
	    	throw ex;
	    }
	}
	
	public void sendPlayRange(int clockScale, long startTime) throws IOException {
    	ensureOpen();
		// Calls the base class's sendPosition directly, without the mode step that startSession
		// uses.
		super.sendPosition(clockScale, startTime);
	}
    
    public final void ensureOpen() {
    	if (socket == null) throw new IllegalStateException(decode(543, 13, (byte) -127));
    }
	
	/**
	 * Decodes backwards from the last byte. Each output byte is the table byte XORed with the
	 * previous table byte XORed with the seed; at table index 0 the seed alone is the key. new
	 * String uses the platform default charset.
	 */
	public static String decode(int offset, int length, byte seed) {
		int length2 = length - 1;
		int encodedOffset = offset + length2;
		byte[] result = new byte[length];
		while (length2 >= 0) {
			byte key = encodedOffset > 0 ? (byte) (encodedTable[encodedOffset - 1] ^ seed) : seed;
			result[length2] = (byte) (encodedTable[encodedOffset] ^ key);
			--length2;
			--encodedOffset;
		}
		return new String(result);
	}
}

/*
 * Implements a client for a request/response protocol over one TCP socket, with text headers and
 * optional binary bodies that are usually binary property lists. transact is the single choke
 * point: every helper builds a command, headers and a body, and passes them through sendRequest or
 * sendRequestWithHeaders. It writes the request, parses the status line, headers and body into a
 * Response, and retries once with a digest-style Authorization header on a 401. On top of this sit
 * a password-based SRP-6a key exchange (performKeyExchange), which yields an encrypted payload,
 * and a signed X25519/Ed25519 session authentication (authenticateSession), which stores its keys
 * for resumeSession. The client must connect() before any request, because transact writes to the
 * socket field directly.
 */
package com.valreVel.media;

import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;
import com.nimbusds.srp6.XRoutineWithUserIdentity;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;

import unnamed.ByteEncoding;
import unnamed.DigestChallenge;
import unnamed.MdnsBrowser;

/**
 * The instance holds per-connection state (socket, sequence counter, auth state, stored session
 * keys), so one instance serves one endpoint at a time.
 */
public class RTSPClient {

	/**
	 * Byte source for unscramble; the static String fields below decode from it in their
	 * initializers, which works only because this array is declared and filled first.
	 */
	public static final byte[] scrambleTable = {95,52,94,40,89,53,66,38,89,51,68,53,69,97,95,5,114,11,112,29,
	119,73,34,79,52,88,40,87,36,95,124,64,123,22,42,24,38,74,49,78,60,79,108,80,107,6,58,8,54,70,55,71,58,65,
	98,94,101,8,52,6,56,83,63,72,107,87,108,1,61,15,49,93,38,75,37,84,36,73,50,17,45,22,123,71,84,64,37,125,4,
	102,15,112,83,110,80,114,73,107,83,127,91,26,119,24,125,31,103,4,123,31,40,4,71,24,52,96,76,113,77,111,82,
	108,78,116,81,-39,103,-50,99,-35,116,-113,38,-104,55,-103,48,-123,59,-124,127,-20,99,-20,103,-100,53,-117,
	35,-120,60,-119,33,-97,100,-36,104,-41,105,-120,115,60,72,33,78,36,78,59,83,61,66,60,6,116,15,102,20,46,85,
	35,94,43,67,48,94,44,91,97,92,14,51,19,41,103,56,103,36,98,46,96,59,125,61,124,124,43,41,103,56,103,36,110,
	108,33,103,38,104,53,99,97,62,125,59,103,60,119,11,99,15,115,25,116,77,50,74,58,79,51,78,123,66,57,65,60,5,
	116,8,112,13,113,26,57,0,-5,55,-17,51,-1,37,-8,113,-66,118,-74,115,-65,114,-9,126,-91,105,-95,108,-27,41,-14,
	41,-17,52,86,17,75,16,66,87,16,64,6,67,25,66,4,84,65,4,80,23,67,27,75,10,90,29,18,7,11,32,19,55,30,50,19,
	118,65,97,87,98,72,99,85,117,16,54,28,55,6,38,13,60,67,38,33,55,33,43,36,33,38,52,59,50,58,115,122,127,109,
	110,124,55,34,48,36,39,32,43,-31,15,-5,15,-31,8,-24,79,-70,88,-84,91,-77,90,-82,76,-21,15,-25,14,-3,31,-10,
	5,32,1,42,13,95,116,93,10,33,21,52,23,94,117,65,96,67,10,33,21,52,23,94,3,68,13,77,2,88,3,95,20,26,66,9,85,
	18,90,13,3,75,4,67,1,74,0,73,44,72,54,89,61,67,100,34,77,41,68,58,88,104,66,109,3,4,4,45,40,44,50,61,57,39,
	96,94,77,87,88,8,66,13,20,115,19,100,63,105,53,96,40,127,32,126,100,44,115,58,112,37,113,56,103,103,125,-62,
	76,-54,87,-107,44,-90,59,-67,52,-94,96,-50,100,-40,26,-66,52,-94,73,-124,95,-109,0,-1,38,-3,45,-25,99,-3,102,
	-85,24,-84,-27,-99,-19,-122,-78,-8,-124,-23,-123,-20,-40,-128,-36,-106,-94,-16,-116,-20,111,-35,103,-58,56,
	-67,11,-86,16,-91,15,-15,99,-11,117,-117,17,-108,-62,-62,-111,-57,-57,-108,-75,-110,-78,-111,-51,-113,-46,
	-111,-17,-106,114,-89,122,-68,37,-62,19,-45,18,-42,79,-70,75,-84,53,-56,42,-2,46,-24,82,-124,69,-126,56,-29,
	25,-36,40,-39,40,-44,47,-35,102,-36,101,-35,98,-36,97,-35,110,-36,54,-33,55,-40,54,-37,-9,-37,-9,-95,-101,
	-107,-102,-119,-105,-126,-115,-97,-121,-99,-110,-116,79,-45,94,-37,69,-124,27,-110,10,-109,15,-50,82,-41,85,
	-104,68,-123,72,-34,23,-49,4,-36,8,-44,25,-59,14,-60,-123,-60,-123,-40,-9,-49,-15,-55,-3,-42,-18,-77,-14,-77,
	-14,15,-83,30,-91,5,-6,88,-29,95,-96,1,-89,20,-76,18,101,3,101,31,96,21,98,0,127,6,126,71,34,80,54,19,26,18,
	0,3,11,25,82,120,123,115,114,96,110,-60,120,-43,115,-38,98,-55,113,-59,121,-44,104,-61,-105,-63,-122,-54,
	-119,-37,-102,-56,-106,-64,-121,-47,-112,82,-68,83,-90,66,-83,88,-12,33,-39,40,-52,-119,-36,-65,-56,-12,-46,
	-15,-109,-104,-108,3,-108,3,-118,112,-100,123,-106,31,-120,31,-120,-113,-41,-98,-33,-123,-128,-34,-109,-55,
	-120,-58,-105,38,-39,50,-40,46,-99,112,-117,97,-118,100,-86,50,-29,40,-26,126,-104,121,-118,127,-115,124,-98,
	83,-101,95,-112,69,-69,99,-88,108,-75,111,-86,114,-84,-121,-27,-127,-31,-123,-4,-127,-12,-39,-69,-42,-69,-41,
	-95,-52,-84,-54,-61,-52,-57,-56,-38,-52,-46,-108,115,-110,119,-17,19,-56,27,-63,-98,-48,-102,-61,-116,-56,-108,
	-47,125,-50,121,-45,127,-46,98,48,121,57,21,33,17,34,-35,3,-117,4,-117,0,-125,27,-105,26,-117,38,-66,32,93,29,
	124,6,119,16,-119,7,-113,11,-110,29,50,3,54,74,59,87,-10,95,-25,67,-32,72,-38,73,-56,34,-35,-107,-58,-100,-86,
	-128,117,-126,104,-126,97,-58,107,-33,109,-60,40,-9,39,-2,37,-28,51,-11,50,-16,-41,-24,-45,-13,-54,-27,-34,-87,
	-59,-74,-39,-79,82,-74,-18,-82,-23,-74,-99,-92,-112,-68,24,-70,14,-83,-113,-87,-103,-24,-128,-17,-3,-26,-116,6,
	-114,23,32,2,59,4,32,-67,60,8,90,48,-118};

	/**
	 * Static initializers run in textual order, so these decodes see the filled scrambleTable;
	 * moving them above the table would make unscramble read a null array.
	 */
	public static final String USER_NAME = unscramble(904, 6, (byte)20);
	public static final String EXPORTED_NAME = unscramble(816, 10, (byte)-95);
	public static final String REQUEST_HEADER_NAME = unscramble(826, 9, (byte)-86);
	public static final String KEY_EXCHANGE_CONTENT_TYPE = unscramble(193, 32, (byte)47);
	public static final String SESSION_AUTH_CONTENT_TYPE = unscramble(331, 24, (byte)102);
	public static final String CLIENT_HEADER_VALUE = unscramble(86, 39, (byte)12);
	
	/**
	 * Sorts by address byte length first, then puts link-local addresses after non-link-local ones
	 * of the same length. Example: a 4-byte and a 16-byte address compare as -1, so the 4-byte one
	 * sorts first; two 16-byte addresses where only the second is link-local also give -1.
	 */
	public static final Comparator<InetAddress> ADDRESS_ORDER = new Comparator<InetAddress>() {
		
		@Override
		public int compare(InetAddress a1, InetAddress a2) {
			byte[] b1 = a1.getAddress();
			byte[] b2 = a2.getAddress();
			if (b1.length < b2.length)
				return -1;
			else if (b1.length > b2.length)
				return 1;
			boolean l1 = a1.isLinkLocalAddress();
			boolean l2 = a2.isLinkLocalAddress();
			if (l2 && !l1)
				return -1;
			else if (l1 && !l2)
				return 1;
			else
				return 0;
		}
	};
	
	/**
	 * Thrown by checkStatus for the authentication-related statuses, so callers such as
	 * resumeSession can tell a rejected credential from any other I/O failure.
	 */
	public static class AuthRequiredException extends IOException {
		public AuthRequiredException(String message) {
			super(message);
		}
	}
	
	/**
	 * Parsed reply from transact. The body stays null when the length header is missing or not
	 * positive.
	 */
	public static class Response {
		
		public byte[] body;
		public int statusCode;
		/**
		 * Header names are stored exactly as received, so hasHeader and getHeader lookups are
		 * case-sensitive.
		 */
		public Map<String, String> headers;
		public String contentType;
		/**
		 * Lazily filled cache for getParsedBody.
		 */
		public NSDictionary parsedBody = null;
		
		/**
		 * A parse failure, or a top-level object that is not a dictionary, is swallowed and leaves
		 * the cache null, so each later call parses again and returns null again.
		 */
		public NSDictionary getParsedBody() {
			if (parsedBody == null) {
				try {
					parsedBody = (NSDictionary)PropertyListParser.parse(body);
				} catch (Exception e) {}
			}
			return parsedBody;
		}
		
		public byte[] getBytesValue(String key) {
			NSDictionary parsedBody = getParsedBody();
			if (parsedBody == null)
				return null;
			// A value under this key that is not NSData throws ClassCastException, which is not
			// caught here.
			NSData v = (NSData)parsedBody.get(key);
			return v != null ? v.bytes() : null;
		}
		
		/**
		 * Returns null rather than throwing when the body is absent or cannot be decoded with the
		 * charset used throughout this class.
		 */
		public String getBodyString() {
			try {
				if (body != null)
					return new String(body, decodeString(928, 5, (byte)-57));
			} catch (Exception e) {}
			return null;
		}
		
		public boolean hasHeader(final String name) {
			return headers.containsKey(name);
		}
		
		public String getHeader(final String name) {
			return headers.get(name);
		}
		
		/**
		 * Integer division maps every 2xx code to true; for example 204 / 100 == 2, while 199 and
		 * 300 fail.
		 */
		public boolean isSuccess() {
			return (statusCode / 100 == 2);
		}
		
		public void checkSuccess() throws IOException {
			checkStatus(0);
		}
		
		// 470, 511 and the given accepted status (if not 0) mean authentication is required
		public void checkStatus(final int accepted) throws IOException {
			// Only reached for non-2xx codes, so checkStatus(500) still passes a 200 and throws
			// AuthRequiredException for a 500.
			if (!isSuccess()) {
				String message = decodeString(125, 36, (byte)-37) + statusCode;
				if (statusCode == 470 || statusCode == 511 || (accepted != 0 && statusCode == accepted))
					throw new AuthRequiredException(message);
				throw new IOException(message);
			}
		}
	}
	
	/**
	 * Long-term signing identity: public and private key bytes plus a label. performKeyExchange
	 * uses the label as the SRP user name, and authenticateSession signs with the private key.
	 */
	public static class SessionKeys {
		public byte[] publicKey;
		public byte[] privateKey;
		public String label;
		
		/**
		 * Inverse of toString: Base64 without line wrapping, then a property-list dictionary with
		 * three entries. Any decode error, missing entry or wrong type returns null instead of
		 * throwing.
		 */
		public static SessionKeys parse(final String string) {
			try {
				byte[] keysBytes = Base64.decode(string, Base64.NO_WRAP);
				NSDictionary keysDict = (NSDictionary)PropertyListParser.parse(keysBytes);
				SessionKeys keys = new SessionKeys();
				keys.publicKey = ((NSData)keysDict.get(decodeString(958, 4, (byte)75))).bytes();
				keys.privateKey = ((NSData)keysDict.get(decodeString(972, 4, (byte)52))).bytes();
				keys.label = ((NSString)keysDict.get(decodeString(980, 4, (byte)-47))).getContent();
				return keys;
			} catch (Exception e) {
				return null;
			}
		}
		
		/**
		 * The label comes from three random bytes passed to a format string, so it varies per
		 * generated identity.
		 */
		public static SessionKeys generate() {
			SessionKeys keys = new SessionKeys();
			// label from 3 random bytes
			byte[] bytes = new byte[3];
			ByteEncoding.randomBytes(bytes);
			keys.label = String.format(Locale.US, decodeString(379, 23, (byte)17), bytes[0], bytes[1], bytes[2]);
			// key pair
			EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName(decodeString(890, 7, (byte)-70));
			// The seed length is the curve field's bit count divided by 8; for example b = 256
			// gives a 32-byte seed.
			int length = spec.getCurve().getField().getb() / Byte.SIZE;
			byte[] seed = new byte[length];
			ByteEncoding.randomBytes(seed);
			EdDSAPrivateKeySpec privateKeySpec = new EdDSAPrivateKeySpec(seed, spec);
			// The public point is computed from the private spec's A and serialized with the group
			// element's own byte encoding.
			byte[] publicKey = new EdDSAPublicKeySpec(privateKeySpec.getA(), spec).getA().toByteArray();
			keys.publicKey = publicKey;
			// Stores the hashed seed H, not the seed itself; authenticateSession rebuilds the
			// signing key with the EdDSAPrivateKeySpec constructor that takes H.
			keys.privateKey = privateKeySpec.getH();
			return keys;
		}
		
		/**
		 * Writes the same three entry names that parse reads, so parse(keys.toString())
		 * round-trips. Returns null if the property-list writer fails.
		 */
		@Override
		public String toString() {
			try {
				byte[] data = encodeDictArray(new Object[] {
					decodeString(958, 4, (byte)75),
					publicKey,
					decodeString(972, 4, (byte)52),
					privateKey,
					decodeString(980, 4, (byte)-47),
					label
				});
				return Base64.encodeToString(data, Base64.NO_WRAP);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	// each byte is xor'ed with the given key and the previous table byte, so decode from the end
	public static String unscramble(final int start, final int len, byte key) {
		// Each output byte i equals key ^ scrambleTable[start + i - 1] ^ scrambleTable[start + i],
		// or key ^ scrambleTable[0] when start + i is 0. No byte depends on another output byte,
		// so the loop direction does not change the result. The String is built with the platform
		// default charset.
		String result = null;
		byte[] bytes = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			byte prevKey;
			if (start + i > 0)
				prevKey = (byte)(key ^ scrambleTable[start + i - 1]);
			else
				prevKey = key;
			bytes[i] = (byte)(prevKey ^ scrambleTable[start + i]);
		}
		result = new String(bytes);
		return result;
	}
	
	/**
	 * Expands the SRP shared secret S with the session's own hash algorithm through deriveKey. The
	 * result is twice that digest's length and feeds the key and IV derivation in
	 * performKeyExchange.
	 */
	public static byte[] sessionKey(final SRP6ClientSession helper) {
		byte[] key = null;
		ByteEncoding.DigestWrapper md = ByteEncoding.DigestWrapper.getInstance(helper.getCryptoParams().H);
		key = deriveKey(md, helper.getSessionKey());
		return key;
	}
	
	/**
	 * Feeds byte arrays as-is and Strings in the class-wide charset, skipping any other type
	 * without error. Any exception, including an unknown algorithm name, makes the method return
	 * null.
	 */
	public static byte[] hashWithAlgorithm(String alg, Object... datas) {
		byte[] data = null;
		try {
			ByteEncoding.DigestWrapper md = ByteEncoding.DigestWrapper.getInstance(alg);
			int count = datas.length;
			for (int i = 0; i < count; i++) {
				Object data1 = datas[i];
				if (data1 instanceof byte[])
					md.update((byte[])data1);
				else if (data1 instanceof String)
					md.update(((String)data1).getBytes(unscramble(928, 5, (byte)-57)));
			}
			data = md.digest();
		} catch (Exception e) {}
		return data;
	}
	
	public static byte[] hashFields(Object... datas) {
		return hashWithAlgorithm(unscramble(883, 7, (byte)1), datas);
	}
	
	public static byte[] hashUnlabelled(Object... datas) {
		return hashWithAlgorithm(unscramble(990, 3, (byte)95), datas);
	}
	
	/**
	 * Output is H(base || 00 00 00 00) followed by H(base || 00 00 00 01). The second round reuses
	 * md, so it relies on digest() leaving md ready for new input.
	 */
	public static byte[] deriveKey(ByteEncoding.DigestWrapper md, final BigInteger base) {
		// md is assumed to be reset
		byte[] data = BigIntegerUtils.bigIntegerToBytes(base);
		md.update(data);
		md.update(new byte[] { 0x00, 0x00, 0x00, 0x00 });
		byte[] hash1 = md.digest();

		md.update(data);
		md.update(new byte[] { 0x00, 0x00, 0x00, 0x01 });
		return concat(hash1, md.digest());
	}
	
	public static byte[] hashInteger(ByteEncoding.DigestWrapper md, final BigInteger i) {
		return deriveKey(md, i);
	}
	
	public static byte[] padInteger(final BigInteger i, int length) {
		return toPaddedBytes(i, length);
	}
	
	/**
	 * Each pair of characters becomes one byte, high nibble first; for example "0aff" gives {0x0A,
	 * (byte)0xFF}. The input length must be even, because the loop reads charAt(i + 1).
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	
	/**
	 * Lookup table of 16 characters indexed by nibble value for bytesToHex.
	 */
	public static final char[] hexDigits = unscramble(604, 16, (byte)-117).toCharArray();
	/**
	 * The & 0xFF keeps negative bytes in 0..255. For example (byte)0xC3 yields hexDigits[12] then
	 * hexDigits[3].
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[ bytes.length * 2 ];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexDigits[v >>> 4];
			hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String( hexChars );
	}
	
	/**
	 * Joins the arrays in argument order; for example {1,2} and {3} give {1,2,3}. A null element
	 * throws.
	 */
	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (int i = 0; i < arrays.length; i++)
			length += arrays[i].length;
		byte[] result = new byte[length];
		int pos = 0;
		for (int i = 0; i < arrays.length; i++) {
			System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
			pos += arrays[i].length;
		}
		return result;
	}
	
	public static byte[] toPaddedBytes(final BigInteger i, int length) {
		return leftPad(BigIntegerUtils.bigIntegerToBytes(i), length);
	}
	
	/**
	 * Adds leading zeros and never truncates. For example, 3 bytes padded to 5 gives two zero
	 * bytes followed by the original three; input already at or above the length is returned as
	 * the same array.
	 */
	public static byte[] leftPad(final byte[] data, int length) {
		if (data.length >= length)
			return data;
		byte[] result = new byte[length];
		System.arraycopy(data, 0, result, length - data.length, data.length);
		return result;
	}
	
	/**
	 * Returns the bytes from index len to the end, so len is a start offset, not a count. For
	 * example, suffix(d, d.length - 16) gives the last 16 bytes.
	 */
	public static byte[] suffix(final byte[] data, int len) {
		return copyRange(data, len, data.length - len);
	}
	
	public static byte[] copyRange(final byte[] data, int start, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, start, result, 0, length);
		return result;
	}

	/**
	 * Sequence number; transact pre-increments it, so the first request after connect() carries 1.
	 */
	public int cseq = 0;
		
	/**
	 * Headers appended to every request after the per-call headers; maintained by setHeader.
	 */
	public Map<String, String> extraHeaders = null;
		
	// authentication
	public DigestChallenge digestAuth = null;
	/**
	 * Hex digest answer paired with digestAuth. Both are set together in transact's 401 handling
	 * and cleared together on a second 401 or on disconnect.
	 */
	public String authResponse = null;
	/**
	 * Used only to answer a 401 challenge. A second 401 while digest auth is active clears it, so
	 * later challenges are not answered until it is set again.
	 */
	public String password = null;
	
	/**
	 * Ed25519 public key of the server and the client identity, both stored only after
	 * authenticateSession fully succeeds, for reuse by resumeSession.
	 */
	public byte[] serverKey;
	public SessionKeys session;
	
	public MdnsBrowser.ServiceInfo endpoint = null;
	public InetAddress address = null;
	public Socket socket = null;
	
	/**
	 * Request URI for commands that are neither the probe command nor path-like; see transact.
	 */
	public String baseUrl = null;
	
	public RTSPClient(MdnsBrowser.ServiceInfo endpoint) {
		this.endpoint = endpoint;
	}
	
	public static String decodeString(final int start, final int len, byte key) {
		return unscramble(start, len, key);
	}
	
	public static class SrpHelper implements ClientEvidenceRoutine, ServerEvidenceRoutine {

		/**
		 * Builds the SRP-6a client proof M1 = H(H(N) xor H(g), H(userID), s padded to 16 bytes, A,
		 * B, K), where K is the secret S expanded by hashInteger. Each digest() call must leave md
		 * empty for the next group of updates.
		 */
		@Override
		public BigInteger computeClientEvidence(SRP6CryptoParams group, SRP6ClientEvidenceContext client) {
			ByteEncoding.DigestWrapper md = ByteEncoding.DigestWrapper.getInstance(group.H);
			if (md == null)
				throw new IllegalArgumentException(decodeString(161, 32, (byte)26) + group.H);

			// calculate xor from hashes 
			md.update(BigIntegerUtils.bigIntegerToBytes(group.N));
			byte[] hash1 = md.digest();

			md.update(BigIntegerUtils.bigIntegerToBytes(group.g));
			byte[] hash2 = md.digest();
			byte[] hash3 = xorBytes(hash1, hash2);

			// hash username
			md.update(client.userID.getBytes());
			byte[] hash4 = md.digest();
			byte[] hash5 = hashInteger(md, client.S);
			
			// final
			md.update(hash3);
			md.update(hash4);
			md.update(padInteger(client.s, 16));
			md.update(BigIntegerUtils.bigIntegerToBytes(client.A));
			md.update(BigIntegerUtils.bigIntegerToBytes(client.B));
			md.update(hash5);

			return BigIntegerUtils.bigIntegerFromBytes(md.digest());
		}

		/**
		 * Server proof M2 = H(A, M1 left-padded to 20 bytes, K). The SRP client session compares
		 * this with the value received in step3.
		 */
		@Override
		public BigInteger computeServerEvidence(SRP6CryptoParams group, SRP6ServerEvidenceContext server) {
			ByteEncoding.DigestWrapper md = ByteEncoding.DigestWrapper.getInstance(group.H);
			if (md == null)
				throw new IllegalArgumentException(decodeString(161, 32, (byte)26) + group.H);

			byte[] hash1 = hashInteger(md, server.S);
			md.update(BigIntegerUtils.bigIntegerToBytes(server.A));
			md.update(padInteger(server.M1, 20));
			md.update(hash1);
			return BigIntegerUtils.bigIntegerFromBytes(md.digest());
		}
		
		/**
		 * The result length follows b1 and b2 must be at least as long; here both are digests from
		 * the same algorithm, so the lengths match.
		 */
		public static byte[] xorBytes(final byte[] b1, final byte[] b2) {
			byte[] bytes = new byte[b1.length];
			for (int i = 0; i < b1.length; i++)
				bytes[i] = (byte)(b1[i] ^ b2[i]);
			return bytes;
		}
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Arguments alternate key and value; for example five arguments give pairs (0,1) and (2,3),
	 * and the fifth is dropped because j stops before length - 1. Keys must be Strings. Values are
	 * converted to property-list objects by the library before being serialized in binary form.
	 */
	public static byte[] encodeDict(Object... vals1) throws IOException {
		NSDictionary dict = new NSDictionary();
		for (int j = 0; j < vals1.length - 1; j += 2)
			dict.put((String)vals1[j], vals1[j + 1]);
		byte[] data = BinaryPropertyListWriter.writeToArray(dict);
		return data;
	}
	
	public static byte[] encodeDictArray(Object[] objects) throws IOException {
		return encodeDict(objects);
	}
	
	/**
	 * AES with a 128-bit authentication tag.
	 */
	public static class StreamCipher {
		
		/**
		 * Stays initialized for a single message: process calls doFinal, so a new StreamCipher is
		 * built for each message.
		 */
		public GCMBlockCipher c;

		/**
		 * The tag length is 16 * 8 = 128 bits. The key and iv are used as given, so callers supply
		 * a 16-byte AES key and the nonce.
		 */
		public StreamCipher(int cipherMode, byte[] key, byte[] iv)  {
			boolean forEnc = (cipherMode == Cipher.ENCRYPT_MODE);
			AESEngine ccaes = new AESEngine();
			ccaes.init(forEnc, new KeyParameter(key));
			
			c = new GCMBlockCipher(ccaes);

			AEADParameters iParams = new AEADParameters(new KeyParameter(key), 16 * Byte.SIZE, iv);
			c.init(forEnc, iParams);
		}
		
		/**
		 * Process data
		 * @return The output can be bigger when encoding and smaller when decoding
		 */
		public byte[] process(byte[] input) throws Exception{
			// getOutputSize adds the 16-byte tag when encrypting and subtracts it when decrypting;
			// for example a 32-byte input gives 48 bytes out, or 48 gives 32. On decryption
			// doFinal throws if the tag does not verify.
			int olen = c.getOutputSize(input.length);
			byte[] output = new byte[olen];
			int index = c.processBytes(input, 0, input.length, output, 0);
			c.doFinal(output, index);
			return output;
		}
	}
	
	public final Response sendSimpleRequest(String line) throws IOException {
		Response r = sendRequest(line, null, null, null);
		return r;
	}
	
	public final Response sendRequestWithHeaders(String line, Map<String, String> headersToSend) throws IOException {
		Response r = sendRequest(line, headersToSend, null, null);
		return r;
	}

	public Response probe() throws IOException {
		return probeWithHeaders(null);
	}
	
	/**
	 * Uses the probe command, which transact sends with a fixed URI instead of baseUrl. Any
	 * non-2xx reply throws.
	 */
	public Response probeWithHeaders(Map<String, String> headers) throws IOException {
		Response response = sendRequestWithHeaders(unscramble(876, 7, (byte)-29), headers);
		response.checkSuccess();
		return response;
	}
	
	/**
	 * Three round trips to the same path. The first sends the label and receives the SRP salt and
	 * server value B. The second sends A and the proof M1, then checks the server proof. The third
	 * sends the client's public key encrypted with AES-GCM under a key derived from the SRP
	 * secret. The return value is the server's decrypted payload.
	 */
	public byte[] performKeyExchange(SessionKeys keys, String password) throws Exception {

		final String URL = unscramble(636, 15, (byte)-20);
		
		// step 1
		byte[] data1 = encodeDict(unscramble(922, 6, (byte)-52),
			unscramble(987, 3, (byte)1), unscramble(980, 4, (byte)-47), keys.label);
		// Sending a body to a path-like command makes transact choose the body-carrying method.
		Response response = sendRequest(URL, null, data1, KEY_EXCHANGE_CONTENT_TYPE);
		response.checkSuccess();
		
		byte[] B_bytes = response.getBytesValue(unscramble(999, 2, (byte)79));
		byte[] svrSalt = response.getBytesValue(unscramble(976, 4, (byte)88));

		// get ready
		SRP6ClientSession srpHelper = new SRP6ClientSession(); 
		// The user identity enters the private value x, so keys.label must match the name the
		// server expects for this password.
		srpHelper.setXRoutine(new XRoutineWithUserIdentity());

		SrpHelper evidence = new SrpHelper();
		srpHelper.setClientEvidenceRoutine(evidence);
		srpHelper.setServerEvidenceRoutine(evidence);
		
		srpHelper.step1(keys.label, password);
		// step1 must run before step2 on the SRP session; step2 takes the 2048-bit group with the
		// named hash, the salt and B, and returns A and M1.
		final SRP6CryptoParams safeG = SRP6CryptoParams.getInstance(2048, unscramble(933, 5, (byte)27)); // 2048-bit group
		SRP6ClientCredentials challenge = srpHelper.step2(safeG, BigIntegerUtils.bigIntegerFromBytes(svrSalt), BigIntegerUtils.bigIntegerFromBytes(B_bytes));
		byte[] A2 = BigIntegerUtils.bigIntegerToBytes(challenge.A); // our public value A
		// M1 is padded to the same 20-byte width used for it in computeServerEvidence.
		byte[] M = leftPad(BigIntegerUtils.bigIntegerToBytes(challenge.M1), 20); // challenge value M

		// step 2
		byte[] data2 = encodeDict(unscramble(999, 2, (byte)79), A2, unscramble(938, 5, (byte)-123), M);
		// A 500 here is raised as AuthRequiredException, so callers can treat it as a rejected
		// password.
		response = sendRequest(unscramble(636, 15, (byte)-20), null, data2, KEY_EXCHANGE_CONTENT_TYPE);
		response.checkStatus(500);
		
		byte[] proof = response.getBytesValue(unscramble(938, 5, (byte)-123));
		// The nimbus SRP client session verifies the server proof here and throws if it does not
		// match, so keys are derived only after the server is authenticated.
		srpHelper.step3(BigIntegerUtils.bigIntegerFromBytes(proof));
		byte[] K = sessionKey(srpHelper);
		
		// The key and nonce come from hashing two different fixed strings with K, each cut to 16
		// bytes, so they never coincide.
		byte[] aesKey = hashFields(unscramble(518, 18, (byte)25), K);
		aesKey = copyRange(aesKey, 0, 16); // first 16 bytes

		byte[] iv = hashFields(unscramble(570, 17, (byte)-76), K);
		iv = copyRange(iv, 0, 16);
		// increment the nonce as a big-endian counter
		for (int i = iv.length - 1; i >= 0; i--) {
			// Example: a nonce ending 0x00 0xFF becomes 0x01 0x00 after one call, since the 0xFF
			// byte wraps to 0 and carries. The nonce is bumped here before the first message and
			// again before the reply, so the two messages use consecutive values.
			iv[i]++;
			// carry
			if (iv[i] != 0)
				break;
		}
		StreamCipher aes = new StreamCipher(Cipher.ENCRYPT_MODE, aesKey, iv);

		// step 3
		
		byte[] data3 = keys.publicKey;
		
		data3 = aes.process(data3);
		// The GCM output is the ciphertext followed by the 16-byte tag; the two parts are sent as
		// separate dictionary entries.
		byte[] authTag = suffix(data3, data3.length - 16);
		data3 = copyRange(data3, 0, data3.length - 16);
		byte[] data2a = encodeDict(unscramble(996, 3, (byte)82),
			data3, unscramble(897, 7, (byte)-7), authTag);
		response = sendRequest(unscramble(636, 15, (byte)-20), null, data2a, KEY_EXCHANGE_CONTENT_TYPE);
		response.checkSuccess();
		
		// step 4
		for (int i = iv.length - 1; i >= 0; i--) {
			// Second increment, so decryption uses the nonce after the one used for the outgoing
			// public key.
			iv[i]++;
			// carry
			if (iv[i] != 0)
				break;
		}
		aes = new StreamCipher(Cipher.DECRYPT_MODE, aesKey, iv);
		byte[] data4 = response.getBytesValue(unscramble(996, 3, (byte)82));
		byte[] tag = response.getBytesValue(unscramble(897, 7, (byte)-7));
		// Reassembles ciphertext plus tag into the layout StreamCipher expects; a tag mismatch
		// throws from process.
		data4 = concat(data4, tag);
		data4 = aes.process(data4);

		return data4;		
	}
	
	public void sendEmptyRequest() throws IOException {
		Response response = sendRequest(unscramble(681, 15, (byte)-46), null, new byte[] {}, null);
		response.checkSuccess();
	}
	
	/**
	 * Does nothing unless a previous authenticateSession stored both values. Only
	 * AuthRequiredException discards them; other failures keep them for a later retry.
	 */
	public void resumeSession() throws Exception {
		if (session == null || serverKey == null)
			return;
		try {
			authenticateSession(session, serverKey);
		} catch (AuthRequiredException e) {
			session = null;
			serverKey = null;
			throw e;
		}
	}
	
	/**
	 * Ephemeral X25519 agreement with mutual Ed25519 signatures. The server's reply holds its
	 * 32-byte ephemeral key followed by an encrypted signature, which must verify under the server
	 * key. The client then returns its own encrypted signature. Success stores keys and server for
	 * resumeSession.
	 */
	public void authenticateSession(final SessionKeys keys, final byte[] server) throws Exception {
		// 1: client -> server, public key
		// key is the private part of this session's key pair
		byte[] key = new byte[32]; 
		// Standard X25519 clamping: clear the low 3 bits of byte 0, clear the top bit of byte 31
		// and set the bit below it.
		ByteEncoding.randomBytes(key);
		key[0] &= 0xf8;
		key[31] &= 0x7f;
		key[31] |= 0x40;
		
		byte[] publicKey = new byte[32];
		X25519.scalarMultBase(key, 0, publicKey, 0);
		
		// header + session public key + long-term public key
		byte[] data1 = concat(new byte[] { 0x01, 0x00, 0x00, 0x00 }, publicKey, keys.publicKey);
		// The body is 4 header bytes plus the 32-byte ephemeral key plus the long-term public key;
		// a 500 reply is raised as AuthRequiredException.
		Response response = sendRequest(unscramble(785, 12, (byte)40), null, data1, SESSION_AUTH_CONTENT_TYPE);
		response.checkStatus(500);
		
		// step 2: server -> client
		byte[] key1 = copyRange(response.body, 0, 32);
		byte[] out1 = new byte[32];
		X25519.scalarMult(key, 0, key1, 0, out1, 0);
		byte[] aesKey = hashFields(unscramble(483, 19, (byte)-17), out1);
		aesKey = copyRange(aesKey, 0, 16);
		byte[] iv = hashFields(unscramble(536, 18, (byte)-45), out1);
		iv = copyRange(iv, 0, 16);

		// verify server
		ByteEncoding.CipherWrapper cipher = ByteEncoding.CipherWrapper.getInstance(unscramble(587, 17, (byte)-107));
		// Mode 1 is Cipher.ENCRYPT_MODE. The same cipher object processes the server's signature
		// block and, later, the client's signature.
		cipher.init(1, ByteEncoding.secretKey(aesKey, unscramble(984, 3, (byte)99)), ByteEncoding.ivSpec(iv));
		
		byte[] mac = cipher.doFinal(suffix(response.body, 32));
	
		EdDSAEngine signer  = new EdDSAEngine();
		EdDSAParameterSpec domainParams = EdDSANamedCurveTable.getByName(unscramble(890, 7, (byte)-70));
		byte[] keyBytes = server;
		EdDSAPublicKey pubKey = new EdDSAPublicKey(new EdDSAPublicKeySpec(keyBytes, domainParams));
		signer.initVerify(pubKey);
		// The server signs its ephemeral key followed by ours; the signature checked after the
		// cipher step is taken from the rest of the reply body.
		byte[] data2 = concat(key1, publicKey); // server key first, then ours
		if (!signer.verifyOneShot(data2, mac)) {
			throw new Exception(decodeString(402, 23, (byte)46));
		}
		
		// sign our data
		signer = new EdDSAEngine();
		signer.initSign(new EdDSAPrivateKey(new EdDSAPrivateKeySpec(domainParams, keys.privateKey)));
		// Our signature covers the two ephemeral keys in the opposite order from the server's.
		data2 = concat(publicKey, key1); // our key first, then the server's
		mac = cipher.doFinal(signer.signOneShot(data2));

		// step 3
		byte[] data3 = concat(new byte[] { 0x00, 0x00, 0x00, 0x00 }, mac);
		response = sendRequest(unscramble(785, 12, (byte)40), null, data3, SESSION_AUTH_CONTENT_TYPE);
		response.checkSuccess();

		// Set only after the final reply passes checkSuccess, so a partial handshake leaves
		// earlier stored values untouched.
		this.session = keys;
		this.serverKey = server;
	}
	
	/**
	 * Sends the same position header as sendPosition plus one extra fixed header, using a
	 * different command.
	 */
	public void sendPositionWithMode(int index, long position) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put(unscramble(948, 5, (byte)-66), unscramble(916, 6, (byte)65));
		headers.put(unscramble(860, 8, (byte)-75), unscramble(962, 4, (byte)74) + index + unscramble(835, 9, (byte)16) + position);
		sendRequestWithHeaders(unscramble(910, 6, (byte)-53), headers).checkSuccess();
	}
	
	/**
	 * Insertion order is kept, and a null value removes the key. The map lives for the client's
	 * lifetime, so these headers go on every later request.
	 */
	public void setHeader(String key, String value) {
		if (extraHeaders == null)
			extraHeaders = new LinkedHashMap<String, String>();
		if (value != null)
			extraHeaders.put(key, value);
		else
			extraHeaders.remove(key);		
	}
	
	public void sendData(long headerValue, byte[] data, String contentType) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		// The header value is a fixed prefix followed by the decimal headerValue.
		headers.put(unscramble(860, 8, (byte)-75), unscramble(852, 8, (byte)123) + headerValue);
		sendRequest(unscramble(725, 13, (byte)-7), headers, data, contentType).checkSuccess();
	}
	
	public void sendParameter(String key, String value) throws IOException {
		// Formats the body with the same key/value pattern transact uses for header lines.
		final String data = String.format(unscramble(808, 8, (byte)-21), key, value);
		final byte[] bytes = data.getBytes(unscramble(928, 5, (byte)-57));
		sendRequest(unscramble(725, 13, (byte)-7), null, bytes, unscramble(651, 15, (byte)-71)).checkSuccess();
	}
	
	public void setBaseUrl(String url) {
		baseUrl = url;
	}
	
	public Response sendHeaderRequest(String value) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put(REQUEST_HEADER_NAME, value);
		Response response = sendRequestWithHeaders(unscramble(953, 5, (byte)-110), headers);
		response.checkSuccess();
		return response;
	}

	/**
	 * Sends a fixed command with no headers or body and throws on a non-2xx reply.
	 */
	public void sendBareRequest() throws IOException {
		sendSimpleRequest(unscramble(868, 8, (byte)11)).checkSuccess();
	}

	public void sendBody(String body) throws IOException {
		sendRequest(unscramble(844, 8, (byte)35), null, body.getBytes(unscramble(928, 5, (byte)-57)), unscramble(696, 15, (byte)22)).checkSuccess();
	}
	
	/**
	 * Sends a one-byte 0x01 prefix plus a fresh 32-byte X25519 public key, 33 bytes in all. The
	 * private half is not kept after this method returns.
	 */
	public void sendPublicKey() throws IOException {
		byte[] privateKey = new byte[32] ;
		ByteEncoding.randomBytes(privateKey);
		privateKey[0] &= 0xf8;
		privateKey[31] &= 0x7f;
		privateKey[31] |= 0x40;
		
		byte[] publicKey = new byte[32];
		X25519.scalarMultBase(privateKey, 0, publicKey, 0);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(33);
		bos.write(0x01);
		bos.write(publicKey);

		// the response is not checked
		sendRequest(unscramble(797, 11, (byte)-98), null, bos.toByteArray(), SESSION_AUTH_CONTENT_TYPE);
	}
	
	public void connect(int timeout) throws IOException {
		// Arrays.asList is backed by endpoint.addresses, so the sort reorders that array in place.
		List<InetAddress> addresses = Arrays.asList(endpoint.addresses);
		// shorter (IPv4) addresses first, link-local addresses last
		Collections.sort(addresses, ADDRESS_ORDER);
		// Tries each address in turn with the same connect and read timeout. Failures before the
		// last address are swallowed, and the last address's exception propagates. With no
		// addresses no connection is attempted.
		int pos = 0;
		while (pos < addresses.size()) {
			try {
				Socket socket = new Socket();
				socket.setSoTimeout(timeout);
				InetAddress tryAddress = addresses.get(pos);
				socket.connect(new InetSocketAddress(tryAddress, endpoint.port), timeout);
				this.address = tryAddress;
				this.socket = socket;
				break;
			} catch (Exception e) {
				if (pos == addresses.size() - 1)
					throw e;
			}
			pos++;
		}

		// Resetting cseq restarts sequence numbering on every new connection.
		cseq = 0;
	}

	/**
	 * The finally block clears the socket and digest state even if close throws; password, stored
	 * session keys and cseq are kept.
	 */
	public void disconnect() throws IOException {
		if (socket == null)
			return;
		
		try {
			socket.close();
		} finally {
			authResponse = null;
			digestAuth = null;
			socket = null;
			address = null;
		}
	}

	/**
	 * A null body is passed as length -1, which makes transact omit the content headers.
	 */
	public final Response sendRequest(String type, Map<String, String> headers, byte[] data, String contentType) throws IOException {
		return transact(type, headers, data, data != null ? data.length : -1, contentType);
	}

	/**
	 * Synchronized so each request and its reply are paired on the shared socket and cseq is not
	 * incremented concurrently. requestCommand keeps the caller's command for the 401 retry,
	 * because command may be rewritten below.
	 */
	public final synchronized Response transact(String command, Map<String, String> headersToSend, Object data, long dataLength, String contentType) throws IOException {
		String requestCommand = command;
		String uri = baseUrl;
		if (unscramble(876, 7, (byte)-29).equals(command)) {
			uri = (unscramble(1005, 1, (byte)64));
		} 
		else if (command.startsWith(unscramble(1003, 1, (byte)27))) {
			// the command is a path: it becomes the uri and the method depends on the body
			uri = (command);
			if (data != null)
				command = unscramble(966, 4, (byte)60);
			else
				command = unscramble(993, 3, (byte)-51);
		}
		
		// The first request after connect() carries sequence 1; the retry after a 401 takes the
		// next number.
		String request = String.format(Locale.US, unscramble(554, 16, (byte)115) + unscramble(763, 10, (byte)6), command, uri, ++cseq);
		// Content headers are added only when all three are known; sendRequest always supplies the
		// length for a non-null byte body.
		if (data != null && dataLength != -1 && contentType != null)
			request += String.format(Locale.US, unscramble(445, 18, (byte)106) + unscramble(425, 20, (byte)10), contentType, dataLength);
		
		request += String.format(unscramble(502, 16, (byte)-66), CLIENT_HEADER_VALUE);
		if (headersToSend != null) {
			for (String key : headersToSend.keySet()) {
				String value = headersToSend.get(key);
				request += String.format(unscramble(808, 8, (byte)-21), key, value);
			}
		}

		if (extraHeaders != null) {
			for (String key : extraHeaders.keySet()) {
				String value = extraHeaders.get(key);
				request += String.format(unscramble(808, 8, (byte)-21), key, value);
			}
		}
		
		// Reuses the nonce and answer from the last accepted challenge with the current uri.
		if (digestAuth != null) {
			// digest authorization header
			request += String.format(unscramble(0, 86, (byte)30), USER_NAME, digestAuth.getRealm(), digestAuth.getNonce(), uri, authResponse);
		}
		
		
		// Terminates the header block; the body, if any, follows directly on the socket.
		request += unscramble(970, 2, (byte)-18);
		byte[] requestBytes = request.getBytes(decodeString(928, 5, (byte)-57));
		BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
		bos.write(requestBytes, 0, requestBytes.length);
		
		if (data != null) {
			if (data instanceof byte[]) {
				byte[] dataBytes = (byte[])data;
				bos.write(dataBytes, 0, dataBytes.length);
			} else if (data instanceof InputStream) {
				// InputStream bodies are copied in 4096-byte chunks until end of stream, so the
				// stream's size must equal dataLength.
				byte[] buffer = new byte[4096];
				InputStream in = (InputStream)data;
				int len;
				while ((len = in.read(buffer, 0, buffer.length)) != -1)
					bos.write(buffer, 0, len);
			}
		}
			
		bos.flush();

		DataInputStream reader = new DataInputStream(socket.getInputStream());
		// An empty or missing status line means the peer closed the connection or sent nothing,
		// and is reported as an IOException.
		String line = reader.readLine();
		if (line == null || line.length() == 0) {
			throw new IOException(unscramble(253, 26, (byte)-87));
		}
		String statusSeparator = unscramble(1004, 1, (byte)114);
		String[] parts = line.split(statusSeparator);
		if (parts.length < 2)
			throw new IOException(unscramble(463, 20, (byte)58) + line);
		Response response = new Response();
		// parts[1] must be numeric, otherwise NumberFormatException propagates.
		response.statusCode = Integer.valueOf(parts[1]);
		Map<String, String> headers = new LinkedHashMap<String, String>();
		String lastKey = null;
		String fieldSeparator = unscramble(1006, 1, (byte)-128);
		do {
			line = reader.readLine();
			if (line == null || line.length() <= 0)
				break;
			// if first character is whitespace, then this is a multi-line value
			// of an existing header
			if (lastKey != null && Character.isWhitespace(line.charAt(0))) {
				// A continuation line is appended to the previous value without its leading
				// whitespace being trimmed.
				headers.put(lastKey, headers.get(lastKey) + line);
				continue;
			}
			int separator = line.indexOf(fieldSeparator);
			if (separator == -1)
				throw new IOException(unscramble(225, 28, (byte)25) + line);

			String key = line.substring(0, separator);
			String value = line.substring(separator + 1).trim();
			headers.put(key, value);
			lastKey = key;
		} while (true);
		// The length header is parsed as an int; the content type is recorded only when the body
		// is non-empty.
		String contentLength = headers.get(unscramble(711, 14, (byte)102));
		if (contentLength != null) {
			int length = Integer.valueOf(contentLength);
			if (length > 0) {
				response.contentType = headers.get(unscramble(751, 12, (byte)-127));
				response.body = readBody(reader, length);
			}
		}
		response.headers = headers;
		
		// First 401 with a password set: the challenge is answered and the request is retried
		// once. A second 401 while digestAuth is set clears auth state and password and returns
		// that 401 instead of retrying again, which bounds the recursion.
		if (response.statusCode == 401) {
			// auth is required. compose request with authentication
			String authHeader = headers.get(unscramble(620, 16, (byte)123));
			if (!TextUtils.isEmpty(authHeader)) {
				DigestChallenge newDigestAuth = new DigestChallenge(authHeader);
				if (newDigestAuth.isValid()) {
					if (digestAuth != null) {
						authResponse = null;
						digestAuth = null;
						password = null;
					} else if (password != null) {
						// calculate result and resend request
						String hash1 = bytesToHex(hashUnlabelled(USER_NAME + fieldSeparator + newDigestAuth.getRealm() + fieldSeparator + password));
						
						// Hashes the method and uri actually sent, so a path-like command is
						// hashed with its rewritten method, not the path.
						String ha2 = bytesToHex(hashUnlabelled(command + fieldSeparator + uri));
						authResponse = bytesToHex(hashUnlabelled(hash1 + fieldSeparator + newDigestAuth.getNonce() + fieldSeparator + ha2));
						// digestAuth is set before the retry so the recursive call adds the
						// authorization header.
						digestAuth = newDigestAuth;
	
						// try again 
						return transact(requestCommand, headersToSend, data, dataLength, contentType);
					}
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Reads exactly length bytes even when they arrive in several partial reads, and throws
	 * EOFException if the stream ends early. The initial buffer is capped at 4096 bytes.
	 */
	private static byte[] readBody(DataInputStream in, int length) throws IOException {
		// the buffer grows with the bytes actually received
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (n == -1)
				throw new EOFException();
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	/**
	 * The header value is a prefix, the index, a separator and the position, all in decimal.
	 */
	public void sendPosition(int index, long position) throws IOException {
		Map<String, String> headers = new LinkedHashMap<String, String>();
		headers.put(unscramble(860, 8, (byte)-75), unscramble(962, 4, (byte)74) + index + unscramble(835, 9, (byte)16) + position);
		sendRequestWithHeaders(unscramble(943, 5, (byte)-31), headers).checkSuccess();
	}

	public String sendTextCommand(String cmd) throws Exception {
		// data is cmd followed by a line end
		Response response = sendRequest(unscramble(738, 13, (byte)19), null, (cmd + unscramble(970, 2, (byte)-18)).getBytes(decodeString(928, 5, (byte)-57)), unscramble(651, 15, (byte)-71));
		// The reply body must be the command name, the separator, then the value; the trimmed
		// value is returned. For example, with cmd "x" a reply of x, the separator and " 5"
		// returns "5".
		response.checkSuccess();
		String cmdResponse = response.getBodyString();
		if (cmdResponse == null)
			throw new Exception(decodeString(355, 24, (byte)-121));
		
		int firstColon = cmdResponse.indexOf(unscramble(1006, 1, (byte)-128));
		if (firstColon == -1)
			throw new Exception(decodeString(305, 26, (byte)69) + cmdResponse);
		String name = cmdResponse.substring(0, firstColon);
		// A reply for a different command name throws rather than returning the wrong value.
		if (!name.equals(cmd))
			throw new Exception(decodeString(279, 26, (byte)53) + name);
		return cmdResponse.substring(firstColon + 1).trim();
	}
	
	/**
	 * Looks up a service attribute of the discovered endpoint by the given key; the result may be
	 * null if the endpoint has no such attribute.
	 */
	public String resolveHost(String host) {
		return endpoint.getAttribute(host);
	}
	
	/**
	 * True from a successful connect() until disconnect(); it reflects only the field, not whether
	 * the peer is still reachable.
	 */
	public boolean isConnected() {
		return socket != null;
	}
}

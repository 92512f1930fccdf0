/*
 * Turns a message into a Base64 string by one of two paths, picked by a settings flag. One path
 * makes a single call to a shared cipher. The other splits the bytes into 255-byte pieces, pads
 * each to a fixed 256-byte block, runs it through twelve rounds and may XOR-mask it with a prompt
 * token. The chunked path also adds a digest of the whole input from a message digest that a
 * background task prepares once. computeHash waits up to two seconds on initLatch before using it,
 * and digestLock keeps callers from using the digest at the same time.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PayloadEncryptor {

    public static boolean initialized = false;
    public static final Object initLock = new Object();
    public static final CountDownLatch initLatch = new CountDownLatch(1);
    public static MessageDigest digest;
    public static final Object digestLock = new Object();

    public static String encryptPayload(RandomBlockMessage msg, String promptToken)
     throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] data = (msg.getBytes());
        byte[] resultData;

        final EncryptedPayloadBuilder payloadBuilder;

        // The setting is unboxed directly, so a missing value throws NullPointerException instead
        // of falling back to either path.
        boolean chunkedEncryption = (Boolean)SettingsManager.getInstance().get(ConfigKeys.CHUNKED_ENCRYPTION);
        if (!chunkedEncryption) {
            if (CipherHolder.cipher == null) {
                throw new GeneralSecurityException();
            }
            // A null token is passed on as an empty byte array.
            final byte[] promptBytes = (promptToken != null ? promptToken.getBytes() : new byte[0]);
            final byte[] encryptedData = CipherHolder.cipher.encrypt(data, promptBytes);

            payloadBuilder = EncryptedPayload.newBuilder();
            payloadBuilder.addChunk(bqa.k0(encryptedData));
            payloadBuilder.setVersion(3);
            resultData = ((EncryptedPayload) payloadBuilder.build()).getData();
        } else {
            Vector<byte[]> chunks = splitChunks(data, 255);
            // splitChunks returns null for empty input, so an empty message takes the else branch,
            // is replaced by a random block message of length 4096 and is encrypted as one block
            // with a hash.
            if (chunks != null && chunks.size() != 0) {
                int num = chunks.size();
                payloadBuilder = EncryptedPayload.newBuilder();
                for (int i = 0; i < num; ++i) {
                    byte[] chunk = chunks.get(i);
                    payloadBuilder.addChunk(bqa.k0(encryptBlock(chunk, promptToken, false)));
                }
                // The hash covers the unsplit input, not the encrypted chunks.
                payloadBuilder.setHash(bqa.k0(computeHash(data)));
                resultData = ((EncryptedPayload) payloadBuilder.build()).getData();
            } else {
                msg = newRandomBlock(4096);
                data = msg.getBytes();

                resultData = encryptBlock(data, promptToken, true);
            }
        }
        return Base64Util.encode(resultData, true);
    }

    // chunks are always 255 bytes long, whatever chunkSize says
    public static Vector<byte[]> splitChunks(byte[] data, int chunkSize) {
        int len;
        int numChunks;
        Vector<byte[]> result;

        if ((data == null) || ((len = data.length) <= 0)) {
            return null;
        }

        // Rounds up, so 600 bytes give (600+254)/255 = 3 chunks of 255, 255 and 90 bytes.
        numChunks = (len + 254) / 255;
        result = new Vector<byte[]>();
        for (int chunk = 0; chunk < numChunks; ++chunk) {
            final int startIndex = chunk * 255;
            final int endIndex = (len - startIndex > 255) ? startIndex + 255 : len;

            try {
                result.add(Arrays.copyOfRange(data, startIndex, endIndex));
            }
            catch (final IndexOutOfBoundsException ex) {
                return null;
            }
        }
        return result;
    }

    public static RandomBlockMessage newRandomBlock(int length) {
        final RandomBlockMessageBuilder msgConfig = RandomBlockMessage.newBuilder();
        msgConfig.setLength(4096L);
        return (RandomBlockMessage) msgConfig.build();
    }

    public static void setDigest(MessageDigest newDigest) {
        digest = newDigest;
    }

    /**
     * initLock makes this start the init thread at most once, even when several threads call it
     * together.
     */
    public static void startInit() {
        synchronized(initLock) {
            if (!initialized) {
                initialized = true;
                final Thread thread = new Thread(new HashInitTask(null));
                thread.start();
            }
        }
    }

    public static byte[] computeHash(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest localDigest = null;

        synchronized(digestLock) {
            startInit();

            try {
                // Waits at most two seconds for initLatch to open; a timeout, an interrupt or a
                // still-null digest all end in NoSuchAlgorithmException.
                if (initLatch.await(2, TimeUnit.SECONDS)) {
                    localDigest = digest;
                }
            }
            catch (final InterruptedException ex) {
                localDigest = null;
            }

            if (localDigest == null) {
                throw new NoSuchAlgorithmException("Cannot compute hash");
            }

            localDigest.reset();
            localDigest.update(data);
            return digest.digest();
        }
    }

    public static byte[] encryptBlock(byte[] block, String promptToken, boolean allowHash)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        int maxPayloadSize = 255;
        final int hashSize;
        if (true == allowHash) {
            hashSize = 16;
        } else {
            hashSize = 0;
        }
        // With a hash the payload limit is 255-16 = 239, so the length byte and payload make 240
        // and the 16-byte hash brings the block to 256; without a hash it is 1+255 = 256.
        maxPayloadSize -= hashSize;

        if (block.length > maxPayloadSize) {
            block = newRandomBlock(4096).getBytes();
        }

        final int currentLen = block.length;
        // The layout is one length byte, then the data, then random fill; for example a 100-byte
        // block without a hash becomes 1+100+155 = 256 bytes.
        if (currentLen < maxPayloadSize) {
            byte randomSuffix[] = new byte[maxPayloadSize - currentLen];
            (new SecureRandom()).nextBytes(randomSuffix);
            block = ByteBuffer.allocate(maxPayloadSize + 1).put((byte) currentLen).put(block).put(randomSuffix).array();
        } else {
            block = ByteBuffer.allocate(maxPayloadSize + 1).put((byte) currentLen).put(block).array();
        }

        if (allowHash) {
            // The hash covers the padded block, length byte included, and the 256-byte buffer
            // assumes a 16-byte digest; a longer one would throw BufferOverflowException.
            byte[] hash = computeHash(block);
            block = ByteBuffer.allocate(256).put(hash).put(block).array();
        }

        final byte[] encrypted = new byte[256];
        final BlockCipherKeys keysObj = new BlockCipherKeys();
        Round[] rounds = keysObj.rounds;
        final int numRounds = rounds.length;
        // Applies the first twelve rounds of a fresh key set, each reading block and writing into
        // encrypted, so rounds must hold at least twelve entries.
        for (int i = 0; i < 12; ++i) {
            rounds[i].apply(block, encrypted);
        }

        if (promptToken != null && promptToken.length() > 0) {
            String key = promptToken;
            // Truncation counts characters, so a token with non-ASCII characters can still give a
            // mask longer than 32 bytes.
            if (key.length() > 32) {
                key = key.substring(0, 32);
            }
            XorMask mask = new XorMask(key.getBytes("UTF-8"));
            mask.apply(encrypted);
        }
        return encrypted;
    }
}

/*
 * Streams PCM audio to a set of network receivers. pushPcmData fills a PCM buffer, and a stream
 * thread cuts it into 352-sample frames, ALAC-encodes them into a fixed ring of RTP packets and
 * hands them through a bounded queue to a scheduled sender. The sender paces out one packet per
 * frame duration to each open receiver, AES-encrypting it for secure ones. Two more threads answer
 * UDP requests on local audio and timing ports, resending packets still in the ring and replying
 * with clock timestamps. Control and metadata messages go through a HandlerThread whose callback
 * applies them to each receiver. addReceiver runs initializeSession before any receiver is used,
 * and startStreamThread defers itself until at least one receiver exists.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valreVel.media.ALACEncoder;
import com.valreVel.media.RtspUdpClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RaopStreamer {
    /**
     * Byte table that toString slices into strings by offset, length and key; the log texts, the
     * cipher and key-factory names, and the modulus and exponent in rsaEncrypt all come from
     * slices of it.
     */
    public static final byte[] xorTable = {22, 114, 101, 1, 102, 1, 20, 117, 103, 6, 16, 113, 21, 126, 21, 4, 97, 113, 19, 6,
            96, 6, 20, 119, 28, 10, 27, 127, 28, 122, 29, 122, 104, 3, 22, 4, 96, 10, 109, 11, 25, 11, 96, 113, 103, 2,
            18, 119, 22, 6, 16, 118, 99, 5, 103, 119, 102, 113, 102, 1, 22, 6, 99, 8, 111, 14, 27, 13, 109, 122, 24,
            123, 16, 112, 103, 112, 17, 7, 16, 6, 22, 116, 101, 112, 103, 0, 97, 7, 102, 113, 97, 2, 99, 117, 16, 5,
            101, 15, 100, 117, 98, 119, 20, 2, 103, 5, 98, 9, 31, 13, 102, 1, 106, 12, 106, 124, 29, 11, 108, 11, 106,
            125, 111, 10, 29, 120, 25, 124, 25, 126, 107, 14, 106, 13, 31, 125, 104, 8, 107, 12, 102, 7, 109, 127, 104,
            126, 25, 12, 105, 2, 104, 8, 30, 11, 106, 125, 104, 13, 27, 127, 29, 127, 109, 6, 22, 114, 22, 4, 103, 112,
            26, 120, 104, 2, 21, 127, 20, 119, 28, 125, 28, 10, 108, 15, 24, 122, 27, 113, 16, 113, 99, 118, 96, 114,
            21, 118, 96, 114, 24, 13, 110, 120, 26, 125, 109, 14, 27, 127, 26, 112, 16, 123, 107, 13, 24, 120, 19, 120,
            25, 12, 28, 127, 31, 126, 30, 9, 30, 116, 97, 119, 17, 119, 21, 115, 21, 0, 102, 4, 21, 4, 98, 8, 105, 11,
            27, 122, 25, 123, 30, 127, 21, 0, 23, 115, 19, 115, 21, 116, 99, 5, 19, 114, 100, 113, 99, 113, 96, 117, 31,
            14, 28, 127, 24, 115, 100, 0, 17, 122, 24, 120, 106, 11, 26, 127, 27, 126, 26, 15, 106, 122, 26, 10, 26, 15,
            109, 123, 106, 13, 29, 11, 110, 10, 106, 125, 30, 126, 26, 11, 104, 127, 30, 8, 26, 122, 25, 9, 111, 122,
            111, 122, 108, 125, 30, 123, 110, 5, 18, 113, 26, 8, 31, 8, 30, 121, 26, 112, 22, 114, 16, 2, 104, 120, 29,
            118, 28, 9, 31, 10, 104, 11, 111, 14, 101, 14, 104, 14, 25, 14, 101, 117, 96, 113, 27, 9, 98, 115, 101, 112,
            22, 6, 109, 7, 96, 0, 22, 3, 99, 114, 20, 1, 19, 1, 99, 5, 18, 5, 19, 118, 28, 119, 102, 112, 103, 112, 101,
            5, 99, 9, 99, 6, 101, 5, 19, 2, 98, 116, 17, 4, 97, 3, 99, 7, 102, 119, 102, 3, 98, 9, 28, 121, 31, 121, 19,
            6, 96, 10, 96, 114, 22, 125, 108, 121, 31, 124, 31, 122, 17, 117, 103, 117, 17, 4, 99, 9, 109, 8, 24, 123,
            29, 120, 25, 14, 105, 11, 106, 0, 102, 3, 22, 125, 23, 124, 22, 0, 98, 9, 27, 126, 30, 120, 30, 15, 24, 115,
            17, 119, 29, 121, 18, 115, 21, 3, 96, 117, 101, 14, 106, 12, 108, 11, 107, 125, 109, 9, 98, 3, 97, 3, 103,
            2, 99, 5, 21, 2, 19, 6, 108, 7, 96, 7, 99, 114, 7, 69, 1, 67, 13, 92, 30, 93, 90, 30, 86, 31, 76, 25, 81,
            26, 29, 74, 12, 72, 4, 70, 21, 18, 83, 6, 78, 4, 3, 81, 24, 84, 29, 85, 5, 76, 75, 31, 87, 5, 80, 20, 86,
            75, 76, -59, 64, -60, 90, -62, 71, -63, 43, -107, 39, -51, 98, -38, 98, -57, 127, -107, 114, -104, 33, -114,
            53, -79, 20, -2, 90, -1, 65, -85, 7, -94, 29, -71, 23, -25, 13, -49, 12, -35, 98, -68, 67, -67, 72, -9, 40,
            -7, 44, -20, 43, -46, 54, -50, 13, -43, 4, -91, 116, -118, 126, -93, 116, -94, 3, -61, 50, -58, 50, -53, 53,
            -62, -69, -7, -66, -4, -65, -28, -90, -86, -14, -73, -10, -77, -15, -70, -74, -22, -89, -24, -81, -26, -66,
            -88, -92, -83, -77, -25, -21, -30, -4, -88, -119, -106, -122, -103, -93, -70, -81, -78, -28, -32, -13, -23,
            -6, -19, -24, -5, -83, -66, -70, -66, -89, -93, -96, -99, -81, -110, -118, -79, -122, -71, -51, -8, -49,
            -22, -53, -10, -48, -31, -107, -92, -126, -92, -97, -71, -103, -107, -104, -113, -98, -110, -99, -34, -55,
            -62, -45, -43, -41, -48, -109, -125, -108, -106, -121, -112, -106, -111, 7, -70, 10, -74, 1, -73, 22, -27,
            66, -7, 88, -18, 92, -21, 24, -72, 31, -83, 12, -85, 29, -86, 105, -105, 109, -109, 106, -102, 45, -50, 49,
            -44, 38, -48, 35, -108, 112, -109, 101, -128, 99, -111, 98, -18, 73, -29, 69, -24, 68, -1, 22, -85, 10, -79,
            29, -75, 24, -15, 93, -6, 87, -5, 86, -72, 65, -72, 92, -91, 14, -30, 12, -13, 12, -18, 11, -25, 76, -79,
            85, -78, 76, -86, 68, -118, 104, -117, 114, -115, 111, -114, 35, -38, 63, -64, 40, -60, 45, -128, 104, -105,
            104, -118, 117, -74, 89, -73, 67, -79, 94, -78, 18, -26, 14, -4, 25, -8, 28, -68, 89, -73, 83, -74, 82, -2,
            111, -6, 107, -3, 98, -70, 54, -90, 44, -79, 40, -76, 108, -15, 103, -5, 102, -6, -40, -57, -36, -61, -37,
            -54, -100, -98, -128, -124, -105, -128, -110, -60, -41, -45, -41, -50, -54, 38, -114, 43, -108, 59, -104,
            58, -104, 49, -98, 38, -54, 114, -47, 114, -43, 35, -49, -127, -5, -112, -10, -106, -71, -62, -91, -40, -78,
            -36, -73, -104, -14, -113, -14, -110, -17, 115, -7, 98, -35, 64, -64, 72, -43, 95, -61, 95, -112, 26, -121,
            26, -102, 7, -104, 85, -113, 83, -125, 82, -125, 89, -123, 78, -47, 26, -54, 26, -50, 75, -44, 66, -62, 83,
            -5, 123, -22, 110, -17, 107, -6, 126, -69, 59, -84, 59, -79, 38, -18, 34, -8, 94, -108, 95, -107, 51, -12,
            18, -53, 35, -50, 35, -61, 36, -54, 88, -36, 73, -23, 122, -17, 121, -9, 100, -18, 47, -85, 56, -85, 37,
            -74, -43, -126, -60, -113, -62, -64, -111, -42, -102, -36, -34, -103, -55, -103, -44, -124, 100, -90, 107,
            -17, 56, -69, 119, -92, 98, -81, 44, -1, 51, -30, 53, -27, -95, -53, -95, -34, -112, -13, -107, -20, -122,
            -38, -80, -47, -70, -48, -83, -124, -15, -40, -68, -36, -90, -36, -80, -35, -121, -21, -109, -44, -78, -122,
            37, -82, 62, -120, 31, -109, 20, -123, 47, -88, 38, -76, 51, -93, 58, -76, 41, -76, 42, -93, 120, -10, 99,
            -4, 98, -21, 101, -16, -69, -26, -80, -20, -121, -58, -112, -53, -93, -6, -95, -14, -81, -29, 90, -29, 70,
            -18, 2, -96, 3, -69, 87, -3, 94, -25, 69, -19, 44, -85, 38, -78, 32, -87, 104, -3, 115, -3, 119, -84, 109,
            112, 124, 123, 117, 127, 110, 48, 43, 39, 43, 58, 54, -66, 29, -77, 17, -72, 16, -119, 44, -109, 59, -105,
            62, -76, 50, -75, 40, -77, 53, -80, 89, -28, 85, -68, 121, -76, 50, -94, 53, -94, 34, -87, 56, -25, 34, -60,
            52, -43, 16, -9, 13, -1, 24, -24, 14, -24, -27, -30, -4, -28, -25, -84, -94, -69, -94, -90, -65, 120, -72,
            99, -89, 51, -13, 40, -13, 44, -94, 54, -117, 61, -128, 44, -127, 55, -99, 32, -103, 34, -110, -99, -98,
            -100, -124, -102, -103, -103, -11, -53, -1, -109, 6, -123, 23, -68, 63, -83, 42, -88, 47, -67, 58, -56, 14,
            -39, 3, -33, 63, -23, 52, -29, 53, -12, 12, -15, 10, -10, 68, -77, 83, -77, 78, -82, -49, -93, -43, -77,
            -39, -78, -39, -71, -33, -82, -98, -77, -102, -69, -115, -55, -39, -59, -127, 73, -117, 94, -122, 61, -122,
            105, -118, 49, -4, 39, -19, 5, -44, 6, -51, 30, -59, 27, -40, 31, -48, 8, -94, 90, -88, 2, 96, 21, 102, 25,
            103, 25, 108, 31, 123, 36, 117, 36, 96, 21, 77, 16, 82, 3, -83, 15, -18, 3, -12, 24, -18, 81, 103, 93, 102,
            71, 119, 76, 109, -55, 98, -54, 126, -36, 127, 61, 58, 42, 58, 55, 39, 69, 36, 69, 34, 65, 13, 75, 20, 77,
            15, 25, 11, 15, -37, 14, -55, 115, -64, 101, -34, 45, -23, 73, 63, -34};

    /**
     * Used as the tag of every log call here and as the name of the handler thread and the Wi-Fi
     * lock.
     */
    public static final String logTag = toString(1067, 14, (byte) -30);

    /**
     * Used for the Wi-Fi service, for opening content artwork URIs and for the online check after
     * a send error.
     */
    public final Context context;
    public final HandlerThread handlerThread;
    public final Handler handler;
    public final WifiManager.WifiLock wifiLock;

    /**
     * Guards the stream thread's lifecycle, pendingStart and metadata or progress changes;
     * stopStream joins the stream thread while holding it.
     */
    public final Object stateLock = new Object();
    /**
     * Latest Bundle from setMetadata; computePlaybackPosition reads its duration, so it must be
     * set before a stream starts or progress is updated.
     */
    public volatile Bundle metadata = null;
    /**
     * Position within the track in microseconds, as last given to updateProgress; it is -1 before
     * any such call.
     */
    public volatile long offsetMicros = -1;

    /**
     * Runs receiver add and remove work off the caller's thread; callers get its futures.
     */
    public final ListeningExecutorService executor;

    /**
     * Receivers keyed by name; every access synchronizes on the map itself, while per-receiver
     * actions lock the Receiver object instead.
     */
    public HashMap<String, Receiver> receivers = new HashMap<>();

    /**
     * The handler thread starts here and runs until release() quits it.
     */
    public RaopStreamer(Context context, ListeningExecutorService executor) {
        this.context = context;
        this.executor = executor;

        this.handlerThread = new HandlerThread(logTag);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), messageCallback);

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, logTag);
        // Not reference counted, so one release in stopStream lets go of the lock however many
        // times startStreamThread acquired it.
        wifiLock.setReferenceCounted(false);
    }

    /**
     * Runs on handlerThread, so messages are handled one at a time in posting order. Each case
     * goes through forEachReceiverLocked: only open, non-timed-out receivers are touched, each
     * under its own monitor, and an exception from one receiver is logged without skipping the
     * others.
     */
    public Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_PLAY_RANGE: {
                    forEachReceiverLocked(new ReceiverAction() {
                        @Override
                        public void apply(Receiver receiver) throws Exception {
                            long startTime = System.currentTimeMillis();

                            // The volatile sequenceNumber and rtpTimestamp are read when the
                            // message is handled, not when it was posted. After a stream ends they
                            // give the point where the next packet would have started.
                            receiver.player.sendPlayRange(sequenceNumber, rtpTimestamp);

                            Log.d(logTag, receiver.name + RaopStreamer.toString(1123, 13, (byte) -31) + (System.currentTimeMillis() - startTime) + RaopStreamer.toString(1378, 2, (byte) -56));
                        }
                    }, RaopStreamer.toString(1365, 5, (byte) 42));
                    break;
                }

                case MSG_STREAM_CLOSE: {
                    forEachReceiverLocked(new ReceiverAction() {
                        @Override
                        public void apply(Receiver receiver) throws Exception {
                            long startTime = System.currentTimeMillis();

                            // This message is posted 2000 ms after a stream loop ends, and a new
                            // stream loop removes it if it is still pending, so receivers it
                            // reconnects are not dropped.
                            receiver.player.disconnect();

                            Log.d(logTag, receiver.name + RaopStreamer.toString(885, 18, (byte) -52) + (System.currentTimeMillis() - startTime) + RaopStreamer.toString(1378, 2, (byte) -56));
                        }
                    }, RaopStreamer.toString(1269, 10, (byte) 5));
                    break;
                }

                case MSG_VOLUME_CHANGED: {
                    forEachReceiverLocked(new ReceiverAction() {
                        @Override
                        public void apply(Receiver receiver) throws Exception {
                            // setVolume stores the value on each Receiver before posting, so the
                            // message only carries the notification.
                            receiver.player.setVolume(receiver.volume);
                        }
                    }, RaopStreamer.toString(1297, 9, (byte) -66));
                    break;
                }

                case MSG_METADATA_UPDATE: {
                    // obj is an Object[] built by streamLoop or updateProgress: [0] the metadata
                    // Bundle, [1] a PlaybackPosition in RTP sample units.
                    Object[] arr = (Object[]) msg.obj;
                    final Bundle bundle = (Bundle) arr[0];
                    final PlaybackPosition position = (PlaybackPosition) arr[1];

                    forEachReceiverLocked(new ReceiverAction() {
                        @Override
                        public void apply(Receiver receiver) throws Exception {
                            // A receiver that already has this metadata gets only progress from
                            // this message, not metadata or artwork again.
                            final boolean alreadySent = receiver.metadataSent;

                            // metadataSent is set only after a successful send, so a failed
                            // metadata send is tried again on the next full update.
                            if (receiver.supportsMetadata && !alreadySent) {
                                String title = bundle.getString("android.media.metadata.TITLE");
                                String album = bundle.getString("android.media.metadata.ALBUM_TITLE");
                                String artist = bundle.getString("android.media.metadata.ALBUM_ARTIST");

                                try {
                                    receiver.player.setMetadata(position.currentTime, title, artist, album);
                                    receiver.metadataSent = true;
                                } catch (Exception e) {
                                    Log.e(logTag, RaopStreamer.toString(955, 17, (byte) -27), e);
                                }
                            }

                            // Progress goes to every receiver that supports it, on every full
                            // update, whether or not metadata was sent before.
                            if (receiver.supportsProgress) {
                                try {
                                    receiver.player.setPlaybackPosition(position.startTime, position.currentTime, position.endTime);
                                } catch (Exception e) {
                                    Log.e(logTag, RaopStreamer.toString(921, 17, (byte) -17), e);
                                }
                            }

                            // This tests the alreadySent value captured before the metadata block.
                            // Artwork therefore goes out in the same message in which metadata is
                            // first sent, even though metadataSent was just set to true.
                            if (receiver.supportsArtwork && !alreadySent) {
                                InputStream is = null;
                                byte[] buffer = null;

                                try {
                                    String artUri = bundle.getString("android.media.metadata.ARTWORK_URI");

                                    if (!TextUtils.isEmpty(artUri)) {
                                        Uri uri = Uri.parse(artUri);
                                        // The URI scheme is compared with a fixed string. A match
                                        // is opened through the ContentResolver, and anything else
                                        // through java.net.URL, so a malformed URL throws and is
                                        // logged like any artwork error.
                                        if (RaopStreamer.toString(1341, 7, (byte) 85).equals(uri.getScheme())) {
                                            ContentResolver cr = context.getContentResolver();
                                            is = cr.openInputStream(uri);
                                        } else {
                                            URL url = new URL(artUri);
                                            is = url.openStream();
                                        }
                                        buffer = StreamUtils.readAll(is);
                                    }

                                    // When the bundle has no artwork URI, an empty payload is sent
                                    // at the current position.
                                    receiver.player.sendRtpData(position.currentTime, (buffer != null ? buffer : new byte[0]));
                                } catch (Exception e) {
                                    Log.e(logTag, RaopStreamer.toString(989, 16, (byte) -31), e);
                                } finally {
                                    // Closes whichever stream was opened, also on failure; is
                                    // stays null when there was no URI.
                                    IoUtils.closeQuietly(is);
                                }
                            }
                        }
                    }, RaopStreamer.toString(1237, 11, (byte) -26));
                    break;
                }

                case MSG_METADATA_UPDATE_PROGRESS: {
                    final PlaybackPosition position = (PlaybackPosition) msg.obj;
                    forEachReceiverLocked(new ReceiverAction() {
                        @Override
                        public void apply(Receiver receiver) throws Exception {
                            // Progress-only updates skip receivers that have not had metadata yet;
                            // the next full update sends their progress along with it.
                            if (!receiver.metadataSent || !receiver.supportsProgress) return;

                            receiver.player.setPlaybackPosition(position.startTime, position.currentTime, position.endTime);
                        }
                    }, RaopStreamer.toString(1182, 11, (byte) -107));
                    break;
                }

                // Returning false passes unknown message codes on to the Handler's own
                // handleMessage.
                default: {
                    return false;
                }
            }

            return true;
        }
    };

    /**
     * Message codes for handler; the volume, metadata and progress codes are removed before each
     * post, so only the latest pending one of each is handled.
     */
    private static final int MSG_SEND_PLAY_RANGE = 1;
    private static final int MSG_STREAM_CLOSE = 2;
    private static final int MSG_VOLUME_CHANGED = 3;
    private static final int MSG_METADATA_UPDATE = 4;
    private static final int MSG_METADATA_UPDATE_PROGRESS = 5;

    /**
     * Positions on the RTP clock, in samples at 44100 Hz rather than milliseconds: track start,
     * current point and track end.
     */
    public static class PlaybackPosition {
        public long startTime;
        public long currentTime;
        public long endTime;

        public PlaybackPosition(long startTime, long currentTime, long endTime) {
            this.startTime = startTime;
            this.currentTime = currentTime;
            this.endTime = endTime;
        }
    }

    /**
     * Maps the track position onto the RTP clock. current is rtpTimestamp, start is current minus
     * the offset in samples, and end is start plus the duration in samples. Example: rtpTimestamp
     * 1,000,000 and offsetMicros 2,000,000 (2 s) give start 1,000,000 − 88,200 = 911,800. A
     * duration of 180,000 ms gives end 911,800 + 7,938,000 = 8,849,800.
     */
    public final PlaybackPosition computePlaybackPosition() {
        long startTime, currentTime, endTime;

        // The fields are volatile and read without stateLock, so a stream thread that is being
        // joined under that lock never blocks here.
        long duration = metadata.getLong("android.media.metadata.DURATION");
        currentTime = this.rtpTimestamp;
        startTime = currentTime - (long) (((double) this.offsetMicros) / 1000000.0 * SAMPLE_RATE);
        endTime = startTime + (long) (((double) duration) / 1000.0 * SAMPLE_RATE);

        return new PlaybackPosition(startTime, currentTime, endTime);
    }

    /**
     * Each frame holds 352 samples, so 44100 / 352 ≈ 125.3 packets are sent per second.
     */
    private static final long SAMPLE_RATE = 44100;

    /**
     * RTP payload type 96 goes in the second header byte.
     */
    private static final int RAOP_RTP_PAYLOADTYPE = 0x60;	// 96
    /**
     * Adds the RTP marker bit to the first packet of a stream: 0x60 | 0x80 = 0xE0.
     */
    private static final int RAOP_RTP_PAYLOAD_FIRST = (RAOP_RTP_PAYLOADTYPE | 0x80);	// 224
    private static final int RAOP_RTP_PAYLOAD_MARKER = RAOP_RTP_PAYLOADTYPE;

    /**
     * 352800 bytes is 2 s of 16-bit stereo at 44100 Hz (44100 × 2 channels × 2 bytes = 176400
     * bytes per second).
     */
    public PcmBuffer pcmBuffer = new PcmBuffer(352800);

    /**
     * Hands encoded packets from the stream thread to packetSender. It is created with capacity 10
     * in initializeSession and dropped in closeSockets.
     */
    public ArrayBlockingQueue<AudioPacket> packetQueue = null;
    /**
     * 250 preallocated packets reused in turn, holding about the last 250 × 352 / 44100 ≈ 1.995 s
     * of audio for resend requests; its own monitor guards slot selection and lookups.
     */
    public AudioPacket[] packetRing = null;
    /**
     * Next slot the stream thread will overwrite, which is also the oldest packet in the ring.
     */
    public volatile int ringIndex = 0;

    /**
     * Bound by initializeSession; closing them is what ends the blocking receive in the audio and
     * timing loops.
     */
    public DatagramSocket audioSocket = null;
    public DatagramSocket timingSocket = null;

    public Thread timingThread = null;
    public Thread audioThread = null;

    public int audioPort = 0;
    public int timingPort = 0;

    /**
     * 16-bit RTP sequence number of the next packet; only packetSender advances it, wrapping 65535
     * to 0.
     */
    public volatile int sequenceNumber = 0;
    /**
     * Advanced by 352 per sent packet; it is kept in a long and written into headers with
     * writeInt.
     */
    public volatile long rtpTimestamp = 0;
    /**
     * Packets sent in the current stream; zero selects the marker payload type and the first
     * flagged sync packet.
     */
    public volatile int packetCount = 0;

    public ALACEncoder alacEncoder = null;

    /**
     * Non-null from startStreamThread until stopStream has joined the thread.
     */
    public Thread streamThread = null;
    /**
     * Read by the stream loop as it exits, to decide whether to post MSG_SEND_PLAY_RANGE.
     */
    public volatile boolean keepAlive = true;

    /**
     * Shared by packetSender and the audio thread; encryptInPlace synchronizes on it.
     */
    public Cipher aesCipher = null;
    /**
     * Base64 strings handed to each receiver through setCredentials in addReceiver.
     */
    public String encodedAesKey = null;
    public String encodedIv = null;

    /**
     * True between a successful initializeSession and the next closeSockets.
     */
    public volatile boolean initialized = false;
    /**
     * Set when startStreamThread is called with no receivers; addReceiver starts the thread once a
     * receiver has been added.
     */
    public volatile boolean pendingStart = false;

    /**
     * Serializes initializeSession and closeSockets, so sockets, threads, ring, queue, encoder and
     * cipher are built and torn down together.
     */
    public final Object initLock = new Object();

    /**
     * Builds a String from length bytes of xorTable starting at offset. Each byte is XORed with
     * the key and with the table byte before it, or with the key alone at index 0. Bytes are
     * independent, so the reverse loop order does not change the result. The bytes are converted
     * with the platform default charset, and offset + length must stay inside the table.
     */
    public static String toString(int offset, int length, byte key) {
        byte[] bs = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            int index = offset + i;
            byte mask = index > 0 ? (byte) (xorTable[index - 1] ^ key) : key;
            bs[i] = (byte) (xorTable[index] ^ mask);
        }
        return new String(bs);
    }

    public static String toHexString(byte[] data) {
        return "";
    }

    /**
     * Each socket is closed before its thread is joined, because the close makes the blocked
     * receive throw SocketException, which ends that loop. Joining first would wait until a packet
     * happened to arrive.
     */
    public final void closeSockets() {
        synchronized(initLock) {
            if (audioSocket != null) audioSocket.close();
            try {
                if (audioThread != null) audioThread.join();
            } catch (InterruptedException e) {
                Log.e(logTag, toString(1259, 10, (byte) -110), e);
            } finally {
                // Cleared in finally, so the fields are reset even when the join is interrupted.
                audioSocket = null;
                audioThread = null;
            }

            if (timingSocket != null) timingSocket.close();
            try {
                if (timingThread != null) timingThread.join();
            } catch (InterruptedException e) {
                Log.e(logTag, toString(1259, 10, (byte) -110), e);
            } finally {
                timingSocket = null;
                timingThread = null;
            }

            // Dropping the ring, queue, encoder and crypto state makes the next initializeSession
            // build a new session with a new key, sequence, timestamp and ports.
            packetRing = null;
            packetQueue = null;

            if (alacEncoder != null) {
                alacEncoder.dispose();
                alacEncoder = null;
            }

            encodedIv = null;
            encodedAesKey = null;
            aesCipher = null;

            initialized = false;
        }
    }

    /**
     * Builds an RSA public key from a 512-digit hex modulus (2048 bits) and a decimal exponent
     * taken from xorTable, then encrypts data with the cipher transformation named in the table.
     * The key is rebuilt on every call.
     */
    public final byte[] rsaEncrypt(byte[] data) throws GeneralSecurityException {
        BigInteger modulus = new BigInteger(toString(0, 512, (byte) 83), 16);
        BigInteger exponent = new BigInteger(toString(1360, 5, (byte) 84));

        KeyFactory keyFactory = KeyFactory.getInstance(toString(1373, 3, (byte) -122));
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
        PublicKey key = keyFactory.generatePublic(keySpec);

        Cipher cipher = Cipher.getInstance(toString(593, 35, (byte) -112));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Encrypts the payload after the 12-byte RTP header in place. Example: packetSize 1000 leaves
     * 988 bytes, 988 − 988 % 16 = 976 of them are encrypted, and the last 12 stay as they are; any
     * packetSize below 28 encrypts nothing.
     */
    public final void encryptInPlace(byte[] data, int packetOfs, int packetSize) {
        int limit = packetSize - 12;
        limit = limit - limit % 16;

        try {
            // only whole 16-byte blocks of the payload are encrypted, the remainder is left as is
            synchronized(aesCipher) {
                // doFinal returns the cipher to its initialized state, so each packet starts again
                // from the same IV. The lock is needed because packetSender and the audio thread's
                // resends both call this.
                aesCipher.doFinal(data, packetOfs + 12, limit, data, packetOfs + 12);
            }
        } catch(Exception ex) {
            Log.e(logTag, toString(1136, 12, (byte) 126), ex);
        }
    }

    /**
     * Clears the buffered PCM data and restarts the stream thread if it is running.
     */
    public void resetStream() {
        // stateLock is held across the stop and the start, so no other state call sees the gap
        // between them. The stop keeps keepAlive true, and the new loop cancels the close that the
        // old one posted.
        synchronized(stateLock) {
            pcmBuffer.reset();

            if (streamThread != null) {
                stopStreamThread();
                startStreamThread();
            }
        }
    }

    /**
     * Body of the stream thread: reconnects stale receivers, starts the packet pacing and probe
     * schedulers, then encodes frames from pcmBuffer until interrupted, and finally stops the
     * schedulers and posts the closing messages.
     */
    public Runnable streamLoop = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, RaopStreamer.toString(724, 22, (byte) -45));

            // Removes the close and metadata messages left by a previous run of this loop. A
            // restart within 2 s therefore keeps receivers connected, and metadata is sent from
            // fresh state.
            handler.removeMessages(MSG_STREAM_CLOSE);
            handler.removeMessages(MSG_METADATA_UPDATE);

            // Audio priority keeps encoding ahead of the 8 ms send schedule.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            // availableOnly is false so closed or timed-out receivers are reached, and the action
            // returns early for ones still open and active. A reconnect disconnects if needed,
            // connects with a 10000 timeout, resumes, and starts a session at the current sequence
            // and timestamp. It then restarts the 6 s timeout and clears metadataSent so the next
            // full update resends everything. A failed reconnect is logged and that receiver is
            // left as it was.
            forEachReceiver(new ReceiverAction() {
                @Override
                public void apply(Receiver receiver) throws Exception {
                    if (receiver.player.isOpen() && !receiver.isTimedOut()) return;

                    if (receiver.player.isConnected()) {
                        try {
                            receiver.player.disconnect();
                        } catch (Exception e) {
                            // ignored
                        }
                    }

                    long startTime = System.currentTimeMillis();

                    receiver.player.connect(10000);
                    receiver.player.resumeSession();

                    // open new session
                    receiver.player.startSession(sequenceNumber, rtpTimestamp);

                    Log.d(logTag, receiver.name + RaopStreamer.toString(938, 17, (byte) -65) + (System.currentTimeMillis() - startTime) + RaopStreamer.toString(1378, 2, (byte) -56));

                    receiver.touch();
                    receiver.metadataSent = false;
                }
            }, false, true, RaopStreamer.toString(1315, 9, (byte) 16));

            // send the current metadata and playback position
            handler.sendMessage(handler.obtainMessage(MSG_METADATA_UPDATE, new Object[] { metadata, computePlaybackPosition() }));

            // Single-thread scheduler for packetSender; its thread sets audio priority before
            // running each task.
            ScheduledThreadPoolExecutor keepAliveExec = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    Thread t = new Thread(null, new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                            r.run();
                        }
                    }, RaopStreamer.toString(1248, 11, (byte) -77));
                    return t;
                }
            });
            // 7,981,859 ns is one frame, 352 / 44100 s ≈ 7.98186 ms, so packets leave at the
            // real-time rate. Fixed-rate scheduling runs late ticks back to back to catch up.
            keepAliveExec.scheduleAtFixedRate(packetSender, 7981859L, 7981859L, TimeUnit.NANOSECONDS);

            ScheduledThreadPoolExecutor messageExec = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(null, r, RaopStreamer.toString(1037, 15, (byte) 15));
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
            });
            // Probes each connected receiver every 30 s, on a separate normal-priority thread so
            // probes never hold up packet sending.
            messageExec.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    forEachReceiver(new ReceiverAction() {
                        @Override
                        public void apply(Receiver receiver) throws Exception {
                            if (!receiver.player.isConnected()) return;
                            receiver.player.probe();
                        }
                    }, false, true, RaopStreamer.toString(1324, 9, (byte) 52));
                }
            }, 30, 30, TimeUnit.SECONDS);

            Thread current = Thread.currentThread();

            // 1408 bytes is one frame: 352 samples × 2 channels × 2 bytes, matching the encoder
            // settings.
            byte[] frame = new byte[1408];
            AudioPacket packet;

            while(!current.isInterrupted()) {
                // Waits until a full frame is buffered, the thread is interrupted, or waitForData
                // returns false.
                while(!current.isInterrupted() && pcmBuffer.available() < frame.length && pcmBuffer.waitForData()) {
                }

                if (current.isInterrupted()) break;

                // Reads one frame. Below, it is ALAC-encoded into packet.data after the 12-byte
                // header space, and packet.length counts header plus encoded bytes.
                pcmBuffer.read(frame, 0, frame.length);

                // acquire an available buffer from the ring
                synchronized(packetRing) {
                    // The slot taken is the oldest one. Setting its sequence to -1 keeps
                    // receiveAudio from resending it while its data is overwritten, and
                    // packetSender stores the real sequence when it sends it.
                    packet = packetRing[ringIndex];
                    ringIndex = (ringIndex + 1) % packetRing.length;

                    // change sequence for packet to -1 to signal its use
                    packet.sequence = -1;
                }

                // encode the sample
                packet.length = alacEncoder.encode(frame, packet.data, 12) + 12;

                // put blocks while 10 packets are queued, which paces the encoder to the sender's
                // schedule.
                try {
                    // queue the buffer for sending
                    packetQueue.put(packet);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again after put cleared it by throwing, so the
                    // outer loop ends.
                    current.interrupt();
                }
            }

            // Packets queued but not yet sent are dropped, so the next stream does not start with
            // stale audio.
            packetQueue.clear();

            keepAliveExec.shutdown();
            messageExec.shutdown();

            // Clears this thread's interrupt flag so awaitTermination below actually waits instead
            // of throwing at once.
            Thread.interrupted();

            try {
                // Waits at most one frame period for a send already in progress.
                keepAliveExec.awaitTermination(7981859L, TimeUnit.NANOSECONDS);
            } catch(InterruptedException ex) {
            }

            // Resets the count so the next stream's first packet carries the marker and a flagged
            // sync packet.
            packetCount = 0;

            if (keepAlive) {
                handler.sendEmptyMessage(MSG_SEND_PLAY_RANGE);
            }

            // Disconnects receivers 2 s later unless a new stream loop removes the message first.
            handler.sendEmptyMessageDelayed(MSG_STREAM_CLOSE, 2000);

            Log.d(logTag, RaopStreamer.toString(767, 20, (byte) -55));
        }
    };

    /**
     * Per-receiver state, read and written from the handler, sender, stream and network threads;
     * actions from forEachReceiverLocked synchronize on the instance.
     */
    public static class Receiver {
        public RtspUdpClient player = null;

        /**
         * Refreshed by touch on reconnect and on any audio or timing packet from this receiver;
         * isTimedOut compares against it.
         */
        public long lastActivity = System.currentTimeMillis();

        public boolean supportsMetadata = false;
        public boolean supportsProgress = false;
        public boolean supportsArtwork = false;

        /**
         * Cleared by setMetadata and by a reconnect, so the next full update resends metadata and
         * artwork.
         */
        public boolean metadataSent = false;

        /**
         * Holds the last setVolume value narrowed to a byte; the initial 50 is replaced by the
         * player's volume in addReceiver when reading it succeeds.
         */
        public byte volume = 50;

        public String name = null;

        /**
         * Set by packetSender after a send error while the device is offline; packetSender skips
         * such receivers from then on.
         */
        public boolean unreachable = false;

        public Receiver(String name, RtspUdpClient player) {
            this.name = name;
            this.player = player;
        }

        /**
         * True after more than 6000 ms without activity.
         */
        public boolean isTimedOut() {
            return System.currentTimeMillis() - this.lastActivity > 6000;
        }

        public void touch() {
            this.lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Runs on the executor. The first call builds the session and local sockets, and later calls
     * reuse them. The client gets the encoded key, IV and local ports before its session starts at
     * the current sequence and timestamp. On failure it is disconnected, the sockets are closed if
     * no receivers remain, and the exception fails the future. On success the receiver is
     * registered and any pending stream start runs.
     */
    public ListenableFuture<Void> addReceiver(final String name, final RtspUdpClient receiver) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                initializeSession();

                receiver.setCredentials(encodedAesKey, encodedIv);
                receiver.setDisplaySize(audioPort, timingPort);

                try {
                    receiver.startSession(sequenceNumber, rtpTimestamp);
                } catch (Exception ex) {
                    try {
                        receiver.disconnect();
                    } catch (Exception ex2) {
                    }

                    synchronized(receivers) {
                        if (receivers.size() == 0) {
                            closeSockets();
                        }
                    }

                    throw ex;
                }

                Receiver holder = new Receiver(name, receiver);

                try {
                    holder.volume = receiver.getVolume();
                } catch (Exception e) {
                    Log.e(logTag, RaopStreamer.toString(787, 20, (byte) -117), e);
                }

                // Capabilities come from the resolveHost text split at a separator. Each flag is
                // true when the list holds a given one-character token. A null result leaves all
                // three false, so no metadata, progress or artwork is sent to this receiver.
                String params = receiver.resolveHost(RaopStreamer.toString(1376, 2, (byte) -41));
                if (params != null) {
                    List<String> paramList = Arrays.asList(params.split(RaopStreamer.toString(1383, 1, (byte) 90)));
                    holder.supportsMetadata = paramList.contains(RaopStreamer.toString(1382, 1, (byte) -112));
                    holder.supportsArtwork = paramList.contains(RaopStreamer.toString(1380, 1, (byte) -62));
                    holder.supportsProgress = paramList.contains(RaopStreamer.toString(1381, 1, (byte) -10));
                }

                synchronized(receivers) {
                    receivers.put(name, holder);
                }

                // The receivers lock is released before stateLock is taken; startStreamThread
                // takes them in the order stateLock then receivers.
                synchronized(stateLock) {
                    if (pendingStart) {
                        pendingStart = false;
                        startStreamThread();
                    }
                }

                return null;
            }
        });
    }

    /**
     * Removal from the map is immediate, so the receiver stops getting packets and handler
     * messages at once, while the network teardown runs on the executor. An unknown name throws
     * IllegalStateException to the caller rather than failing the future.
     */
    public ListenableFuture<Void> removeReceiver(final String name) {
        synchronized(receivers) {
            final Receiver holder = receivers.remove(name);

            if (holder == null) throw new IllegalStateException(toString(1109, 14, (byte) -52));

            return executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (holder.player.isConnected()) {
                        // An open, active receiver is first sent the current play range; if that
                        // fails it is logged and the disconnect is still attempted.
                        if (holder.player.isOpen() && !holder.isTimedOut()) {
                            try {
                                long startTime = System.currentTimeMillis();
                                holder.player.sendPlayRange(sequenceNumber, rtpTimestamp);

                                Log.d(logTag, holder.name + RaopStreamer.toString(1123, 13, (byte) -31) + (System.currentTimeMillis() - startTime) + RaopStreamer.toString(1378, 2, (byte) -56));
                            } catch(Exception ex) {
                                Log.e(logTag, RaopStreamer.toString(1193, 11, (byte) 107), ex);
                            }
                        }

                        long startTime = System.currentTimeMillis();
                        holder.player.disconnect();

                        Log.d(logTag, name + RaopStreamer.toString(885, 18, (byte) -52) + (System.currentTimeMillis() - startTime) + RaopStreamer.toString(1378, 2, (byte) -56));
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Runs action only on open, non-timed-out receivers, each under its own monitor.
     */
    public final void forEachReceiverLocked(ReceiverAction action, String actionType) {
        forEachReceiver(action, true, true, actionType);
    }

    /**
     * Iterates over a snapshot from getReceiverArray, so receivers added or removed meanwhile do
     * not affect the loop, and the map lock is not held during network calls. availableOnly skips
     * receivers that are not open or have timed out. synchronize holds the Receiver's monitor,
     * serializing with other locked actions on it. Exceptions are logged with actionType as
     * prefix, and the remaining receivers are still processed.
     */
    public final void forEachReceiver(final ReceiverAction action, final boolean availableOnly, boolean synchronize, final String actionType) {
        ReceiverAction function = new ReceiverAction() {
            @Override
            public void apply(Receiver receiver) {
                if (availableOnly && (!receiver.player.isOpen() || receiver.isTimedOut())) return;

                try {
                    action.apply(receiver);
                } catch(Exception ex) {
                    Log.e(logTag, actionType + RaopStreamer.toString(1354, 6, (byte) 98), ex);
                }
            }
        };

        for(Receiver receiver : getReceiverArray()) {
            try {
                if (synchronize) {
                    synchronized(receiver) {
                        function.apply(receiver);
                    }
                } else {
                    function.apply(receiver);
                }
            } catch(Exception ex) {
                Log.e(logTag, actionType + toString(1354, 6, (byte) 98), ex);
            }
        }
    }

    public interface ReceiverAction {
        void apply(Receiver receiver) throws Exception;
    }

    /**
     * The copy is taken under the map lock, so callers can iterate it without holding that lock.
     */
    public final Receiver[] getReceiverArray() {
        synchronized(receivers) {
            return receivers.values().toArray(new Receiver[0]);
        }
    }

    /**
     * Produces 64-bit timestamps in NTP layout: whole seconds in the upper 32 bits and the
     * fraction of a second in the lower 32 bits.
     */
    public static class NtpClock {
        public long startTime;

        public NtpClock() {
            this.startTime = System.currentTimeMillis() - -2085978496000L;
        }

        public long getTimestamp() {
            long millis = System.currentTimeMillis() - this.startTime;

            long secs = (long) Math.floor(millis / 1000L);
            double frac = millis - (secs * 1000L);

            // The fraction in ms is scaled by 4294967.296 (2^32 / 1000); e.g. 500 ms becomes
            // 2,147,483,648 (0x80000000), half a second.
            return (secs << 32) + ((long) Math.floor(frac * 4294967.296));
        }
    }

    public NtpClock clock = new NtpClock();

    /**
     * 8-byte request buffer; a longer datagram is truncated to these 8 bytes.
     */
    public byte[] audioReceiveBuffer = new byte[8];
    /**
     * 1432 is the 4-byte resend header plus a full 1428-byte ring packet.
     */
    public byte[] audioSendBuffer = new byte[1432];
    public PacketReader audioReceiveReader = new PacketReader(audioReceiveBuffer);
    public PacketWriter audioSendWriter = new PacketWriter(audioSendBuffer);
    public DatagramPacket audioReceivePacket = new DatagramPacket(audioReceiveBuffer, audioReceiveBuffer.length);

    /**
     * Runs on the audio thread until interrupted. A SocketException, which closeSockets causes,
     * ends the loop and is logged unless its message holds a certain text; other errors are logged
     * and the loop continues.
     */
    public Runnable audioLoop = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, RaopStreamer.toString(702, 22, (byte) 99));

            Thread current = Thread.currentThread();

            while(!current.isInterrupted()) {
                try {
                    receiveAudio();
                } catch(SocketException ex) {
                    if (!ex.getMessage().contains(RaopStreamer.toString(1348, 6, (byte) -57))) {
                        Log.e(logTag, RaopStreamer.toString(807, 20, (byte) -115), ex);
                    }

                    current.interrupt();
                } catch(Exception ex) {
                    Log.d(logTag, RaopStreamer.toString(807, 20, (byte) -115), ex);
                }
            }

            Log.d(logTag, RaopStreamer.toString(827, 20, (byte) -128));
        }
    };

    /**
     * 32-byte timing buffer: the request is parsed, the reply is written into the same bytes, and
     * it is sent back through the same DatagramPacket, whose address is then the request's sender.
     */
    public byte[] timingReceiveBuffer = new byte[32];
    public PacketReader timingReceiveReader = new PacketReader(timingReceiveBuffer);
    public PacketWriter timingSendWriter = new PacketWriter(timingReceiveBuffer);
    public DatagramPacket timingReceivePacket = new DatagramPacket(timingReceiveBuffer, timingReceiveBuffer.length);

    public Runnable timingLoop = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, RaopStreamer.toString(746, 21, (byte) -105));

            Thread current = Thread.currentThread();

            while(!current.isInterrupted()) {
                try {
                    receiveTiming();
                } catch(SocketException ex) {
                    if (!ex.getMessage().contains(RaopStreamer.toString(1348, 6, (byte) -57))) {
                        Log.e(logTag, RaopStreamer.toString(866, 19, (byte) 118), ex);
                    }

                    current.interrupt();
                } catch(Exception ex) {
                    if (!current.isInterrupted()) {
                        Log.e(logTag, RaopStreamer.toString(866, 19, (byte) 118), ex);
                    }
                }
            }

            Log.d(logTag, RaopStreamer.toString(847, 19, (byte) -8));
        }
    };

    /**
     * 20 bytes: a 4-byte header, a 32-bit timestamp, a 64-bit clock timestamp and another 32-bit
     * timestamp.
     */
    public byte[] resendBuffer = new byte[4 + 8 + 8];

    public PacketWriter resendWriter = new PacketWriter(resendBuffer);
    public DatagramPacket resendPacket = new DatagramPacket(resendBuffer, resendBuffer.length);

    /**
     * Used only by packetSender for the encrypted copy, so the ring packet stays plaintext for
     * plain receivers and for resends.
     */
    public byte[] audioPacketBuffer = new byte[1428];
    public PacketWriter audioPacketWriter = new PacketWriter(audioPacketBuffer);
    public DatagramPacket audioSendPacket = new DatagramPacket(audioPacketBuffer, audioPacketBuffer.length);

    /**
     * Runs once per frame period on the scheduler thread and sends at most one queued packet per
     * run.
     */
    public Runnable packetSender = new Runnable() {
        @Override
        public void run() {
            AudioPacket packet = packetQueue.poll();

            // When the queue is empty, the tick does nothing else, so sequence and timestamp do
            // not advance during an underrun; notifyAll wakes threads waiting on the queue's
            // monitor.
            if (packet == null) {
                Log.d(logTag, RaopStreamer.toString(1081, 14, (byte) -5));
                synchronized(packetQueue) {
                    packetQueue.notifyAll();
                    return;
                }
            }

            try {
                // Every 126 packets, about 1.006 s of audio, a sync packet goes out before the
                // audio packet; the one at the start of a stream is flagged.
                if ((packetCount % 126) == 0) {
                    requestResend(packetCount == 0);
                }

                audioPacketWriter.attach(packet.data, 8);
                // Only the first packet of a stream carries the RTP marker bit.
                int val = (packetCount == 0 ? RAOP_RTP_PAYLOAD_FIRST : RAOP_RTP_PAYLOAD_MARKER);

                audioPacketWriter.writeByte(val);
                audioPacketWriter.writeShort(sequenceNumber);
                audioPacketWriter.writeInt(rtpTimestamp);

                // Storing the sequence on the ring slot lets receiveAudio find this packet for
                // resends.
                packet.sequence = sequenceNumber;
                boolean encrypted = false;

                for(Receiver receiver : getReceiverArray()) {
                    if (!receiver.player.isOpen() || receiver.unreachable) continue;

                    // A packet is encrypted at most once, into audioPacketBuffer, and that copy is
                    // shared by all secure receivers in this tick.
                    if (receiver.player.isSecure()) {
                        if (!encrypted) {
                            System.arraycopy(packet.data, 0, audioPacketBuffer, 0, packet.length);
                            encryptInPlace(audioPacketBuffer, 0, packet.length);
                            encrypted = true;
                        }

                        audioSendPacket.setData(audioPacketBuffer, 0, packet.length);
                    } else {
                        audioSendPacket.setData(packet.data, 0, packet.length);
                    }

                    try {
                        receiver.player.sendPacket(audioSendPacket);
                    } catch(SocketException ex) {
                        Log.e(logTag, RaopStreamer.toString(1005, 16, (byte) 34), ex);

                        // The receiver is marked unreachable only when the error text matches and
                        // NetworkUtils reports the device offline.
                        if (ex.getMessage().contains(RaopStreamer.toString(1215, 11, (byte) -8)) && !NetworkUtils.isOnline(context)) {
                            receiver.unreachable = true;
                        }
                    }
                }

                // 16-bit wrap: 65535 is followed by 0.
                if (sequenceNumber == 0xffff) sequenceNumber = 0;
                else sequenceNumber++;

                rtpTimestamp += 352;
                packetCount++;
            } catch(Exception ex) {
                Log.e(logTag, RaopStreamer.toString(903, 18, (byte) 15), ex);
            }
        }
    };

    /**
     * Handles one datagram on the audio socket. A request from a known receiver names a first
     * sequence and a count. Matching packets still in the ring go back to the requester, each with
     * a 4-byte header (0x80, 0xd6, 0, 0), encrypted when that receiver is secure. Datagrams from
     * unknown addresses are logged and ignored.
     */
    public final void receiveAudio() throws IOException {
        Receiver receiver = null;

        // The previous reply pointed the packet at audioSendBuffer; resetting it makes receive
        // write into the 8-byte request buffer again.
        audioReceivePacket.setData(audioReceiveBuffer);
        audioSocket.receive(audioReceivePacket);

        // The sender is matched by exact socket address against each receiver's server source
        // address.
        synchronized(receivers) {
            for(Receiver possibleReceiver : receivers.values()) {
                if (audioReceivePacket.getSocketAddress().equals(possibleReceiver.player.getServerSourceAddress())) {
                    receiver = possibleReceiver;
                    break;
                }
            }
        }

        if (receiver == null) {
            Log.d(logTag, toString(512, 45, (byte) 39) + audioReceivePacket.getSocketAddress());
            return;
        }

        receiver.touch();

        int first, second;

        boolean encrypted = receiver.player.isSecure();

        audioReceiveReader.seek(0);
        // The second byte is read with its marker bit masked off; anything other than 0x80 then
        // 0x55 is ignored, although the receiver has already been touched.
        first = audioReceiveReader.readByte() & 0xFF;
        second = audioReceiveReader.readByte() & 0x7F;

        if (first != 0x80 || second != 0x55) return;

        // Skips a 16-bit field, then reads the first wanted sequence and the count.
        audioReceiveReader.readUnsignedShort();
        int sequence = audioReceiveReader.readUnsignedShort() & 0xFFFF;
        int count = audioReceiveReader.readUnsignedShort() & 0xFFFF;

        Log.d(logTag, toString(1226, 11, (byte) 76) + toHexString(audioReceiveBuffer) + toString(1052, 15, (byte) 9) + sequence + toString(1333, 8, (byte) -126) + count);

        int ofs = 0;

        synchronized(packetRing) {
            // Searches backward from ringIndex over all 250 slots for a packet whose sequence lies
            // in [sequence, sequence + count). It stops at an exact match and otherwise keeps the
            // last in-range one found. Slots marked -1 never match, and negative i wraps to the
            // end of the ring.
            int start = ringIndex;
            int candidateIndex = -1;
            int candidateSequence = 0;

            // try to find the first packet with a sequence number in range for our request
            for(int i = start; i > start - packetRing.length; i--) {
                int index = 0;
                if (i >= 0) {
                    index = i;
                } else {
                    index = packetRing.length + i;
                }

                AudioPacket packet = packetRing[index];

                int seq = packet.sequence;
                if (seq < sequence || seq >= (sequence + count)) continue;

                candidateSequence = seq;
                candidateIndex = index;

                if (seq == sequence) break;
            }

            if (candidateIndex == -1) {
                Log.d(logTag, toString(557, 36, (byte) -54) + sequence + toString(1171, 11, (byte) -27) + sequenceNumber + toString(1384, 1, (byte) -56));
                return;
            }

            // Example: a request for sequence 100 with count 5, where the closest in-range packet
            // is 102, gives ofs 2 and count 3, so 102 to 104 are resent.
            ofs = (candidateSequence - sequence);
            count -= ofs;

            // Walks forward from the candidate for count slots, wrapping at the ring's end and
            // skipping slots whose sequence falls outside the range.
            for(int i = candidateIndex; i < candidateIndex + count; i++) {
                int index = 0;
                if (i < packetRing.length) {
                    index = i;
                } else {
                    index = i - packetRing.length;
                }

                AudioPacket packet = packetRing[index];

                int seq = packet.sequence;
                if (seq < candidateSequence || seq >= (candidateSequence + count)) continue;

                audioSendWriter.attach(audioSendBuffer, 0);
                audioSendWriter.writeByte(0x80);
                audioSendWriter.writeByte(0xd6);
                audioSendWriter.writeShort(0);

                // The whole ring packet, RTP header included, is copied after the 4-byte header;
                // encrypting at offset 4 keeps that RTP header readable.
                System.arraycopy(packet.data, 0, audioSendBuffer, 4, packet.length);

                if (encrypted) encryptInPlace(audioSendBuffer, 4, packet.length);

                // Reuses audioReceivePacket, whose address is still the requester's, for the
                // reply.
                audioReceivePacket.setData(audioSendBuffer, 0, packet.length + 4);
                audioSocket.send(audioReceivePacket);

                Log.d(logTag, toString(1160, 11, (byte) -55) + packet.sequence);
            }
        }
    }

    /**
     * Answers one timing request. It checks for 0x80 then 0x52, and touches the matching receiver
     * by exact address or by the same host as its RTCP address. The reply is built in place with
     * type 0xd3 and sent back to the sender.
     */
    public final void receiveTiming() throws IOException {
        int first, second;

        timingSocket.receive(timingReceivePacket);

        timingReceiveReader.seek(0);
        first = timingReceiveReader.readByte() & 0xff;
        second = timingReceiveReader.readByte() & 0x7f;

        if (first != 0x80 || second != 0x52)	/* not a timing request */
        {
            Log.d(logTag, String.format(toString(628, 30, (byte) 44), first, second));
            return;
        }

        Log.d(logTag, toString(1306, 9, (byte) -118) + toHexString(timingReceiveBuffer));

        synchronized(receivers) {
            for(Receiver receiver : receivers.values()) {
                SocketAddress src = timingReceivePacket.getSocketAddress();
                InetSocketAddress expected = receiver.player.getServerRtcpAddress();

                if (src.equals(expected) || ((expected != null) && (src instanceof InetSocketAddress) && ((InetSocketAddress) src).getAddress().equals(expected.getAddress()))) {
                    receiver.touch();
                    break;
                }
            }
        }

        // Skips the rest of the header and two timestamps; the third 64-bit field, bytes 24 to 31,
        // is the requester's send time and is echoed as the reference time.
        timingReceiveReader.readUnsignedShort();
        timingReceiveReader.readInt();
        timingReceiveReader.readLong();
        timingReceiveReader.readLong();
        long receiveTime = timingReceiveReader.readLong();

        // The reply is the header 0x80 0xd3 0x00 0x07, four zero bytes, the echoed time, then the
        // local clock written twice as receive and send time.
        timingSendWriter.seek(0);
        timingSendWriter.writeByte(0x80);
        timingSendWriter.writeByte(0xd3);
        timingSendWriter.writeByte(0x00);
        timingSendWriter.writeByte(0x07);
        timingSendWriter.writeByte(0x00);
        timingSendWriter.writeByte(0x00);
        timingSendWriter.writeByte(0x00);
        timingSendWriter.writeByte(0x00);
        timingSendWriter.writeLong(receiveTime);

        long timestamp = clock.getTimestamp();
        timingSendWriter.writeLong(timestamp);
        timingSendWriter.writeLong(timestamp);

        Log.d(logTag, toString(1279, 9, (byte) 100) + toHexString(timingReceiveBuffer));

        timingSocket.send(timingReceivePacket);
    }

    /**
     * Builds all per-session state once under initLock and returns at once while initialized is
     * true. It creates a random AES key and IV, with the key sealed by rsaEncrypt, and a random
     * starting sequence and timestamp. It also creates the ring with a shared random SSRC, the
     * encoder, both sockets and both network threads. Cipher errors throw
     * GeneralSecurityException, and failing to bind ports throws IllegalStateException.
     */
    public final void initializeSession() throws GeneralSecurityException, IllegalStateException {
        synchronized(initLock) {
            if (initialized) return;

            SecureRandom random = new SecureRandom();

            // create cipher
            byte[] keyBytes = new byte[16];
            byte[] ivBytes = new byte[16];

            random.nextBytes(keyBytes);
            random.nextBytes(ivBytes);

            aesCipher = Cipher.getInstance(toString(972, 17, (byte) -119));
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, toString(1370, 3, (byte) 87)), new IvParameterSpec(ivBytes));

            // Base64 without padding or line breaks.
            encodedAesKey = Base64.encodeToString(rsaEncrypt(keyBytes), Base64.NO_PADDING | Base64.NO_WRAP);
            encodedIv = Base64.encodeToString(ivBytes, Base64.NO_PADDING | Base64.NO_WRAP);

            packetCount = 0;

            // nextInt(0xFFFF) yields 0 to 65534.
            sequenceNumber = random.nextInt(0xFFFF);
            // The bound 0xFFFFFFFF & 0xFFFFFFFFL is 4,294,967,295: the int -1 widens to long -1
            // and is masked to 32 bits.
            rtpTimestamp = ByteEncoding.nextBounded(random, 0xFFFFFFFF & 0xFFFFFFFFL);

            PacketWriter writer = new PacketWriter(null);
            // One SSRC for the whole session, written once into every ring slot here.
            long ssrc = ByteEncoding.nextBounded(random, 0xFFFFFFFF & 0xFFFFFFFFL);

            packetRing = new AudioPacket[250];

            for(int i=0; i<packetRing.length; i++) {
                AudioPacket packet = new AudioPacket();
                writer.attach(packet.data, 0x40);
                writer.writeInt(ssrc);
                packetRing[i] = packet;
            }

            ringIndex = 0;

            packetQueue = new ArrayBlockingQueue<>(10);

            alacEncoder = new ALACEncoder();
            // 44100 Hz, 2 channels, 16 bits, 352 samples per frame, matching the frame size and
            // the timestamp step.
            alacEncoder.initialize((int) SAMPLE_RATE, 2, 16, 352);

            // Tries ports from 6001 upward, staying below 65000, until a bind succeeds; the timing
            // socket then tries from the port after the audio one. Example: 6001 busy and 6002
            // free give audio 6002, and timing starts at 6003.
            int port = 6001;

            do {
                try {
                    audioSocket = new DatagramSocket(port);
                } catch(Exception ex) {
                    audioSocket = null;
                    port++;
                }
            } while(audioSocket == null && port < 65000);

            // After a successful bind, port still holds the bound audio port.
            port += 1;

            do {
                try {
                    timingSocket = new DatagramSocket(port);
                } catch(Exception ex) {
                    timingSocket = null;
                    port++;
                }
            } while(timingSocket == null && port < 65000);

            if (audioSocket == null || timingSocket == null) {
                throw new IllegalStateException(toString(1021, 16, (byte) -93));
            }

            InetSocketAddress localAudio = (InetSocketAddress) audioSocket.getLocalSocketAddress();
            InetSocketAddress localTiming = (InetSocketAddress) timingSocket.getLocalSocketAddress();

            // The actual bound ports, which addReceiver passes to each client.
            audioPort = localAudio.getPort();
            timingPort = localTiming.getPort();

            audioThread = new Thread(audioLoop);
            audioThread.start();

            timingThread = new Thread(timingLoop);
            timingThread.start();

            // Set last, so an attempt that throws leaves initialized false and the next call tries
            // again.
            initialized = true;
        }
    }

    /**
     * Builds a 20-byte packet and sends it from the audio socket to the source address of each
     * available receiver. The header is 0x90 for the first packet of a stream or 0x80 otherwise,
     * then 0xd4, 0, 7. The body is rtpTimestamp − 88200 (2 s at 44100 Hz), the clock timestamp,
     * and the current rtpTimestamp. It runs without locking receivers because packetSender calls
     * it on its own thread.
     */
    public final void requestResend(boolean first) throws IOException {
        resendWriter.seek(0);

        int val = (first ? 0x90 : 0x80);

        resendWriter.writeByte(val);
        resendWriter.writeByte(0xd4);
        resendWriter.writeByte(0);
        resendWriter.writeByte(7);

        resendWriter.writeInt(rtpTimestamp - 88200L);
        resendWriter.writeLong(clock.getTimestamp());
        resendWriter.writeInt(rtpTimestamp);

        forEachReceiver(new ReceiverAction() {
            @Override
            public void apply(Receiver receiver) throws Exception {
                resendPacket.setSocketAddress(receiver.player.getServerSourceAddress());
                Log.d(logTag, RaopStreamer.toString(1288, 9, (byte) -101) + toHexString(resendBuffer));
                audioSocket.send(resendPacket);
            }
        }, true, false, toString(1095, 14, (byte) 56));
    }

    /**
     * Ring slot: a 1428-byte buffer whose first byte is 0x80, the RTP version, plus the length of
     * header and payload and a sequence that is -1 while unused or being filled.
     */
    public class AudioPacket {
        public byte[] data;
        public int length;
        public int sequence;

        public AudioPacket() {
            data = new byte[1428];
            data[0] = (byte) 0x80;
            length = 0;
            sequence = -1;
        }
    }

    /**
     * Releases any resources consumed by this object. Disposes of receivers and closes the streams.
     * The streamer is unusable after calling this method.
     */
    public void release() {
        // The keys are copied because removeReceiver removes from this same map, and the monitor
        // is reentrant; the removal futures are not awaited.
        synchronized(receivers) {
            for(String name : new ArrayList<>(receivers.keySet())) {
                removeReceiver(name);
            }
        }

        // Stops the stream with keepAlive true, then closes sockets; clearing the handler and
        // quitting its thread leaves the streamer unusable.
        stopStreamThread();
        closeSockets();

        handler.removeCallbacksAndMessages(null);

        handlerThread.quit();
    }

    /**
     * Gives every current receiver the same value, narrowed to a byte (300 becomes 44); receivers
     * added later keep their own volume.
     */
    public void setVolume(int value) {
        for(Receiver receiver : getReceiverArray()) {
            receiver.volume = (byte) value;
        }

        handler.removeMessages(MSG_VOLUME_CHANGED);
        handler.sendEmptyMessage(MSG_VOLUME_CHANGED);
    }

    /**
     * Returns 0 for an unknown name.
     */
    public byte getVolume(String name) {
        synchronized(receivers) {
            Receiver receiver = receivers.get(name);
            return (receiver != null ? receiver.volume : (byte) 0);
        }
    }

    /**
     * Does nothing if a stream is running, and defers through pendingStart when no receivers
     * exist; a Wi-Fi lock failure is logged and the stream starts anyway.
     */
    public void startStreamThread() {
        synchronized(stateLock) {
            if (streamThread != null) return;

            synchronized(receivers) {
                if (receivers.size() == 0) {
                    this.pendingStart = true;
                    return;
                }
            }

            try {
                wifiLock.acquire();
            } catch(Exception ex) {
                Log.e(logTag, toString(680, 22, (byte) 84), ex);
            }

            this.keepAlive = true;
            streamThread = new Thread(streamLoop, toString(1148, 12, (byte) -51));
            streamThread.start();
        }
    }

    public void stopStreamThread() {
        stopStream(true);
    }

    /**
     * Interrupts and joins the stream thread while holding stateLock, then releases the Wi-Fi
     * lock. keepAlive false skips the final MSG_SEND_PLAY_RANGE, but the delayed close is still
     * posted by the loop.
     */
    public void stopStream(boolean keepAlive) {
        synchronized(stateLock) {
            if (streamThread == null) return;

            this.keepAlive = keepAlive;

            long start = System.currentTimeMillis();

            streamThread.interrupt();

            try {
                streamThread.join();
            } catch(InterruptedException ex) {
                Log.e(logTag, toString(1259, 10, (byte) -110), ex);
            }

            long stopTime = System.currentTimeMillis();
            Log.d(logTag, toString(1204, 11, (byte) -76) + (stopTime - start));
            streamThread = null;

            try {
                wifiLock.release();
            } catch(Exception ex) {
                Log.e(logTag, toString(658, 22, (byte) 118), ex);
            }
        }
    }

    /**
     * Stores the bundle and clears metadataSent on every receiver, so the next full update resends
     * metadata and artwork; it posts no message itself.
     */
    public void setMetadata(Bundle metadata) {
        synchronized(stateLock) {
            this.metadata = metadata;

            for(Receiver receiver : getReceiverArray()) {
                receiver.metadataSent = false;
            }
        }
    }

    /**
     * position is in microseconds. forward true posts a progress-only update, which reaches only
     * receivers that already have metadata. false posts a full update carrying the current
     * metadata. A pending message of the same kind is removed first, so bursts collapse into one.
     */
    public void updateProgress(long position, boolean forward) {
        synchronized(stateLock) {
            offsetMicros = position;

            if (forward) {
                handler.removeMessages(MSG_METADATA_UPDATE_PROGRESS);
                handler.sendMessage(handler.obtainMessage(MSG_METADATA_UPDATE_PROGRESS, 0, 0, computePlaybackPosition()));
            } else {
                handler.removeMessages(MSG_METADATA_UPDATE);
                handler.sendMessage(handler.obtainMessage(MSG_METADATA_UPDATE, new Object[] { metadata, computePlaybackPosition() }));
            }
        }
    }

    /**
     * All or nothing: returns 0 and leaves src untouched when it is empty or pcmBuffer lacks room
     * for all of it. Otherwise it consumes every remaining byte into a new array, writes it, and
     * returns the count.
     */
    public int pushPcmData(ByteBuffer src) {
        if (!src.hasRemaining()) return 0;

        int toRead = src.remaining();

        // discard if the buffer has no room for the data
        if (pcmBuffer.free() < toRead) {
            return 0;
        }

        byte[] dst = new byte[toRead];

        // read PCM data
        src.get(dst);

        // write to PCM buffer
        pcmBuffer.write(dst, 0, dst.length);

        return toRead;
    }
}

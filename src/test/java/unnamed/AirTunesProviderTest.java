package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/** AirPlay receivers found by mDNS on this machine become routes; selecting one opens its RTSP session, a protected one pairs by PIN. */
@RunWith(RobolectricTestRunner.class)
public class AirTunesProviderTest {
    private static final String TYPE = "_raop._tcp.local";
    private final Context context = RuntimeEnvironment.getApplication();
    // the framework router, whose statics Robolectric resets between tests, is set up again before the androidx one
    private final Object systemRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    private final MediaRouter router = MediaRouter.getInstance(context);
    private RaopReceiver receiver;
    private DatagramSocket responder;

    @Before
    public void setUp() throws Exception {
        receiver = new RaopReceiver();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        responder = new DatagramSocket(0, loopback);
        responder.setSoTimeout(10000);
        // the phone's Wi-Fi address and the mDNS responder are this machine's
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(loopback);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AppPreferences.putString(context, "MdnsGroupAddress", "127.0.0.1:" + responder.getLocalPort());
    }

    @After
    public void tearDown() {
        receiver.close();
        responder.close();
        // the router outlives the test: the providers it made go
        for (MediaRouter.ProviderInfo provider : new java.util.ArrayList<>(router.getProviders()))
            if (provider.getProviderInstance() instanceof BaseRouteProvider)
                router.removeProvider(provider.getProviderInstance());
    }

    /** Answers the browser's two queries (PTR, then ANY) as a receiver named Kitchen with these TXT attributes. */
    private void advertise(Map<String, byte[]> txt) throws Exception {
        String instance = "0A1B2C3D4E5F@Kitchen." + TYPE;
        for (int i = 0; i < 2; i++) {
            byte[] buffer = new byte[1500];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            responder.receive(packet);
            DnsQuestion question = DnsMessage.parse(buffer).getQuestions()[0];
            DnsMessage reply = new DnsMessage();
            reply.addQuestion(question);
            if (question.getType() == DnsRecord.Type.PTR) {
                reply.addAnswer(new DnsRecord(TYPE, DnsRecord.Type.PTR, DnsRecord.Class.IN, 120, new PtrRecordData(instance)));
            } else {
                reply.addAnswer(new DnsRecord(instance, DnsRecord.Type.SRV, DnsRecord.Class.IN, 120, new SrvRecordData(0, 0, receiver.getPort(), "kitchen.local")));
                reply.addAnswer(new DnsRecord(instance, DnsRecord.Type.TXT, DnsRecord.Class.IN, 120, new TxtRecordData(txt)));
                reply.addAdditional(new DnsRecord("kitchen.local", DnsRecord.Type.A, DnsRecord.Class.IN, 120, new ARecordData(new byte[] {127, 0, 0, 1})));
            }
            byte[] data = reply.encode();
            responder.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
        }
    }

    private MediaRouter.RouteInfo discover(Map<String, byte[]> txt) throws Exception {
        AirTunesProvider.initialize(context);
        Object provider = null; // the one just made (the router may hold others of earlier tests)
        for (MediaRouter.ProviderInfo info : router.getProviders())
            if (info.getProviderInstance() instanceof AirTunesProvider) provider = info.getProviderInstance();
        router.addCallback(new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build(),
                new MediaRouter.Callback() {}, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        shadowOf(Looper.getMainLooper()).idle();
        advertise(txt);
        for (int i = 0; i < 50; i++) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(200);
            shadowOf(Looper.getMainLooper()).idle();
            for (MediaRouter.RouteInfo route : router.getRoutes())
                if ("Kitchen".equals(route.getName()) && route.getProvider().getProviderInstance() == provider) return route;
        }
        return null;
    }

    private static Map<String, byte[]> attributes(String... pairs) {
        Map<String, byte[]> txt = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            txt.put(pairs[i], pairs[i + 1].getBytes(StandardCharsets.UTF_8));
        return txt;
    }

    private static AirTunesProvider provider(MediaRouter.RouteInfo route) {
        return (AirTunesProvider) route.getProvider().getProviderInstance();
    }

    /** Runs the app's threads and the player for the given play time, in 10 ms steps. */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the app while the condition holds, for at most 20 s (the receiver's side runs on threads of its own). */
    private static void runWhile(java.util.function.BooleanSupplier waiting) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (waiting.getAsBoolean() && System.nanoTime() < deadline)
            run(10);
    }

    private boolean receivedParameter(String text) {
        synchronized (receiver) {
            return receiver.parameters.values().stream().anyMatch(value -> value.contains(text));
        }
    }

    /** A song of the given seconds: 44.1 kHz 16-bit stereo, a 440 Hz tone. */
    private static void writeWav(File file, int seconds) throws Exception {
        int rate = 44100, frames = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes()).putInt(frames * 4);
        for (int i = 0; i < frames; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            b.putShort(sample).putShort(sample);
        }
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array()); }
    }

    @Test
    public void receiverFoundOnLoopbackIsARouteThatConnects() throws Exception {
        MediaRouter.RouteInfo route = discover(attributes("am", "AirPort10,115", "md", "0,1,2"));
        assertNotNull(route);
        assertEquals("AirPlay", route.getDescription());
        assertEquals("AirPort10,115", route.getExtras().getString("model"));
        assertEquals(20, route.getVolumeMax());

        route.select();
        shadowOf(Looper.getMainLooper()).idle();
        AirTunesProvider provider = provider(route);
        assertFalse(provider.isPairable(route));
        // the selected route connects to the receiver, and the controller takes the session over
        provider.connectRoute(route).get(10, TimeUnit.SECONDS);
        runWhile(() -> !receiver.getMethods().contains("RECORD"));
        assertTrue(receiver.getMethods().toString(), receiver.getMethods().containsAll(Arrays.asList("ANNOUNCE", "SETUP", "RECORD")));

        // the device's decoder of PCM, which the player's renderer decodes through
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()).build());
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("test.raw.decoder", copy);
        ShadowMediaCodec.addDecoder("audio/raw", copy);
        File song = new File(context.getFilesDir(), "song.wav");
        writeWav(song, 2);
        Bundle metadata = new Bundle();
        metadata.putString("android.media.metadata.TITLE", "Song");
        route.sendControlRequest(new Intent(MediaControlIntent.ACTION_PLAY).addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .setDataAndType(Uri.fromFile(song), "audio/wav").putExtra(MediaControlIntent.EXTRA_ITEM_METADATA, metadata), null);
        runWhile(() -> receiver.audioPackets.isEmpty());
        byte[] packet = receiver.audioPackets.poll();
        assertNotNull(packet);
        assertEquals(0x80, packet[0] & 0xff); // RTP version 2
        // the song's title reaches the receiver as DAAP metadata
        runWhile(() -> !receivedParameter("Song"));
        assertTrue(receivedParameter("Song"));

        route.requestSetVolume(10);
        runWhile(() -> "-144.000000".equals(receiver.getParameter("volume")));
        assertTrue(receiver.getParameter("volume"), receiver.getParameter("volume").startsWith("-15"));

        // back to the phone: the receiver's session ends
        router.getDefaultRoute().select();
        runWhile(() -> !receiver.getMethods().contains("TEARDOWN"));
        assertTrue(receiver.getMethods().contains("TEARDOWN"));
    }

    @Test
    public void protectedAppleTvPairsByPinWithTheReceiver() throws Exception {
        MediaRouter.RouteInfo route = discover(attributes("am", "AppleTV5,3", "vs", "320.20", "sf", "0x4", "pk", "00112233"));
        assertNotNull(route);
        route.select();
        shadowOf(Looper.getMainLooper()).idle();
        AirTunesProvider provider = provider(route);
        assertTrue(provider.isPairable(route));
        assertEquals(1, provider.getPairingRequirement(route));
        assertFalse(provider.isPaired(route));

        provider.connectRoute(route).get(10, TimeUnit.SECONDS);
        // the PIN the user typed starts the pair-setup; the stand-in holds no device keys, so the
        // exchange ends there and the receiver is not recorded as paired
        try {
            provider.pairWithPin(route, "1234").get(10, TimeUnit.SECONDS);
            fail("paired without the receiver's keys");
        } catch (ExecutionException expected) {
        }
        assertTrue(receiver.getMethods().contains("POST"));
        assertFalse(provider.isPaired(route));
    }
}

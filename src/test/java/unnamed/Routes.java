package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test set-up shared by the casting tests: the router's providers, the loopers, an mDNS responder on this machine. */
public final class Routes {
    private static final String TYPE = "_raop._tcp.local";

    /** Runs the main looper and the UPnP provider's thread until both are idle. */
    public static void idle(MediaRouter router) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (MediaRouter.ProviderInfo provider : router.getProviders())
                if (provider.getProviderInstance() instanceof PlatinumMediaRouteProvider)
                    shadowOf(((PlatinumMediaRouteProvider) provider.getProviderInstance()).mHandlerThread.getLooper()).idle();
        }
    }

    /** Runs the app's threads and the main looper for the given play time, in 10 ms steps. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Runs the app while the condition holds, for at most 20 s (receivers run on threads of their own). */
    public static void runWhile(BooleanSupplier waiting) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (waiting.getAsBoolean() && System.nanoTime() < deadline)
            run(10);
    }

    public static MediaRouter.RouteInfo find(MediaRouter router, String name) {
        for (MediaRouter.RouteInfo route : router.getRoutes())
            if (name.equals(route.getName())) return route;
        return null;
    }

    /** The router outlives the test: the providers it made go. */
    public static void removeProviders(MediaRouter router) {
        for (MediaRouter.ProviderInfo provider : new ArrayList<>(router.getProviders()))
            if (provider.getProviderInstance() instanceof BaseRouteProvider)
                router.removeProvider(provider.getProviderInstance());
    }

    /** The phone's Wi-Fi address is this machine's, and the mDNS queries go to the returned responder. */
    public static DatagramSocket onLoopback(Context context) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket responder = new DatagramSocket(0, loopback);
        responder.setSoTimeout(60000);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(loopback);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AppPreferences.putString(context, "MdnsGroupAddress", "127.0.0.1:" + responder.getLocalPort());
        return responder;
    }

    public static Map<String, byte[]> attributes(String... pairs) {
        Map<String, byte[]> txt = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            txt.put(pairs[i], pairs[i + 1].getBytes(StandardCharsets.UTF_8));
        return txt;
    }

    /** Answers the browser's two queries (PTR, then ANY) as a receiver of that name on the port, with these TXT attributes. */
    public static void advertise(DatagramSocket responder, String name, int port, Map<String, byte[]> txt) throws Exception {
        String instance = "0A1B2C3D4E5F@" + name + "." + TYPE;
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
                reply.addAnswer(new DnsRecord(instance, DnsRecord.Type.SRV, DnsRecord.Class.IN, 120, new SrvRecordData(0, 0, port, "receiver.local")));
                reply.addAnswer(new DnsRecord(instance, DnsRecord.Type.TXT, DnsRecord.Class.IN, 120, new TxtRecordData(txt)));
                reply.addAdditional(new DnsRecord("receiver.local", DnsRecord.Type.A, DnsRecord.Class.IN, 120, new ARecordData(new byte[] {127, 0, 0, 1})));
            }
            byte[] data = reply.encode();
            responder.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
        }
    }
}

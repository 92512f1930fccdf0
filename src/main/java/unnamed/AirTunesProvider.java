/*
 * Publishes networked audio receivers as androidx MediaRouter routes and streams played media to
 * them. Receivers advertising "_raop._tcp" are found three ways: the MdnsBrowser, NsdManager on
 * API 21 and up, or BonjourManager's JmDNS listener below that. Every found service is posted to
 * getHandler() and stored in serviceInfos under a random UUID, which becomes the route id.
 * Connect, pair and authenticate calls run on the single-thread executor, which parks an
 * RtspUdpClient in clients until attachRouteCallback hands it to the route's
 * AirPlayRouteController. That controller plays each request through ExoPlayer, whose only audio
 * renderer, SuperSoundRenderer, decodes, processes and pushes PCM to a RaopStreamer.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.media.DTMediaSource;
import com.valreVel.media.RTSPClient;
import com.valreVel.media.RtspUdpClient;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioProcessors;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.SynchronousMediaCodecAdapter;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MediaFormatUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * handleMessage runs the MSG_* discovery steps on handlerThread, apart from the getHandler()
 * thread that receives found services and rebuilds the descriptor.
 */
public final class AirTunesProvider extends BaseRouteProvider implements Handler.Callback {
    private final static String TAG = "AirTunesProvider";
    /**
     * There is one worker thread, so network work for all routes (connect, key exchange,
     * authentication, stop requests and disconnects) runs strictly in submission order, one task
     * at a time.
     */
    public ListeningExecutorService executor = null;
    private final static int MSG_STOP = 1;
    private final static int MSG_START = 2;
    /**
     * Sent one second after MSG_START on API 21 and up, and again from
     * NsdDiscoveryListener.onDiscoveryStopped to finish a restart cycle.
     */
    private final static int MSG_NSD_START = 3;
    /**
     * Filled on first use by getPairInfo and then kept for the life of this provider instance.
     */
    public RTSPClient.SessionKeys pairInfo = null;

    /**
     * Bound to handlerThread's looper; it carries only the MSG_* codes, so clearing it in
     * onDiscoveryRequestChanged touches no work posted to getHandler().
     */
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    public NsdManager nsdManager = null;
    /**
     * True while jmdnsListener is registered with BonjourManager, so MSG_STOP removes that
     * listener once and only on the pre-21 path.
     */
    public boolean receiverRegistered = false;

    /**
     * One filter shared by every published route; the static block below builds it before any
     * instance exists.
     */
    public static final ArrayList<IntentFilter> routeFilters;

    /**
     * Non-null means discovery was started and not stopped since; onDiscoveryRequestChanged reads
     * this to decide whether a start is needed.
     */
    public MdnsBrowser airTunesDiscovery = null;

    /**
     * Keyed by a random UUID given on first sighting; that key is the route id published in the
     * descriptor and also the key used in clients and controllers.
     */
    public HashMap<String, MdnsBrowser.ServiceInfo> serviceInfos = new HashMap<>();
    /**
     * Written by executor tasks and read from callers, so every access below is wrapped in
     * synchronized (clients). An entry lives from a successful connect until attachRouteCallback
     * or releaseResources takes it out.
     */
    public HashMap<String, RtspUdpClient> clients = new HashMap<>();
    // key by route id
    public HashMap<String, AirPlayRouteController> controllers = new HashMap<>();

    static {
        // create intent filter for remote playback control
        IntentFilter filter = new IntentFilter();
        // Only intents in this category with one of the actions below match the routes' control
        // filter.
        filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");

        filter.addAction("android.media.intent.action.PLAY");
        filter.addAction("android.media.intent.action.SEEK");
        filter.addAction("android.media.intent.action.GET_STATUS");
        filter.addAction("android.media.intent.action.PAUSE");
        filter.addAction("android.media.intent.action.RESUME");
        filter.addAction("android.media.intent.action.STOP");

        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataScheme("file");
        filter.addDataScheme("content");

        // Goes through the helper so the static initializer needs no checked-exception handling.
        addDataTypeSafe(filter, "audio/*");

        routeFilters = new ArrayList<>();
        routeFilters.add(filter);
    }

    /**
     * Turns the checked MalformedMimeTypeException into a RuntimeException; thrown from the static
     * block, that would fail class initialization with ExceptionInInitializerError.
     */
    public static void addDataTypeSafe(IntentFilter filter, String type) {
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    public static void initialize(Context context) {
        BaseRouteProvider.registerProvider(context, AirTunesProvider.class);
    }

    /**
     * The thread must be started before getLooper() is called, because HandlerThread.getLooper()
     * returns null for a thread that has not started.
     */
    public AirTunesProvider(Context context) {
        super(context);

        handlerThread = new HandlerThread("AirTunesProvider");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), this);
        // The listening decorator lets each submitted Callable return a ListenableFuture, which is
        // what Futures.addCallback in attachRouteCallback and addClient needs.
        executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // Dropping every pending message, including a delayed MSG_NSD_START, means the latest
        // request wins: a stop cancels a scheduled NSD start, and repeated requests do not stack
        // up starts.
        handler.removeCallbacksAndMessages(null);

        // A null request means no client wants discovery any more, so everything is torn down.
        if (request == null) {
            handler.sendEmptyMessage(MSG_STOP);

        } else {
            // Before discovery starts, checkNetworkChanged drops controllers and services found on
            // a previous network.
            if (airTunesDiscovery == null) {
                checkNetworkChanged();
            }

            // A passive request while discovery already runs sends nothing; an active scan
            // restarts the start sequence, which re-queries and restarts NSD discovery.
            if ((airTunesDiscovery == null) || (request.isActiveScan())) {
                handler.sendEmptyMessage(MSG_START);
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        Context context = getContext();

        switch (message.what) {
            // Undoes all three discovery paths in turn: the MdnsBrowser, NSD for both service
            // types along with the pending resolve queue, and the JmDNS listener.
            case MSG_STOP:
                if (airTunesDiscovery != null) {
                    airTunesDiscovery.removeAllListeners();
                    airTunesDiscovery.bindSocket(null);
                    airTunesDiscovery = null;
                }

                if (nsdManager != null) {
                    try {
                        // NsdManager throws IllegalArgumentException when the listener is not
                        // currently registered, as after a failed start, so the error is logged
                        // and teardown goes on.
                        nsdManager.stopServiceDiscovery(raopListener);
                    } catch (Exception e) {
                        RouteLog.error(TAG, "NSD stop error", e);
                    }

                    // amznListener is null once a matching device was found, because its discovery
                    // was already stopped then.
                    NsdDiscoveryListener listener = amznListener;

                    if (listener != null) {
                        try {
                            nsdManager.stopServiceDiscovery(listener);
                        } catch (Exception e) {
                            RouteLog.error(TAG, "nsd stop error", e);
                        }
                    }

                    // Taken under the same lock as resolveService and resolveNext, which run on
                    // NSD callback threads.
                    synchronized (resolveQueue) {
                        resolveQueue.clear();
                    }

                    // Clearing the manager makes the next MSG_NSD_START take the first-start
                    // branch and fetch the system service again.
                    nsdManager = null;
                }

                if (receiverRegistered) {
                    BonjourManager.getInstance(context).removeServiceListener("_raop._tcp.local.", jmdnsListener);
                    receiverRegistered = false;
                }

                // Posted so the network check, and any descriptor update it triggers, runs on
                // getHandler() with the other service-map changes.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        checkNetworkChanged();
                    }
                });
                break;

            case MSG_START:
                // The address can be null; the branches below test for it before starting queries.
                InetAddress address = NetworkUtils.getLocalAddress(context);

                if (airTunesDiscovery == null) {
                    airTunesDiscovery = new MdnsBrowser();
                    // the setting "MdnsGroupAddress" (host:port; the system property of that name by default) points the
                    // queries at a responder other than the mDNS group
                    String group = AppPreferences.getString(context, "MdnsGroupAddress", System.getProperty("MdnsGroupAddress"));
                    // Splits at the last colon, so "host:5400" gives host "host" and port 5400;
                    // the value must contain a colon followed by a decimal port, or substring or
                    // parseInt throws.
                    if (group != null) airTunesDiscovery.multicastAddress = new InetSocketAddress(group.substring(0, group.lastIndexOf(':')), Integer.parseInt(group.substring(group.lastIndexOf(':') + 1)));
                    airTunesDiscovery.addListeners(new String[]{"_raop._tcp.local."}, discoveryCallback);
                }

                // A new local address rebinds the browser; an unchanged, non-null one only
                // restarts the query thread so the network is asked again.
                if (!airTunesDiscovery.isBoundTo(address)) {
                    airTunesDiscovery.bindSocket(address);
                } else if (address != null) {
                    airTunesDiscovery.startQueryThread();
                }

                // The one-second delay runs on handler, so a stop arriving within that second
                // clears the pending NSD start in onDiscoveryRequestChanged.
                if (Build.VERSION.SDK_INT >= 21) {
                    handler.sendEmptyMessageDelayed(MSG_NSD_START, 1000L);
                } else {
                    // no NSD discovery here, listen through JmDNS instead
                    BonjourManager.getInstance(context).addServiceListener("_raop._tcp.local.", jmdnsListener);
                    receiverRegistered = true;
                }
                break;

            case MSG_NSD_START:
                try {
                    // With a manager already present, each MSG_NSD_START flips restartPending: the
                    // first one stops discovery with the flag set, onDiscoveryStopped then sends
                    // MSG_NSD_START, and that one clears the flag and starts discovery again.
                    NsdManager manager = nsdManager;

                    if (manager != null) {
                        NsdDiscoveryListener listener = raopListener;

                        // restart discovery: stop it here, start it again once stopped
                        if (listener.restartPending) {
                            listener.restartPending = false;
                            // Protocol 1 is NsdManager.PROTOCOL_DNS_SD, the only protocol
                            // NsdManager accepts.
                            manager.discoverServices("_raop._tcp.", 1, listener);
                        } else {
                            listener.restartPending = true;
                            manager.stopServiceDiscovery(listener);
                        }
                    } else {
                        // "servicediscovery" is the value of Context.NSD_SERVICE, so this is the
                        // platform NsdManager or null.
                        NsdManager systemService = (NsdManager) getContext().getSystemService("servicediscovery");
                        nsdManager = systemService;

                        if (systemService != null) {
                            systemService.discoverServices("_raop._tcp.", 1, raopListener);

                            NsdDiscoveryListener listener = amznListener;

                            if (listener != null) {
                                // The second service type is searched only while amznListener is
                                // still set, which holds until its first matching device resolves.
                                nsdManager.discoverServices("_amzn-wplay._tcp.", 1, listener);
                            }
                        }
                    }
                } catch (Exception e) {
                    // discoverServices throws IllegalArgumentException when the listener is
                    // already in use, so a failed start or stop is logged and discovery stays as
                    // it was.
                    RouteLog.error(TAG, "NSD refresh error", e);
                }
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Returns the same controller for repeated calls with one route id; releaseResources
        // removes it from the map, and checkNetworkChanged clears the map, so the next call builds
        // a new one.
        AirPlayRouteController existingController = controllers.get(routeId);

        if (existingController == null) {
            existingController = new AirPlayRouteController(getContext(), routeId);
            controllers.put(routeId, existingController);
        }

        return existingController;
    }

    /**
     * Moves every MdnsBrowser result to getHandler(), the thread the NSD and JmDNS paths also post
     * onServiceFound2 to.
     */
    public MdnsBrowser.ServiceListener discoveryCallback = new MdnsBrowser.ServiceListener() {
        @Override
        public void onServiceFound(final MdnsBrowser.ServiceInfo info) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    onServiceFound2("ZEROCONF", info);
                }
            });
        }
    };


    /**
     * The set is stored under the preference "PairedAirPlayDevices", holding hex pairing keys; a
     * key already present returns before any write.
     */
    public final void addPairedDevice(String serialNumber) {
        Context context = getContext();
        Set<String> serialNumbers = AppPreferences.getStringSet(context, "PairedAirPlayDevices",
                new HashSet<String>());

        if (serialNumbers.contains(serialNumber)) {
            return;
        }

        serialNumbers.add(serialNumber);

        AppPreferences.putStringSet(context, "PairedAirPlayDevices", serialNumbers);
    }

    /**
     * A null default separates "nothing stored" from an empty set, so the first case needs no
     * write at all.
     */
    public final void removePairedDevice(String serialNumber) {
        Context context = getContext();
        Set<String> serialNumbers = AppPreferences.getStringSet(context, "PairedAirPlayDevices",
                null);

        if (serialNumbers == null) {
            return;
        }

        if (serialNumbers.contains(serialNumber)) {
            serialNumbers.remove(serialNumber);

            AppPreferences.putStringSet(context, "PairedAirPlayDevices", serialNumbers);
        }
    }

    /**
     * amznListener is set to null by NsdResolveListener after its first matching device, and every
     * user of it checks for null first.
     */
    public NsdDiscoveryListener raopListener = new NsdDiscoveryListener();
    public NsdDiscoveryListener amznListener = new NsdDiscoveryListener();

    // NSD resolves one service at a time, the rest wait in the queue
    public NsdResolveListener pendingResolve;
    /**
     * pendingResolve is non-null while one resolve is in flight; the list holds the services
     * waiting behind it in arrival order.
     */
    public ArrayList<NsdServiceInfo> resolveQueue = new ArrayList<>();

    /**
     * Used only below API 21: serviceAdded asks BonjourManager to resolve the event, and
     * serviceResolved posts the result to onServiceFound2.
     */
    public ServiceListener jmdnsListener = new ServiceListener() {
        @Override
        public void serviceResolved(ServiceEvent event) {
            final MdnsBrowser.ServiceInfo service = MdnsBrowser.ServiceInfo.fromDnsRecord(event);
            Inet4Address[] addresses = event.getInfo().getInet4Addresses();

            // A resolved service without any IPv4 address is only logged and never becomes a
            // route.
            if (addresses != null && addresses.length != 0) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onServiceFound2("JmDNS", service);
                    }
                });
                return;
            }

            RouteLog.info(TAG, "JmDNS ignoring onServiceResolved: " + service);
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            BonjourManager.getInstance(getContext()).requestServiceInfo(event);
        }
    };

    /**
     * Runs after every resolve ends, whether it succeeded, failed, or its call threw. Clearing
     * pendingResolve first lets resolveService start the head of the queue instead of queueing it
     * again; if another thread starts a resolve in between, this one just goes back to the end of
     * the queue.
     */
    public final void resolveNext() {
        NsdServiceInfo info;

        synchronized (resolveQueue) {
            pendingResolve = null;

            if (resolveQueue.size() == 0) {
                return;
            }

            info = resolveQueue.remove(0);
        }

        resolveService(info);
    }

    /**
     * Serializes NSD resolves: services A, B and C found together start A and queue B and C, then
     * each finished resolve pulls the next one through resolveNext.
     */
    public final void resolveService(NsdServiceInfo info) {
        NsdResolveListener listener;

        synchronized (resolveQueue) {
            if (pendingResolve != null) {
                resolveQueue.add(info);
                return;
            }

            listener = pendingResolve = new NsdResolveListener();
        }

        try {
            // Any exception from the call goes to resolveNext, so a failed resolve never blocks
            // the services queued behind it.
            nsdManager.resolveService(info, listener);
        } catch (Exception e) {
            RouteLog.error(TAG, "NSD resolve error for type=" + info.getServiceType(), e);
            resolveNext();
        }
    }

    /**
     * A different network drops every controller and every known service. The descriptor is
     * republished only when there were services to remove.
     */
    // the local address that the known services were found through
    public String networkId = "";

    /**
     * String.valueOf gives "null" for a missing address and never an empty string, so the first
     * call always counts as a change and losing the network counts as one too.
     */
    public final void checkNetworkChanged() {
        String currentNetworkId = String.valueOf(NetworkUtils.getLocalAddress(getContext()));
        if (!networkId.equals(currentNetworkId)) {
            networkId = currentNetworkId;
            controllers.clear();

            if (serviceInfos.size() > 0) {
                serviceInfos.clear();
                // The descriptor is rebuilt only when routes vanish; an empty map has nothing
                // published to take back.
                updateDescriptor();
            }
        }
    }

    /**
     * Keys are parsed from the "AirPlayPairInfo" preference or generated once and stored, so every
     * later pairing and authentication reuses the same local identity across restarts.
     */
    public RTSPClient.SessionKeys getPairInfo() {
        if (pairInfo == null) {
            Context context = getContext();
            String pairInfoStr = AppPreferences.getString(context, "AirPlayPairInfo", null);

            if (!TextUtils.isEmpty(pairInfoStr)) {
                pairInfo = RTSPClient.SessionKeys.parse(pairInfoStr);

            } else {
                pairInfo = RTSPClient.SessionKeys.generate();

                AppPreferences.putString(context, "AirPlayPairInfo", pairInfo.toString());
            }

        }

        return pairInfo;
    }

    /**
     * Rebuilds the whole provider descriptor from serviceInfos each time, so a route disappears
     * only when its entry leaves that map.
     */
    public final void updateDescriptor() {
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();

        for(String serviceName : serviceInfos.keySet()) {
            AirPlayRouteController controller = controllers.get(serviceName);
            MdnsBrowser.ServiceInfo serviceInfo = serviceInfos.get(serviceName);

            // Routes without a controller show level 10, the middle of the 0 to 20 range set
            // below.
            int volume = (controller != null) ? controller.getVolumeLevel() : 10;

            String modelStr = serviceInfo.getAttribute("am");
            Bundle extras = null;
            boolean available = false;

            // The model comes from the "am" attribute. Only models that start with one of the two
            // checked prefixes get connection state 1 (MediaRouter's connecting); every other
            // route gets 2 (connected). A model string of any kind also adds a "model" extra.
            if (!TextUtils.isEmpty(modelStr)) {
                if (modelStr.startsWith("AppleTV") || modelStr.startsWith("Kodi")) {
                    available = true;
                }

                extras = new Bundle();
                extras.putString("model", modelStr);
            }

            // The map key, a UUID, is the route id; the service's advertised name is what users
            // see.
            MediaRouteDescriptor routeDescriptor =
                    new MediaRouteDescriptor.Builder(serviceName, serviceInfo.serviceName)
                            .setDescription("AirPlay")
                            .setConnectionState(available ? 1 : 2)
                            .setPlaybackType(2)
                            .addControlFilters(routeFilters)
                            .setVolumeHandling(1)
                            .setPlaybackStream(1)
                            .setDeviceType(1)
                            .setVolumeMax(20)
                            .setVolume(volume)
                            .setExtras(extras)
                            .build();

            builder.addRoute(routeDescriptor);
        }

        setDescriptor(builder.build());
    }

    /**
     * Throws for routes isPairable rejects. The route counts as paired when its "pk" attribute is
     * in the stored set; for requirement 3 a stored password is also needed.
     */
    public boolean isPaired(MediaRouter.RouteInfo route) {
        if (!isPairable(route)) {
            throw new IllegalStateException("route not pairable AppleTV");
        }

        String pairingKey = getPairingKey(getServiceName(route));

        if (pairingKey == null) {
            return false;
        }

        Context context = getContext();
        Set<String> serialNumbers = AppPreferences.getStringSet(context, "PairedAirPlayDevices",
                null);

        if ((serialNumbers != null) && (serialNumbers.contains(pairingKey))) {
            if (getPairingRequirement(route) == 3) {
                // password devices also need a stored password
                return getStoredPassword(getServiceName(route)) != null;
            }
            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns the text after the last colon: "abc:xyz" gives "xyz", while "abc:" or an id without
     * a colon comes back unchanged.
     */
    public static String getServiceName(MediaRouter.RouteInfo route) {
        String routeId = route.getId();
        int idx = routeId.lastIndexOf(':');

        if ((idx != -1) && (routeId.length() > idx + 1)) {
            return routeId.substring(idx + 1);

        } else {
            return routeId;
        }
    }

    /**
     * The service info and local address are read on the calling thread, and a missing service
     * throws at once. Connecting happens on the executor with the argument 10000, and success
     * parks the client in clients. For pairable routes it stays there for authenticateRoute or
     * pairWithPin, which call getClient right away and so must be called after this future
     * succeeds.
     */
    public ListenableFuture<Void> connectRoute(MediaRouter.RouteInfo route) {
        final String routeId = getServiceName(route);

        final MdnsBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);

        final InetAddress broadcastAddress = NetworkUtils.getLocalAddress(getContext());
        ListenableFuture<Void> async = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RtspUdpClient client = new RtspUdpClient(serviceInfo, broadcastAddress);
                client.connect(10000);

                synchronized (clients) {
                    clients.put(routeId, client);
                }

                return null;
            }
        });

        // getController runs at once inside attachRouteCallback, so onCreateRouteController must
        // already have made a controller for this route id, or this throws IllegalStateException.
        if (!isPairable(route)) {
            // non-pairable routes go to the controller as soon as the connection succeeds
            attachRouteCallback(async, routeId);
        }

        return async;
    }

    /**
     * getClient needs the client still parked in clients, the case for a pairable route before
     * authentication or pairing hands it to the controller.
     */
    public ListenableFuture<Void> stopRoute(MediaRouter.RouteInfo route) {
        final String routeId = getServiceName(route);

        final RtspUdpClient client = getClient(routeId);

        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                client.sendEmptyRequest();

                return null;
            }
        });
    }

    /**
     * Pairable only when the model starts with the first prefix checked and the "vs" version
     * compares at or above "320.20"; a missing model or version gives false, and an unknown route
     * throws from getServiceInfo.
     */
    public boolean isPairable(MediaRouter.RouteInfo route) {
        MdnsBrowser.ServiceInfo serviceInfo = getServiceInfo(getServiceName(route));

        String modelStr = serviceInfo.getAttribute("am");

        if ((!TextUtils.isEmpty(modelStr)) && (modelStr.startsWith("AppleTV"))) {
            String version = serviceInfo.getAttribute("vs");

            if (!TextUtils.isEmpty(version)) {
                if (VersionUtils.Order.compare(version, "320.20") >= 0) {

                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * The requirement is checked first, so a non-pairable route throws before any work is queued.
     * On the executor the session is authenticated with the stored local keys and the device's
     * pairing key, and the stored password is applied only for requirement 3.
     */
    public ListenableFuture<Void> authenticateRoute(MediaRouter.RouteInfo route) {
        final int requirement = getPairingRequirement(route);

        final String routeId = getServiceName(route);
        final RtspUdpClient client = getClient(routeId);
        final byte[] pairingSerialNumber =
                RTSPClient.hexToBytes(getPairingKey(routeId));

        final String password =
                requirement == 3 ? getStoredPassword(routeId) : null;

        ListenableFuture<Void> async = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    client.authenticateSession(getPairInfo(), pairingSerialNumber);

                    if (password != null) {
                        client.setPassword(password);
                    }
                } catch (Exception e) {
                    // An AuthRequiredException removes the device from the paired set, so isPaired
                    // reports false and the caller can pair again; the exception is rethrown so
                    // the future still fails.
                    if (e instanceof RTSPClient.AuthRequiredException) {
                        removePairedDevice(RTSPClient.bytesToHex(pairingSerialNumber));
                    }

                    throw e;
                }

                return null;
            }
        });

        // The client reaches the controller only on success; after a failure it stays in clients,
        // so the call can be retried.
        attachRouteCallback(async, routeId);

        return async;
    }

    /**
     * The key exchange with the PIN yields the device's pairing serial, which then authenticates
     * the session at once. Requirement 1 or 3 records the serial as paired. Requirement 2 only
     * sets the PIN as this session's password and stores nothing, so isPaired stays false.
     * Requirement 3 also stores the PIN and sets it as the password.
     */
    public ListenableFuture<Void> pairWithPin(MediaRouter.RouteInfo route, final String pin) {
        final String routeId = getServiceName(route);

        final int requirement = getPairingRequirement(route);

        final RtspUdpClient client = getClient(routeId);

        ListenableFuture<Void> async = executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RTSPClient.SessionKeys localPairInfo = getPairInfo();
                byte[] pairingSerialNumber = client.performKeyExchange(localPairInfo, pin);
                client.authenticateSession(localPairInfo, pairingSerialNumber);

                String pairingKey = RTSPClient.bytesToHex(pairingSerialNumber);

                if (requirement != 2) {
                    addPairedDevice(pairingKey);

                } else {
                    client.setPassword(pin);
                }

                if (requirement == 3) {
                    storePassword(pairingKey, pin);

                    client.setPassword(pin);
                }

                return null;
            }
        });

        attachRouteCallback(async, routeId);

        return async;
    }

    /**
     * The callback runs through directExecutor, on the executor thread that completes the future
     * or on the caller if it is already done. It moves the client out of clients into the
     * controller. Failures are ignored here because the caller already holds the same future.
     */
    public final void attachRouteCallback(ListenableFuture<Void> async, final String routeId) {
        final AirPlayRouteController controller = getController(routeId);

        Futures.addCallback(async, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                RtspUdpClient client;

                synchronized (clients) {
                    client = clients.remove(routeId);
                }

                controller.addClient(client);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, MoreExecutors.directExecutor());
    }

    public final void storePassword(String pairingKey, String password) {
        // The key is built from the pairing key, so key "ab12" is stored as preference
        // "AirPlay-pw-ab12".
        AppPreferences.putString(getContext(), passwordKey(pairingKey), password);
    }

    /**
     * Takes a route id and looks the password up through that route's "pk" attribute; a route
     * without one gives null.
     */
    public final String getStoredPassword(String routeId) {
        String pairingKey = getPairingKey(routeId);

        if (pairingKey == null) {
            return null;
        }

        return AppPreferences.getString(getContext(), passwordKey(pairingKey), null);
    }

    public final String passwordKey(String pairingKey) {
        return String.format("AirPlay-pw-%s", pairingKey);
    }

    /**
     * Throws for non-pairable routes. A "pw" attribute equal to "true" in any case gives 3.
     * Otherwise "sf" is read with Integer.decode, so "0x88" and "136" mean the same and text that
     * is not a number throws NumberFormatException. Bit 0x80 gives 3 and is checked before bit
     * 0x08, which gives 2, so "0x88" gives 3, "0x08" gives 2 and "0x4" gives 1.
     */
    public int getPairingRequirement(MediaRouter.RouteInfo route) {
        if (!isPairable(route)) {
            throw new IllegalStateException("route not pairable AppleTV");
        }

        MdnsBrowser.ServiceInfo serviceInfo = getServiceInfo(getServiceName(route));
        String pwStr = serviceInfo.getAttribute("pw");

        if ((pwStr != null) && (pwStr.equalsIgnoreCase("true"))) {
            return 3;
        }

        String sfStr = serviceInfo.getAttribute("sf");

        if (!TextUtils.isEmpty(sfStr)) {
            int flags = Integer.decode(sfStr);

            if ((flags & 0x80) != 0) {
                return 3;
            }

            if ((flags & 0x08) != 0) {
                return 2;
            }
        }

        return 1;
    }

    public final String getPairingKey(String routeId) {
        MdnsBrowser.ServiceInfo serviceInfo = getServiceInfo(routeId);

        String pkStr = serviceInfo.getAttribute("pk");

        // An empty "pk" becomes null, so callers can test for null alone.
        return TextUtils.isEmpty(pkStr) ? null : pkStr;
    }

    public final RtspUdpClient getClient(String routeId) {
        synchronized (clients) {
            RtspUdpClient client = clients.get(routeId);

            if (client == null) {
                // Thrown when the route was never connected or its client was already handed to a
                // controller or released.
                throw new IllegalStateException("no client for routeId=" + routeId);
            }

            return client;
        }
    }

    public final AirPlayRouteController getController(String routeId) {
        AirPlayRouteController controller = controllers.get(routeId);

        if (controller == null) {
            throw new IllegalStateException("no controller for routeId=" + routeId);
        }

        return controller;
    }

    public final MdnsBrowser.ServiceInfo getServiceInfo(String routeId) {
        MdnsBrowser.ServiceInfo serviceInfo = serviceInfos.get(routeId);

        if (serviceInfo == null) {
            throw new IllegalStateException("no serviceInfo for routeId=" + routeId);
        }

        return serviceInfo;
    }

    /**
     * Search is linear over the known services using ServiceInfo.equals. A match is updated in
     * place and keeps its UUID, so the route id stays stable across rediscovery; only a new
     * service gets a new UUID. The descriptor is republished either way.
     */
    public void onServiceFound2(String source, MdnsBrowser.ServiceInfo service) {
        RouteLog.info(TAG, source + " onServiceFound: " + service);

        MdnsBrowser.ServiceInfo existingService = null;
        for (MdnsBrowser.ServiceInfo searchService : serviceInfos.values()) {
            if (searchService.equals(service)) {
                existingService = searchService;
                break;
            }
        }

        if (existingService == null) {
            serviceInfos.put(UUID.randomUUID().toString(), service);

        } else {
            existingService.updateFrom(service);
        }

        updateDescriptor();
    }

    /**
     * One instance per NSD service type. onDiscoveryStopped finishes the restart cycle that
     * MSG_NSD_START began, and each found service goes into the serialized resolve queue.
     */
    public class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
        // set when discovery is stopped only to be started again
        public boolean restartPending = false;

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            if (restartPending) {
                // Only a stop made for a restart sends the follow-up start; stops from MSG_STOP
                // leave the flag false.
                handler.sendEmptyMessage(MSG_NSD_START);
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            // Lost services are not handled, so a route stays published until the network changes.
            resolveService(info);
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            RouteLog.warn(TAG, "NSD onStartDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            RouteLog.warn(TAG, "NSD onStopDiscoveryFailed serviceType=" + serviceType + " errorCode=" + errorCode);
        }
    }

    public class NsdResolveListener implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
            RouteLog.warn(TAG, "NSD onResolveFailed type=" + info.getServiceType() + " errorCode=" + errorCode);
            // The failed service is dropped and the next queued one starts.
            resolveNext();
        }

        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            final MdnsBrowser.ServiceInfo service = new MdnsBrowser.ServiceInfo(info);

            // The "t" attribute decides: missing, "7" or "8" counts as a match. The first match
            // registers FireTvRouteProvider on getHandler() and stops this listener; nulling
            // amznListener first makes a second match find null and do nothing.
            if (service.matchesType("_amzn-wplay._tcp.")) {
                String type = service.getAttribute("t");

                if (type == null || "7".equals(type) || "8".equals(type)) {
                    // one matching Amazon device is enough, stop looking for more
                    NsdDiscoveryListener listener = amznListener;
                    amznListener = null;

                    if (listener != null) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                FireTvRouteProvider.registerProvider(getContext());
                            }
                        });

                        try {
                            nsdManager.stopServiceDiscovery(listener);
                        } catch (Exception e) {
                            RouteLog.error(TAG, "NSD stop error", e);
                        }
                    }
                }
            } else if (service.matchesType("_raop._tcp.")) {
                // A raop result joins the other discovery paths on getHandler().
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        onServiceFound2("NSD", service);
                    }
                });
            }

            // Called for every resolved service, matching or not, so the queue keeps moving.
            resolveNext();
        }
    }

    /**
     * One per route id, created by onCreateRouteController. It holds a RaopStreamer from
     * construction, builds an ExoPlayer on the first onPlay, and tears down all of these in
     * releaseResources.
     */
    public final class AirPlayRouteController extends RouteControllerBase {
        public SuperSoundProcessor superSoundProcessor = null;
        public RaopStreamer sessionController = null;
        public SimpleExoPlayer player = null;

        public String routeId = null;

        public AirPlayRouteController(Context context, String routeId) {
            super(context, routeId);

            this.routeId = routeId;

            sessionController = new RaopStreamer(context, executor);
        }

        public int getVolumeLevel() {
            // The streamer's volume divided by 5 with integer division, so 75 or 77 both give
            // level 15 of 20.
            return sessionController.getVolume(routeId) / 5;
        }

        public void addClient(RtspUdpClient client) {
            // Adds the connected client as a receiver of this route's stream; on success the
            // descriptor is rebuilt so the route shows the current volume.
            Futures.addCallback(sessionController.addReceiver(routeId, client), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    RouteLog.info(TAG, "add routeId=" + routeId + " success");

                    updateDescriptor();
                }

                @Override
                public void onFailure(Throwable t) {
                    RouteLog.error(TAG, "add routeId=" + routeId + " failure", t);
                }
            }, AirTunesProvider.this.getHandler()::post); // the descriptor changes on the main thread only
        }

        /**
         * Registered in onPlay at the same moment superSoundProcessor is created, and unregistered
         * in releaseResources only when that processor exists, so registration and removal pair
         * up.
         */
        public BroadcastReceiver configReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();

                if ("SuperSoundConfigChanged".equals(action)) {
                    if (superSoundProcessor != null) {
                        superSoundProcessor.j(SettingsUtils.getSuperSoundConfig(context));
                    }
                }
            }
        };

        @Override
        public void onSetVolume(int volumeLevel) {
            // Clamped to 0 to 20, then scaled by 5: 25 becomes 20 and is sent as 100; -3 is sent
            // as 0.
            if (volumeLevel < 0) {
                volumeLevel = 0;
            } else if (volumeLevel > 20) {
                volumeLevel = 20;
            }

            sessionController.setVolume(volumeLevel * 5);

            updateDescriptor();
        }

        @Override
        public void onUpdateVolume(int delta) {
            // Relative change on the same scale: level 15 with delta -2 sets level 13, sent as 65.
            int volume = getVolumeLevel();

            onSetVolume(volume + delta);
        }

        /**
         * Runs 2.1 seconds after playback ends; onPlay and releaseResources cancel it, so a new
         * request within that time keeps the stream open.
         */
        public Runnable delayedPauseTask = new Runnable() {
            @Override
            public void run() {
                sessionController.stopStream(false);
            }
        };

        public Player.EventListener playerListener = new Player.EventListener() {
            @Override
            public void onIsLoadingChanged(boolean value) {
            }

            @Override
            public void onRepeatModeChanged(int value) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                RouteLog.d(TAG, "onPlayerError", error);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean value) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                RouteLog.info(TAG, "onPlayerStateChanged playWhenReady=" + playWhenReady +
                        ", playbackState=" + playbackStateName(playbackState));

                // In the ready state playWhenReady decides whether the streamer's thread runs, so
                // pausing stops streaming without leaving that state.
                switch (playbackState) {
                    case 3: // ready
                        if (playWhenReady) {
                            sessionController.startStreamThread();
                        } else {
                            sessionController.stopStreamThread();
                        }

                        break;

                    case 4: // ended
                        AirTunesProvider.this.getHandler().postDelayed(delayedPauseTask, 2100L);
                        break;
                }

                // Sent for every state change, including ones the switch ignores.
                notifyStatusChanged();
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            }

            @Override
            public void onPositionDiscontinuity(int value) {
            }
        };

        /**
         * Takes down everything for the route in a fixed order. The controller leaves the map
         * first, so onCreateRouteController builds a fresh one. Then the pending pause is
         * cancelled and the client is taken out of clients and disconnected on the executor, after
         * any queued work. Last, the player, the processor with its receiver, and the streamer are
         * released.
         */
        public final void releaseResources() {
            controllers.remove(routeId);
            AirTunesProvider.this.getHandler().removeCallbacks(delayedPauseTask);

            final RtspUdpClient client;
            synchronized (clients) {
                client = clients.remove(routeId);
            }

            // Only a connected client is sent a disconnect.
            if ((client != null) && (client.isConnected())) {
                executor.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        client.disconnect();
                        return null;
                    }
                });
            }

            if (player != null) {
                player.stop();

                player.release();
                player = null;
            }

            if (superSoundProcessor != null) {
                LocalBroadcastManager.getInstance(AirTunesProvider.this.getContext()).unregisterReceiver(configReceiver);

                superSoundProcessor.reset();
                superSoundProcessor = null;
            }

            if (sessionController != null) {
                sessionController.release();
                sessionController = null;
            }
        }

        @Override
        public void onUnselect() {
            releaseResources();
        }

        @Override
        public void onRelease() {
            releaseResources();
        }

        @Override
        public void onPlay(final MediaRequest request) {

            Context context = AirTunesProvider.this.getContext();

            // if we have a pending pause, cancel that
            AirTunesProvider.this.getHandler().removeCallbacks(delayedPauseTask);

            // Every request builds a new media source from its URI and headers, and its extras go
            // to the streamer as metadata before playback starts.
            DTMediaSource mediaSource = new DTMediaSource(context, request.getUri(), request.getHeaders());

            sessionController.setMetadata(request.getExtras());

            long startPositionMs = request.getPosition();

            if (player == null) {
                // Created at most once per controller, with configReceiver registered at the same
                // moment.
                if ((superSoundProcessor == null) && (SuperSoundProcessor.g())) {
                    superSoundProcessor = new SuperSoundProcessor(SettingsUtils.getSuperSoundConfig(context));

                    IntentFilter configFilter = new IntentFilter();
                    configFilter.addAction("SuperSoundConfigChanged");

                    LocalBroadcastManager.getInstance(context).registerReceiver(configReceiver, configFilter);
                }

                // the only audio renderer feeds the AirPlay stream
                final DefaultRenderersFactory factory = new DefaultRenderersFactory(context) {

                    // out receives only the one renderer and audioSink is never used, so all
                    // decoded audio goes to the streamer. Track type 1 is C.TRACK_TYPE_AUDIO.
                    @Override
                    public void buildAudioRenderers(Context context, int extensionRendererMode,
                                  MediaCodecSelector mediaCodecSelector,
                                  boolean enableDecoderFallback, AudioSink audioSink,
                                  Handler eventHandler, AudioRendererEventListener audioRendererEventListener,
                                  ArrayList<Renderer> out) {
                        out.add(new SuperSoundRenderer(sessionController,
                                1, mediaCodecSelector, new DefaultAudioSink.DefaultAudioProcessorChain()));
                    }
                };

                factory.setMediaCodecSelector(MediaCodecSelector.DEFAULT);

                DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

                player = new SimpleExoPlayer.Builder(context, factory)
                        .setTrackSelector(trackSelector).build();

                player.addListener(playerListener);
                // Play-when-ready and the seek are set before prepare, so playback starts at the
                // requested position as soon as it is ready; a negative position means none was
                // given and the seek is skipped.
                player.setPlayWhenReady(true);

                if(startPositionMs >= 0) {
                    player.seekTo(startPositionMs);
                }

                player.prepare(mediaSource);

            } else {
                // The existing player is stopped and reused. prepare(source, false, true) keeps
                // the position just sought (a negative request becomes 0) and resets the rest of
                // its state.
                player.stop();

                player.seekTo((startPositionMs < 0) ? 0 : startPositionMs);
                player.setPlayWhenReady(true);

                player.prepare(mediaSource, false, true);
            }
        }

        @Override
        public boolean onSeek(final MediaRequest request, final long position) {
            // Returns false when the current window cannot seek, so the caller learns the seek
            // failed.
            if (player.isCurrentWindowSeekable()) {
                player.seekTo(position);
                return true;

            } else {
                return false;
            }
        }

        @Override
        public void onGetStatus(final MediaRequest request) {
            // ExoPlayer's four states map to MediaItemStatus codes: idle to 0 (pending), buffering
            // to 3, ready to 1 (playing) or 2 (paused) depending on playWhenReady, and ended to 4
            // (finished).
            switch (player.getPlaybackState()) {
                case 1: // idle
                    request.setStatus(0);
                    break;

                case 2: // buffering
                    request.setStatus(3);
                    break;

                case 3: // ready
                    request.setStatus(!player.getPlayWhenReady() ? 2 : 1);
                    break;

                case 4: // ended
                    request.setStatus(4);
                    break;

                default:
                    RouteLog.info(TAG, "getStatus unhandled playbackState=" + playbackStateName(player.getPlaybackState()));
                    break;
            }

            // The position is reported in every case, including the unhandled state.
            request.setPosition(player.getCurrentPosition());
        }

        @Override
        public void onPause() {
            player.setPlayWhenReady(false);
        }

        @Override
        public void onResume() {
            player.setPlayWhenReady(true);
        }

        public final String playbackStateName(int playbackState) {
            switch (playbackState) {
                case 1:
                    return "IDLE";
                case 2:
                    return "BUFFERING";
                case 3:
                    return "READY";
                case 4:
                    return "ENDED";
                default:
                    return "UNKNOWN";
            }
        }

        @Override
        public void onStop() {

        }
    }

    /**
     * Decodes with MediaCodec, runs the 16-bit output through trimming, channel-mapping,
     * resampling and the chain's own processors, and pushes the bytes to the RaopStreamer. As its
     * own MediaClock it gets the playback position from the bytes the streamer accepted, in
     * getPositionUs.
     */
    public static class SuperSoundRenderer extends MediaCodecRenderer implements MediaClock {
        /**
         * Set when the timeline is re-anchored or reset, so the next getPositionUs may move
         * backwards once.
         */
        public boolean positionDirty;
        /**
         * Set by skipped buffers and stream changes; the next written buffer then moves
         * streamOffsetUs to its own timestamp.
         */
        public boolean discontinuity;
        public boolean streamChanged;
        public long lastPositionUs = 0L;
        /**
         * Counts bytes the streamer accepted since the last position reset; frame counts and the
         * clock come from it.
         */
        public long bytesWritten = 0L;
        public int bytesPerFrame = 0;
        public int channelCount = 0;
        public int sampleRate = 0;
        public RaopStreamer sessionSink = null;
        public PlaybackParameters playbackParameters;
        /**
         * True from construction and after every reset until the first output buffer is handled.
         */
        public boolean firstFrame;
        /**
         * Whether the renderer had ended when the stream changed; onPositionReset reads it to skip
         * resetting the streamer.
         */
        public boolean bufferEnded;
        public final AudioProcessor[] audioProcessors;
        public AudioProcessor[] activeProcessors;
        public ByteBuffer[] processorOutputs;
        public ByteBuffer pendingBuffer;
        public boolean positionPending;
        /**
         * Keeps renderToEndOfStream from draining twice before the next position reset.
         */
        public boolean endOfStreamDrained;

        public long streamStartUs;
        /**
         * Presentation time that bytesWritten counts from, moved by each detected discontinuity.
         */
        public long streamOffsetUs;
        public final AudioProcessor resampler;
        public final AudioProcessor channelMapper;

        /**
         * -1 when no drain is running; otherwise the index of the active processor being drained.
         */
        public int activeIndex;

        public SuperSoundRenderer(RaopStreamer sessionSink, int trackType,
                                  MediaCodecSelector mediaCodecSelector,
                                  DefaultAudioSink.AudioProcessorChain sink) {
            // Track type, adapter factory, codec selector, decoder fallback off, and an assumed
            // minimum operating rate of 44100.
            super(trackType, new SynchronousMediaCodecAdapter.Factory() {
                @Override
                public MediaCodecAdapter createAdapter(MediaCodecAdapter.Configuration configuration) throws IOException {
                    MediaCodecAdapter mediaCodecAdapter = super.createAdapter(configuration);

                    // the app's native decoder (ManyMediaCodec, not built: its library can't be had) was set to 44100 Hz here

                    return mediaCodecAdapter;
                }
            }, mediaCodecSelector, false, 44100.0f);

            this.sessionSink = sessionSink;

            firstFrame = true;
            channelMapper = AudioProcessors.channelMapping();
            resampler = AudioProcessors.resampling();

            // Order matters: trimming first, then channel mapping, then resampling, then the
            // processors from the chain, the order both configure and processPending walk.
            ArrayList<AudioProcessor> audioProcessors = new ArrayList<>();
            Collections.addAll(audioProcessors,
                    AudioProcessors.trimming(),
                    channelMapper,
                    resampler);
            Collections.addAll(audioProcessors, sink.getAudioProcessors());

            this.audioProcessors = audioProcessors.toArray(new AudioProcessor[0]);

            // Empty until the first frame calls rebuildProcessors, so processPending writes input
            // straight to the streamer until then.
            activeProcessors = new AudioProcessor[0];
            activeIndex = -1;
            processorOutputs = new ByteBuffer[0];
            playbackParameters = PlaybackParameters.DEFAULT;
        }

        @Override
        public String getName() {
            return "MyMediaCodecRenderer";
        }

        @Override
        public MediaCodecAdapter.Configuration getMediaCodecConfiguration(
                MediaCodecInfo mediaCodecInfo,
                Format format,
                MediaCrypto crypto,
                float codecOperatingRate) {
            // The MediaFormat comes straight from the Format, with no surface and flags 0, which
            // configures a decoder.
            return new MediaCodecAdapter.Configuration(mediaCodecInfo, MediaFormatUtil.createMediaFormatFromFormat(format), format,
                    null, crypto, 0);
        }

        @Override
        public int supportsFormat(MediaCodecSelector mediaCodecSelector, Format format)
                throws MediaCodecUtil.DecoderQueryException {
            String mimeType = format.sampleMimeType;

            // Returns RendererCapabilities values. Non-audio gives 0, no decoder gives 1, and a
            // false supportsFormatDrm result gives 2. Otherwise the first decoder decides:
            // supported and seamless on API 21 and up gives 16|32|4 = 52, and an unsupported
            // format gives 8|32|3 = 43.
            if (!MimeTypes.isAudio(mimeType)) {
                return 0;
            }
            // Tunneling is reported on every API 21 and later device, whatever the decoder.
            int tunnelingSupport = Util.SDK_INT >= 21 ? 32 : 0;
            boolean requiresSecureDecryption = MediaCodecRenderer.supportsFormatDrm(format);
            List<MediaCodecInfo> decoderInfos =
                    mediaCodecSelector.getDecoderInfos(mimeType, false, false);

            if (decoderInfos.isEmpty()) {
                return 1;
            }
            if (!requiresSecureDecryption) {
                return 2;
            }

            MediaCodecInfo decoderInfo = decoderInfos.get(0);
            boolean isFormatSupported = decoderInfo.isFormatSupported(format);

            return (isFormatSupported && decoderInfo.isSeamlessAdaptationSupported(format) ? 16 : 8)
                    | tunnelingSupport
                    | (isFormatSupported ? 4 : 3);
        }

        @Override
        public List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector,
                Format format, boolean requiresSecureDecoder) throws MediaCodecUtil.DecoderQueryException {
            return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, requiresSecureDecoder, false);
        }

        @Override
        public void onOutputFormatChanged(Format formatHolder, MediaFormat format) throws ExoPlaybackException {
            RouteLog.info(TAG, "onOutputFormatChanged: " + format);

            // The decoder output is taken as 16-bit PCM (encoding 2), so frame size is 2 bytes per
            // channel at first.
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            bytesPerFrame = Util.getPcmFrameSize(2, channelCount);

            int[] channelMap = null;

            // Mono becomes stereo by repeating channel 0, more than two channels keep the first
            // two, and stereo sets no map.
            if (channelCount != 2) {
                if (channelCount == 1) {
                    channelMap = new int[]{0, 0};
                } else {
                    channelMap = new int[]{0, 1};
                }
            }

            AudioProcessors.setChannelMap(channelMapper, channelMap);

            AudioProcessor.AudioFormat inputAudioFormat = new AudioProcessor.AudioFormat(sampleRate,
                    channelCount, 2);

            AudioProcessor.AudioFormat outputAudioFormat = inputAudioFormat;


            // Each processor is configured with the format the previous active one produces; an
            // inactive processor passes its input format on, and one that rejects the format is
            // logged and skipped.
            for (AudioProcessor audioProcessor : audioProcessors) {
                try {
                    AudioProcessor.AudioFormat nextOutputAudioFormat = audioProcessor.configure(outputAudioFormat);

                    if (audioProcessor.isActive()) {
                        outputAudioFormat = nextOutputAudioFormat;
                    }
                } catch (AudioProcessor.UnhandledAudioFormatException e) {
                    RouteLog.error(TAG, "audioProcessor configure error", e);
                }
            }

            RouteLog.info(TAG, "onOutputFormatChanged outputAudioFormat=" + outputAudioFormat);

            // The fields take the post-processing format, so frame and time math matches the bytes
            // sent to the streamer: mono 16-bit gives 2-byte frames before mapping and 4-byte
            // stereo frames after.
            sampleRate = outputAudioFormat.sampleRate;
            channelCount = outputAudioFormat.channelCount;
            bytesPerFrame = Util.getPcmFrameSize(outputAudioFormat.encoding, channelCount);
        }

        @Override
        public void onQueueInputBuffer(DecoderInputBuffer buffer) {
            // After a reset, the first real input buffer replaces lastPositionUs only when more
            // than 0.5 s away: reset at 10 s with a buffer at 10.2 s keeps 10 s, while one at 12 s
            // gives 12 s.
            if (positionPending && !buffer.isDecodeOnly()) {
                long bufferTimestampDelta = buffer.timeUs - lastPositionUs;

                if (Math.abs(bufferTimestampDelta) > 500000L) {
                    lastPositionUs = buffer.timeUs;
                }

                positionPending = false;
            }
        }

        @Override
        public void onProcessedStreamChange() {
            super.onProcessedStreamChange();

            // The next written buffer then sets streamOffsetUs again instead of being measured
            // against the old stream.
            discontinuity = true;
        }

        @Override
        public boolean processOutputBuffer(long positionUs,
                          long elapsedRealtimeUs,
                          MediaCodecAdapter codec,
                          ByteBuffer buffer,
                          int bufferIndex,
                          int bufferFlags,
                          int sampleCount,
                          long presentationTimeUs,
                          boolean isReadyToWrite,
                          boolean isLastBuffer,
                          Format format
        ) {

            // isReadyToWrite sits where MediaCodecRenderer passes its decode-only flag; such
            // buffers are released unrendered, counted as skipped, and the timeline is re-anchored
            // afterwards.
            if (isReadyToWrite) {
                codec.releaseOutputBuffer(bufferIndex, false);

                decoderCounters.skippedOutputBufferCount++;
                discontinuity = true;

                return true;
            }

            if (firstFrame) {
                // A negative timestamp is clamped to 0, and the active processor list is rebuilt
                // from the newest configuration.
                streamOffsetUs = Math.max(0, presentationTimeUs);
                discontinuity = false;
                firstFrame = false;

                rebuildProcessors();

            }

            if (pendingBuffer == null) {
                if (!buffer.hasRemaining()) {
                    // Discard empty buffers.
                    codec.releaseOutputBuffer(bufferIndex, false);
                    return true;
                }
                // Where this buffer should start if audio ran on without a gap. With offset
                // 1,000,000 us, 44100 Hz and 4-byte frames, 176,400 bytes written is 44,100 frames
                // or 1 s, so expected is 2,000,000; a buffer at 2,300,000 differs by over 200 ms,
                // so the offset moves to 1,300,000 and positionDirty is set.
                long expectedBufferTimeUs = streamOffsetUs + framesToUs(getWrittenFrameCount());

                if (!discontinuity
                        && Math.abs(expectedBufferTimeUs - presentationTimeUs) > 200000L) {

                    RouteLog.warn(TAG, "Discontinuity detected [expected " + expectedBufferTimeUs +
                            ", got " + presentationTimeUs + "]");
                    discontinuity = true;
                }

                if (discontinuity) {
                    streamOffsetUs += (presentationTimeUs - expectedBufferTimeUs);
                    discontinuity = false;
                    positionDirty = true;
                }

                // Held across calls until all of it is consumed; returning false below makes
                // MediaCodecRenderer offer the same buffer again later.
                pendingBuffer = buffer;
            }

            processPending(presentationTimeUs);

            if (!pendingBuffer.hasRemaining()) {

                codec.releaseOutputBuffer(bufferIndex, false);
                pendingBuffer = null;

                return true;
            }

            return false;

        }

        /**
         * Pumps data through the active processors, starting from the streamer end. Index count
         * stands for the streamer, index 0 takes the pending codec buffer, and each other index
         * takes the previous processor's output. Output moves the walk one step toward the
         * streamer; used-up input moves it one step upstream. It stops when an input stays
         * unconsumed or the walk passes the codec buffer.
         */
        public final void processPending(long presentationTimeUs) {
            int lastProcessorIndex = activeProcessors.length;
            int index = lastProcessorIndex;
            while (index >= 0) {
                ByteBuffer input = index > 0 ? processorOutputs[index - 1]
                        : (pendingBuffer != null ? pendingBuffer : AudioProcessor.EMPTY_BUFFER);
                if (index == lastProcessorIndex) {
                    writeBuffer(input, presentationTimeUs);
                } else {
                    AudioProcessor audioProcessor = activeProcessors[index];
                    // Processors at or below activeIndex already got end-of-stream during a drain,
                    // so they get no new input and only give back output.
                    if (index > activeIndex) {
                        audioProcessor.queueInput(input);
                    }
                    ByteBuffer output = audioProcessor.getOutput();
                    processorOutputs[index] = output;
                    if (output.hasRemaining()) {
                        index++;
                        continue;
                    }
                }

                if (input.hasRemaining()) {
                    // The input wasn't consumed and no output was produced, so give up for now.
                    break;
                } else {
                    // Get more input from upstream.
                    index--;
                }
            }
        }

        public final boolean writeBuffer(ByteBuffer buffer, long bufferTimeUs) {
            int remaining = buffer.remaining();

            // The streamer may take only part of the buffer, so only the bytes it accepted are
            // counted; processPending checks hasRemaining rather than this return value.
            int written = sessionSink.pushPcmData(buffer);

            bytesWritten += written;

            return written == remaining;
        }

        @Override
        public void renderToEndOfStream() throws ExoPlaybackException {
            RouteLog.info(TAG, "renderToEndOfStream");

            // Drains once; onPositionReset clears the flag for the next stream.
            if (!endOfStreamDrained) {
                if (drainAudioProcessors()) {
                    RouteLog.info(TAG, "drainToEndOfStream true");
                    endOfStreamDrained = true;
                } else {
                    RouteLog.info(TAG, "drainToEndOfStream false");
                }
            }
        }

        public final long getWrittenFrameCount() {
            // Whole frames from bytes: 1000 bytes at 4 bytes per frame is 250 frames.
            return bytesWritten / bytesPerFrame;
        }

        public final long framesToUs(long frameCount) {
            // Multiplies before dividing to keep precision: 44,100 frames at 44100 Hz gives
            // 1,000,000 us.
            return frameCount * 1000000L / sampleRate;
        }

        @Override
        public PlaybackParameters getPlaybackParameters() {
            return playbackParameters;
        }

        @Override
        public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        }

        public final void flushProcessors() {
            for (int i = 0; i < activeProcessors.length; i++) {
                AudioProcessor audioProcessor = activeProcessors[i];
                audioProcessor.flush();
                // Stores each processor's output after the flush, so processPending finds no stale
                // buffers left in the chain.
                processorOutputs[i] = audioProcessor.getOutput();
            }
        }

        /**
         * Sends end-of-stream through the active processors one at a time. At -1 the drain starts
         * at 0 and each processor gets queueEndOfStream once, just as the walk reaches it. If a
         * processor has not ended yet, false is returned and the next call picks up at
         * activeIndex. When all have ended, activeIndex goes back to -1 and true is returned.
         */
        public final boolean drainAudioProcessors() {
            boolean processorWasDrained = false;
            if (activeIndex == -1) {
                activeIndex = 0;
                processorWasDrained = true;
            }
            while (activeIndex < activeProcessors.length) {
                AudioProcessor audioProcessor = activeProcessors[activeIndex];
                if (processorWasDrained) {
                    audioProcessor.queueEndOfStream();
                }
                // The timestamp is C.TIME_UNSET, as no real buffer time applies while draining.
                processPending(-9223372036854775807L);
                if (!audioProcessor.isEnded()) {
                    return false;
                }
                activeIndex++;
                processorWasDrained = true;
            }

            activeIndex = -1;

            return true;
        }

        public final void rebuildProcessors() {
            ArrayList<AudioProcessor> newActiveAudioProcessors = new ArrayList<>();
            // Uses each processor's isActive result from the last configure; inactive ones are
            // flushed and left out of the chain.
            for (AudioProcessor audioProcessor : audioProcessors) {
                if (audioProcessor.isActive()) {
                    newActiveAudioProcessors.add(audioProcessor);
                } else {
                    audioProcessor.flush();
                }
            }

            int count = newActiveAudioProcessors.size();

            this.activeProcessors = newActiveAudioProcessors.toArray(new AudioProcessor[count]);

            // One output slot per active processor, filled by the flush below.
            this.processorOutputs = new ByteBuffer[count];

            flushProcessors();
        }

        @Override
        public long getPositionUs() {
            // Until the first frame after a reset, the reset position is reported as is. After
            // that the position is offset plus written time, kept from going backwards unless
            // positionDirty allows one jump: last 5 s and computed 4.9 s gives 5 s, but after a
            // discontinuity it gives 4.9 s.
            if (!firstFrame) {
                long now = streamOffsetUs + framesToUs(getWrittenFrameCount());

                if (positionDirty) {
                    lastPositionUs = now;
                } else {
                    lastPositionUs = Math.max(lastPositionUs, now);
                }

                positionDirty = false;
            }

            return lastPositionUs;
        }

        @Override
        public void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
            super.onPositionReset(positionUs, joining);

            RouteLog.info(TAG, "onPositionReset: positionUs=" + positionUs);

            // Every write counter and processor buffer goes back to empty, so the next output
            // buffer sets the timeline again as a first frame.
            activeIndex = -1;
            endOfStreamDrained = false;
            bytesWritten = 0;
            pendingBuffer = null;

            flushProcessors();

            // The streamer is reset only when audio was written since the last reset and the
            // previous stream had not ended when it changed.
            if (!firstFrame && !bufferEnded) {
                RouteLog.info(TAG, "onPositionReset FLUSH");

                sessionSink.resetStream();
            }
            firstFrame = true;

            // Progress is sent relative to the current stream's start; the flag is false when a
            // stream change came before this reset.
            sessionSink.updateProgress(positionUs - streamStartUs,
                    !streamChanged);

            bufferEnded = false;
            streamChanged = false;

            lastPositionUs = positionUs;
            // Lets onQueueInputBuffer move the position to the first real input timestamp, and
            // makes the next getPositionUs take its value without the monotonic clamp.
            positionPending = true;
            positionDirty = true;
        }

        @Override
        public void onStreamChanged(Format[] formats, long offsetUs,
                      long startPositionUs) throws ExoPlaybackException {

            RouteLog.info(TAG, "onStreamChanged buffer isEnded=" + isEnded());

            // isEnded is read only if frames were written since the last reset; a change before
            // the first frame keeps the earlier value.
            if (!firstFrame) {
                bufferEnded = isEnded();
            }

            this.streamStartUs = startPositionUs;
            streamChanged = true;
        }

        @Override
        public MediaClock getMediaClock() {
            // A renderer that returns a clock makes ExoPlayer use it for playback position, so
            // progress follows the bytes the streamer accepted.
            return this;
        }
    }
}

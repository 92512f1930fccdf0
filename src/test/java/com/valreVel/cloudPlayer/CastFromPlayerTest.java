/*
 * Drives the route button of the player screen with in-process devices: a RAOP receiver on
 * loopback, a UPnP renderer, a Fire TV and an AllPlay player held in static lists. setUp registers
 * the devices and creates the player service, then routes bindService to it. openRouteList plays a
 * generated WAV through HomeActivity, advertises the receiver over mDNS, feeds an Amazon service
 * record to the AirTunes provider, waits for the routes and opens the chooser. Each test then
 * picks a route and checks what that device recorded, driving threads and simulated time through
 * Routes.run and Routes.runWhile. The shadow classes forward session transport calls to the
 * player's session through SessionRoute. tearDown closes the sockets and empties every static list
 * and registry, because they outlive a test.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.media.MediaFormat;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouter;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.android.vending.billing.PlayStore;
import com.plutonisoft.platinum.MediaController;
import com.qualcomm.qce.allplay.clicksdk.AllPlayControllerInternal;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.DTMediaMetadataRetrieverTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import unnamed.AirTunesProvider;
import unnamed.AllPlayController;
import unnamed.AppPreferences;
import unnamed.RaopReceiver;
import unnamed.Routes;

/** The route button of the player screen: the routes it lists, and what a chosen route gets from the playing song. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HomeActivityTest.Session.class, HomeActivityTest.Controller.class, CastFromPlayerTest.Transport.class })
public class CastFromPlayerTest {
    /** The player's seek bar reaches the session too. */
    @Implements(android.media.session.MediaController.TransportControls.class)
    public static class Transport extends HomeActivityTest.Transport {
        /**
         * Forwards a seek through SessionRoute under the dispatchSeekTo name with a long argument,
         * so dragging the time bar in castTo reaches the player's session.
         */
        @Implementation
        protected void seekTo(long position) { SessionRoute.dispatch("dispatchSeekTo", new Class<?>[] { long.class }, position); }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    // the framework router, whose statics Robolectric resets between tests, is set up again before the androidx one
    private final Object systemRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    // The androidx router, whose provider list openRouteList searches for the AirTunes provider
    // and whose selected route shows whether casting is active.
    private final MediaRouter router = MediaRouter.getInstance(context);
    // Its commands collection records what the player sends once Living Room is chosen.
    private final MediaController.Renderer renderer = new MediaController.Renderer("uuid:renderer-1", "Living Room", "http://127.0.0.1:49152/desc.xml");
    private final RemoteMediaPlayer fireTv = new RemoteMediaPlayer("ftv-1", "Fire TV Stick");
    // Records RTSP methods, parameters and audio packets. It is read from the test thread while it
    // receives on its own, so reads of parameters lock it.
    private RaopReceiver receiver;
    // The loopback socket the advertising thread answers mDNS queries from, closed in tearDown.
    private DatagramSocket responder;
    // Kept as the controller rather than the bare service so tests can send start commands through
    // withIntent and destroy it in tearDown.
    private ServiceController<AudioPlayerService> player;
    // Set only by openRouteList, so routeList, controllerDialog and castTo work only after it.
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        AppPreferences.putBoolean(context, "FirstLaunchDisplayed", true);
        receiver = new RaopReceiver();
        responder = Routes.onLoopback(context);
        // Added to static device lists that the discovery code reads, which is why tearDown clears
        // them.
        MediaController.RENDERERS.add(renderer);
        DiscoveryController.PLAYERS.add(fireTv);
        PlayerManager.PLAYERS.add(new Player("patio", "Patio"));
        // an AllPlay app on the phone: the player service then starts the AllPlay controller by itself
        android.content.pm.PackageInfo allPlayApp = new android.content.pm.PackageInfo();
        allPlayApp.packageName = "com.qualcomm.qce.allplay.jukebox";
        shadowOf(context.getPackageManager()).installPackage(allPlayApp);
        player = Robolectric.buildService(AudioPlayerService.class).create();
        // The shadow transport classes dispatch to this static session, so it must point at the
        // current test's player.
        SessionRoute.session = player.get().mediaSession;
        // Forgets controllers recorded by the shadows in an earlier test.
        HomeActivityTest.controllers.clear();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioPlayerService.class), player.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
        // The static connection is cleared through reflection so HomeActivity binds to this test's
        // service.
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // The service is destroyed first, before the sockets and device lists it may still use are
        // taken away.
        player.destroy();
        receiver.close();
        responder.close();
        // Drops purchases added by a test so the next one starts as an unpaid user.
        PlayStore.clear();
        MediaController.RENDERERS.clear();
        DiscoveryController.PLAYERS.clear();
        PlayerManager.PLAYERS.clear();
        AllPlayController.stop(context);
        // The router is a singleton, so providers added while the app ran are removed here.
        Routes.removeProviders(router);
        java.lang.reflect.Field instance = MediaSessionConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The launcher plays a song; the route button's list then holds the routes the providers found. */
    private ListView openRouteList(boolean protectedReceiver) throws Exception {
        // the receiver answers the provider's mDNS queries
        Map<String, byte[]> txt = protectedReceiver
                ? Routes.attributes("am", "AppleTV5,3", "vs", "320.20", "sf", "0x4", "pk", "00112233")
                : Routes.attributes("am", "AirPort10,115", "md", "0,1,2");
        // Advertising runs on its own thread while the test thread drives loopers and simulated
        // time. Checked exceptions are wrapped as AssertionError.
        Thread responding = new Thread(() -> {
            try {
                Routes.advertise(responder, "Kitchen", receiver.getPort(), txt);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        responding.start();
        // The title Blue Song written into the file is what received() later looks for on the
        // receiver.
        File song = DTMediaMetadataRetrieverTest.writeWav(new File(context.getFilesDir(), "blue.wav"), "Blue Song", "The Painters", "Colours");
        // the song plays on (Robolectric's audio output takes it at once): repeat one, set from the notification
        player.get().setPlayQueue(new ArrayPlayQueue(), false);
        // Two toggle_repeat commands, with start ids 1 and 2, step the repeat mode twice.
        for (int i = 0; i < 2; i++)
            player.withIntent(new Intent(context, AudioPlayerService.class).setAction("com.valreVel.player.toggle_repeat")).startCommand(0, i + 1);
        // Opening the file with a VIEW intent is how the song starts playing.
        activity = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/wav")).setup().get();
        Routes.runWhile(() -> player.get().playState != AudioPlayerService.PlayState.Playing);
        assertEquals(AudioPlayerService.PlayState.Playing, player.get().playState);
        Routes.run(100);
        AirTunesProvider airTunes = null;
        // Finds the AirTunes provider among the router's providers. If none is registered,
        // airTunes stays null and the next call fails.
        for (MediaRouter.ProviderInfo provider : router.getProviders())
            if (provider.getProviderInstance() instanceof AirTunesProvider) airTunes = (AirTunesProvider) provider.getProviderInstance();
        NsdServiceInfo amazon = new NsdServiceInfo();
        amazon.setServiceType("_amzn-wplay._tcp.");
        amazon.setServiceName("fire");
        amazon.setAttribute("t", "7");
        // Hands an Amazon wplay record straight to the provider's resolve listener, the path a
        // resolved network service would take.
        airTunes.new NsdResolveListener().onServiceResolved(amazon);
        // Waits until both the mDNS receiver and the Fire TV route are published before the
        // chooser opens.
        Routes.runWhile(() -> Routes.find(router, "Kitchen") == null || Routes.find(router, "Fire TV Stick") == null);

        return routeList();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((MediaRouter.RouteInfo) list.getAdapter().getItem(i)).getName());
        return names;
    }

    private static void choose(ListView list, String name) {
        int i = names(list).indexOf(name);
        assertTrue(name + " not in " + names(list), i >= 0);
        // The adapter's view and id are passed so the chooser handles it as a real tap.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** The list holds the receiver found on loopback and the stand-in devices; an unpaid user who picks AirPlay gets the store. */
    @Test
    public void routeButtonListsThePublishedRoutes() throws Exception {
        ListView list = openRouteList(false);
        // containsAll instead of equality, because the list may hold further routes besides these
        // four.
        assertTrue(names(list).toString(), names(list).containsAll(List.of("Kitchen", "Living Room", "Fire TV Stick", "Patio")));

        choose(list, "Kitchen");
        Routes.run(100);
        // With no purchase, choosing AirPlay opens the store instead of connecting.
        assertEquals(StoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(router.getSelectedRoute().isDefault());
        // An empty method list proves no RTSP request reached the receiver.
        assertTrue(receiver.getMethods().isEmpty());
    }

    /** A paid user picks the receiver: the song's audio and title reach it, the controller's slider sets its volume (after more than the 6 s a silent receiver counts as gone), stop ends the session. */
    @Test
    public void airPlayReceiverPlaysTheSong() throws Exception {
        // The pro purchase is recorded at the current time, which lets AirPlay connect.
        PlayStore.addPurchase("pro", System.currentTimeMillis());
        // the device's decoder of PCM, which the receiver's encoder is fed through
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.raw.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()).build());
        // A codec config with 65536-byte buffers that copies each input buffer to the output
        // unchanged. It is registered under both the codec's name and the audio/raw MIME type.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("test.raw.decoder", copy);
        ShadowMediaCodec.addDecoder("audio/raw", copy);
        choose(openRouteList(false), "Kitchen");
        // Waits for the first audio packet, which arrives only after the RTSP setup.
        Routes.runWhile(() -> receiver.audioPackets.isEmpty());
        assertTrue(receiver.getMethods().toString(), receiver.getMethods().containsAll(List.of("ANNOUNCE", "SETUP", "RECORD")));
        assertEquals(0x80, receiver.audioPackets.poll()[0] & 0xff); // RTP version 2
        // The title arrives as a parameter value some time after the audio, so the test waits for
        // it separately.
        Routes.runWhile(() -> !received("Blue Song"));
        assertTrue(received("Blue Song"));

        // Seven seconds of simulated time pass before the controller opens, so the route must
        // still be selected afterwards.
        Routes.run(7000);
        Dialog controller = controllerDialog();
        SeekBar volume = controller.findViewById(androidx.mediarouter.R.id.mr_volume_slider);
        assertTrue(volume.isShown());
        volume.setProgress(10);
        // The listener is called directly with fromUser true, as a drag by the user would call it.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 10, true);
        // Waits while the receiver still reports its first volume value, until the new one
        // arrives.
        Routes.runWhile(() -> "-144.000000".equals(receiver.getParameter("volume")));
        assertTrue(receiver.getParameter("volume"), receiver.getParameter("volume").startsWith("-15"));

        // android.R.id.button1 in the router's controller dialog stops casting, as castTo does
        // too.
        controller.findViewById(android.R.id.button1).performClick();
        Routes.runWhile(() -> !receiver.getMethods().contains("TEARDOWN"));
        assertTrue(receiver.getMethods().contains("TEARDOWN"));
        assertTrue(router.getSelectedRoute().isDefault());
    }

    /** A protected receiver asks for the PIN it shows; the PIN typed starts the pairing with the receiver. */
    @Test
    public void protectedReceiverAsksForThePin() throws Exception {
        PlayStore.addPurchase("pro", System.currentTimeMillis());
        choose(openRouteList(true), "Kitchen");
        // The PIN dialog appears only after the connection is tried, so the test waits for it.
        Routes.runWhile(() -> dialog("AirPlayCodeDialog") == null);
        TextView pin = dialog("AirPlayCodeDialog").getDialog().findViewById(R.id.edittext);
        pin.setText("1234"); // the last digit submits
        Routes.runWhile(() -> dialog("AirPlayErrorDialog") == null);
        // The error dialog's message becomes the failure text if no POST pairing request reached
        // the receiver.
        assertTrue(((TextView) dialog("AirPlayErrorDialog").getDialog().findViewById(android.R.id.message)).getText().toString(),
                receiver.getMethods().contains("POST"));
        // the stand-in holds no device keys: pairing ends with the error shown, and the phone plays again
        assertNotNull(dialog("AirPlayErrorDialog"));
        assertTrue(router.getSelectedRoute().isDefault());
    }

    /** The UPnP renderer, the Fire TV and the AllPlay zone, picked in turn, take the song and the player's pause, seek and volume. */
    @Test
    public void rendererFireTvAndZoneTakeThePlayersControls() throws Exception {
        PlayStore.addPurchase("pro", System.currentTimeMillis());
        ListView list = openRouteList(false);
        // Each call lists three command prefixes: what the device gets on being chosen, after the
        // seek, and after the volume change.
        castTo(list, "Living Room", renderer.commands, "open http://127.0.0.1:", "seek 0:00:00", "volume Master 20");
        // The Fire TV check passes null as its third prefix, so castTo skips its volume slider.
        castTo(routeList(), "Fire TV Stick", fireTv.commands, "source http://127.0.0.1:", "seek Absolute 250", null);
        // The commands of the first zone the AllPlay controller reports.
        castTo(routeList(), "Patio", AllPlayControllerInternal.getInstance().getAvailableZones2().get(0).commands,
                "play 1 items", "seek 250", "volume 10");
    }

    /** While radio plays, a route without live audio is refused with a note, and the phone plays on. */
    @Test
    public void radioStaysOnThePhoneForRoutesWithoutLiveAudio() throws Exception {
        PlayStore.addPurchase("pro", System.currentTimeMillis());
        ListView list = openRouteList(false);
        // Replaces the queue with a radio queue while the WAV route list is already open.
        player.get().setPlayQueue(new RadioTimeHelper.RadioPlayQueue("s123"), false);
        Routes.run(100);
        choose(list, "Living Room");
        Routes.run(100);
        // The note shown for the refused route is the casting_radio string.
        assertEquals(context.getString(R.string.casting_radio), ShadowToast.getTextOfLatestToast());
        assertTrue(router.getSelectedRoute().isDefault());
        // No command reached the renderer, so the refusal happened before any connection.
        assertTrue(renderer.commands.toString(), renderer.commands.isEmpty());
    }

    /** Picks the route; the stand-in then gets the song, and the player's buttons, seek bar and the route's volume slider. */
    private void castTo(ListView list, String name, Collection<String> commands, String... expected) {
        choose(list, name);
        has(commands, expected[0]);
        // Drags the time bar to its middle, which sends a seek to the device.
        PlayerSheetTest.drag(activity.findViewById(R.id.time_progress), 0.5f);
        has(commands, expected[1]);
        // the device's status reaches the player, whose button then pauses the device and plays it on
        Routes.runWhile(() -> player.get().playState != AudioPlayerService.PlayState.Playing);
        // While casting, the player's play/pause button acts on the device, so pause shows up in
        // its commands.
        activity.findViewById(R.id.button_playpause).performClick();
        has(commands, "pause");
        Routes.runWhile(() -> player.get().playState != AudioPlayerService.PlayState.Paused);
        activity.findViewById(R.id.button_playpause).performClick();
        Routes.runWhile(() -> player.get().playState != AudioPlayerService.PlayState.Playing);
        assertEquals(AudioPlayerService.PlayState.Playing, player.get().playState);
        Dialog controller = controllerDialog();
        // A null third prefix means the device's volume is not checked.
        if (expected[2] != null) {
            SeekBar volume = controller.findViewById(androidx.mediarouter.R.id.mr_volume_slider);
            assertTrue(volume.isShown());
            volume.setProgress(10);
            shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 10, true);
            has(commands, expected[2]);
        }
        controller.findViewById(android.R.id.button1).performClick(); // stop casting
        Routes.run(100);
        // Stopping leaves the phone's default route selected again.
        assertTrue(router.getSelectedRoute().isDefault());
    }

    private static void has(Collection<String> commands, String prefix) {
        // The commands are copied on every check because the device may still be adding to the
        // collection on another thread. The wait ends once a command starts with the prefix.
        Routes.runWhile(() -> new ArrayList<>(commands).stream().noneMatch(c -> c.startsWith(prefix)));
        assertTrue(prefix + " not in " + commands, new ArrayList<>(commands).stream().anyMatch(c -> c.startsWith(prefix)));
    }

    private ListView routeList() {
        // The same button opens the chooser while the default route is selected and the controller
        // dialog while casting. Each call is followed by a second of simulated time for the dialog
        // to appear.
        activity.castButton.performClick();
        Routes.run(1000);
        // The fragment tag and list id are those the androidx mediarouter chooser dialog uses.
        return dialog("android.support.v7.mediarouter:MediaRouteChooserDialogFragment").getDialog().findViewById(androidx.mediarouter.R.id.mr_chooser_list);
    }

    private Dialog controllerDialog() {
        activity.castButton.performClick();
        Routes.run(1000);
        return dialog("android.support.v7.mediarouter:MediaRouteControllerDialogFragment").getDialog();
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private boolean received(String text) {
        // Locks the receiver while reading its parameters, since its own thread adds to them.
        synchronized (receiver) {
            return receiver.parameters.values().stream().anyMatch(value -> value.contains(text));
        }
    }
}

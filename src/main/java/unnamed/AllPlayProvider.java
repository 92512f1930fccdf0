/*
 * Exposes AllPlay zones to the media router. While a discovery request is active, zoneListener is
 * registered with the AllPlay controller, and each zone list it reports is rebuilt into zonesById
 * and a fresh provider descriptor; when discovery stops, the listener is removed. Route
 * controllers are created on first request per zone id and kept in controllersById until released.
 * Each one forwards play, pause, seek, stop and volume calls to its own AllPlayPlayer2, whose
 * callbacks become route status notices.
 */
package unnamed;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import com.qualcomm.qce.allplay.clicksdk.AllPlayControllerInternal;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.HashMap;
import java.util.List;

/**
 * Route provider for AllPlay zones: while routes are looked for, the zones that the AllPlay
 * controller knows (it runs while the "allplay_support" setting is on) are published as
 * remote-playback routes, one per zone id. A selected zone takes the requests through an
 * AllPlayPlayer2.
 */
public final class AllPlayProvider extends BaseRouteProvider {
    /**
     * This holds only the zones of the latest publish; a route id missing here gets no new
     * controller.
     */
    public final HashMap<String, Zone> zonesById = new HashMap<>();
    /**
     * These are the live controllers by route id; entries leave only through onRelease.
     */
    public final HashMap<String, ZoneRouteController> controllersById = new HashMap<>();
    /**
     * This flag keeps the listener from being added twice across repeated discovery requests.
     */
    public boolean listening;

    public static void initialize(Context context) {
        BaseRouteProvider.registerProvider(context, AllPlayProvider.class);
    }

    public AllPlayProvider(Context context) {
        super(context);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        AllPlayControllerInternal controller = AllPlayControllerInternal.getInstance();
        if (request != null) {
            if (!listening)
                controller.addListener(zoneListener);
            listening = true;
            // Every non-null request republishes the current zones, even when the listener is
            // already registered.
            publishZones(controller.getAvailableZones2());
        } else if (listening) {
            controller.removeListener(zoneListener);
            listening = false;
        }
    }

    public final void publishZones(List<Zone> zones) {
        // The map is rebuilt from scratch, so zones that vanished drop out of both the map and the
        // routes.
        zonesById.clear();
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (Zone zone : zones) {
            zonesById.put(zone.getID(), zone);
            // The zone id doubles as the route id, and the route carries the zone's current and
            // maximum volume.
            builder.addRoute(new MediaRouteDescriptor.Builder(zone.getID(), zone.getDisplayName()).setDescription("AllPlay")
                    .setDeviceType(2).setConnectionState(2).addControlFilters(FireTvRouteProvider.CONTROL_FILTERS)
                    .setPlaybackType(1).setPlaybackStream(3).setVolumeHandling(1)
                    .setVolumeMax(zone.getMaxVolume()).setVolume(zone.getVolume()).build());
        }
        setDescriptor(builder.build());
    }

    /** The controller tells of zones on its own threads: the routes change on the provider's. */
    public final AllPlayControllerInternal.ZoneListener zoneListener = new AllPlayControllerInternal.ZoneListener() {
        @Override
        public void onZoneChanged(Zone zone) {
        }

        @Override
        public void onAvailableZonesChanged(final List<Zone> availableZones) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    publishZones(availableZones);
                }
            });
        }

        @Override
        public void onPlaylistStateChanged() {
            // A playlist change is handled like another zone's state change.
            onOtherZoneStateChanged();
        }

        /** A zone's player state changed: each routed zone's player reads its zone's state again. */
        @Override
        public void onOtherZoneStateChanged() {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Every controller is told, not only the one whose zone changed, since the
                    // callback carries no zone.
                    for (ZoneRouteController controller : controllersById.values())
                        controller.player.notifyStateChanged(null);
                }
            });
        }

        @Override
        public void onVolumeStateChanged(Player player) {
        }

        @Override
        public void onPlayerPartyModeEnabledChanged(Player player, boolean partyModeEnabled) {
        }

        @Override
        public void onPlayerInterruptibleChanged(Player player, boolean playerInterruptible) {
        }

        @Override
        public void onPlayerVolumeEnabledChanged(Player player, boolean playerVolumeEnabled) {
        }

        @Override
        public void onPlayerInputSelectorChanged(Player player, String inputSelectorId) {
        }
    };

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // A live controller for the id is reused; otherwise one is built only if the zone is
        // currently published, and an unknown id gets null.
        ZoneRouteController controller = controllersById.get(routeId);
        Zone zone = zonesById.get(routeId);
        if (controller == null && zone != null) {
            controller = new ZoneRouteController(getContext(), routeId, zone);
            controllersById.put(routeId, controller);
        }
        return controller;
    }

    public final class ZoneRouteController extends RouteControllerBase implements PlaybackController.Listener {
        public final AllPlayPlayer2 player = new AllPlayPlayer2();

        public ZoneRouteController(Context context, String routeId, Zone zone) {
            super(context, routeId);
            player.setListener(this);
            player.putExtra(zone.getDisplayName(), zone);
        }

        @Override
        public void onPlay(MediaRequest request) {
            player.play(request);
        }

        @Override
        public void onPause() {
            player.pause();
        }

        @Override
        public void onResume() {
            player.stop2();
        }

        @Override
        public boolean onSeek(MediaRequest request, long position) {
            // The target position travels on the request, and the seek is always reported as
            // accepted.
            request.setPosition(position);
            player.seek(request);
            return true;
        }

        @Override
        public void onStop() {
            player.stop();
        }

        @Override
        public void onGetStatus(MediaRequest request) {
            player.setItemEnabled(request, false);
        }

        @Override
        public void onSetVolume(int volume) {
            player.setVolume(volume);
            // Republishing reads the zones again, so the route's volume reflects the change.
            publishZones(AllPlayControllerInternal.getInstance().getAvailableZones2());
        }

        @Override
        public void onUpdateVolume(int delta) {
            // There is no clamping here: volume 10 with delta -3 sets 7, and with delta -12 passes
            // -2 on to onSetVolume.
            onSetVolume(player.getVolume() + delta);
        }

        @Override
        public void onRelease() {
            // Dropping the entry lets a later onCreateRouteController build a fresh controller for
            // the same zone.
            controllersById.remove(routeId);
            player.release(false);
        }

        /**
         * Completion, error and preparation all just refresh the route status.
         */
        @Override
        public void onCompleted() {
            notifyStatusChanged();
        }

        @Override
        public void onError() {
            notifyStatusChanged();
        }

        @Override
        public void onPrepared() {
            notifyStatusChanged();
        }
    }
}

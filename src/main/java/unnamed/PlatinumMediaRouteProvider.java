/*
 * Exposes DLNA media renderers found by a Platinum MediaController as remote-playback routes for
 * the androidx media router, and drives playback on whichever route is selected. Discovery
 * requests go to a private HandlerThread, which starts, refreshes or stops the renderer search.
 * Controller callbacks post renderer additions, removals and state-variable changes to the
 * provider's own handler, which updates the uuid-keyed renderer map and rebuilds the route
 * descriptor. A selected route gets a RendererRouteController that sends open, play, pause, seek,
 * stop and volume commands and turns the renderer's state variables back into transport state,
 * position and status.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

import com.plutonisoft.platinum.MediaController;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public final class PlatinumMediaRouteProvider extends BaseRouteProvider
        implements Handler.Callback {
    /**
     * Bound to mHandlerThread's looper, so handleMessage runs on that thread rather than on the
     * provider's main handler.
     */
    public Handler mHandler = null;
    public HandlerThread mHandlerThread = null;
    public MediaController mMediaController = null;
    /**
     * Keyed by renderer uuid; buildDescriptor uses the same uuid as the route id, so route ids and
     * these keys are interchangeable.
     */
    public HashMap<String, RendererInfo> mRenderers = new HashMap<String, RendererInfo>();
    /**
     * Holds only selected routes; while a uuid is present here, renderer removal and discovery
     * shutdown leave that renderer in place.
     */
    public HashMap<String, RendererRouteController> mRouteControllers =
            new HashMap<String, RendererRouteController>();

    /**
     * Filled lazily on the first getDlnaProfile call; both maps are built together under the
     * single null check on profileByMime.
     */
    public static HashMap<String, String> profileByMime, altProfileByMime;
    /**
     * Shared by every published route: remote-playback category, the
     * play/seek/status/pause/resume/stop actions, http or https URIs and any audio MIME type.
     */
    public final static ArrayList<IntentFilter> routeFilters = new ArrayList<IntentFilter>();
    private final static int PUBLISH_MESSAGE = 1;
    private final static int REFRESH_MESSAGE = 2;

    static {
        IntentFilter filter = new IntentFilter();
        filter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        filter.addAction("android.media.intent.action.PLAY");
        filter.addAction("android.media.intent.action.SEEK");
        filter.addAction("android.media.intent.action.GET_STATUS");
        filter.addAction("android.media.intent.action.PAUSE");
        filter.addAction("android.media.intent.action.RESUME");
        filter.addAction("android.media.intent.action.STOP");
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        addMimeType(filter, "audio/*");
        routeFilters.add(filter);
    }

    /**
     * Registers this class through BaseRouteProvider.
     */
    public static void initialize(Context context) {
        BaseRouteProvider.registerProvider(context, PlatinumMediaRouteProvider.class);
    }

    public PlatinumMediaRouteProvider(Context context) {
        super(context);
        mMediaController = new MediaController();
        // The thread must be started before its looper is handed to the Handler below.
        mHandlerThread = new HandlerThread("PlatinumProvider");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // The returned context is not used.
        getContext();

        switch (message.what) {
            // Sent only when discovery ends and no route is selected: stop searching, then clear
            // renderers on the provider's handler, where the maps are otherwise changed.
            case PUBLISH_MESSAGE:
                mMediaController.stopSearching();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        clearRenderers();
                    }
                });
                return true;

            case REFRESH_MESSAGE:
                // obj is the boxed boolean from MediaRouteDiscoveryRequest.isActiveScan().
                boolean active = (Boolean) message.obj;

                // Once searching has started, only an active scan forces an immediate search; a
                // passive request leaves the running search alone. The first request of either
                // kind starts searching with mControllerCallbacks.
                if (mMediaController.isRunning()) {
                    if (active) {
                        mMediaController.searchNow();
                    }
                } else {
                    mMediaController.startSearching(mControllerCallbacks);
                }
                return true;
        }
        return false;
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Returns the existing controller for a route so repeated selection shares one instance
        // and its playback state.
        RendererRouteController controller = mRouteControllers.get(routeId);

        if (controller == null) {
            RendererInfo rendererInfo = mRenderers.get(routeId);

            // Unknown ids, such as a renderer already removed, produce no controller.
            if (rendererInfo == null) {
                RouteLog.e("PlatinumProvider", "could not get renderer info for routeId: " + routeId);
                return null;
            }
            controller = new RendererRouteController(getContext(), routeId, rendererInfo);
            mRouteControllers.put(routeId, controller);
        }
        return controller;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        // Drops every pending message, so only the latest discovery request is acted on even if
        // several arrive quickly.
        mHandler.removeCallbacksAndMessages(null);

        // A null request with a selected route does nothing, keeping the search and renderers
        // alive for that route.
        if (request == null) {
            if (mRouteControllers.size() == 0) {
                mHandler.sendEmptyMessage(PUBLISH_MESSAGE);
            }
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(REFRESH_MESSAGE, request.isActiveScan()));
        }
    }

    /**
     * Turns the checked MalformedMimeTypeException into an unchecked one so it can be used from
     * the static initializer.
     */
    public static void addMimeType(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    public MediaController.Callbacks mControllerCallbacks =
            new MediaController.Callbacks() {
        @Override
        public boolean mediaRendererAdded(final String uuid, final String name, final String location) {
            RouteLog.d("PlatinumProvider", "mediaRendererAdded uuid="+uuid+" name="+name);

            PlatinumMediaRouteProvider.this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A uuid already known is ignored, so a renderer announced twice keeps its
                    // first name, location and collected state.
                    if (!mRenderers.containsKey(uuid)) {
                        mRenderers.put(uuid, new RendererInfo(name, location));
                        mMediaController.getInfo(uuid);
                        buildDescriptor();
                    }
                }
            });
            return true;
        }

        @Override
        public void mediaRendererRemoved(final String uuid) {
            RouteLog.d("PlatinumProvider", "mediaRendererRemoved uuid=" + uuid);

            PlatinumMediaRouteProvider.this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A selected renderer is never dropped here; its route stays published until
                    // the controller is removed.
                    if (mRouteControllers.containsKey(uuid)) {
                        return;
                    }
                    if (mRenderers.remove(uuid) != null) {
                        buildDescriptor();
                    }
                }
            });
        }

        @Override
        public void mediaRendererStateVariableChanged(final String uuid, final String name,
                final String value) {
            RouteLog.d("PlatinumProvider",
                    "mediaRendererStateVariableChanged uuid=" + uuid + " name=" + name
                    + " value=" + value);
            // Empty names or values never reach the handler, so onRendererStateChanged can rely on
            // a non-empty stored value.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) {
                return;
            }

            PlatinumMediaRouteProvider.this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    RendererInfo renderer = mRenderers.get(uuid);

                    if (renderer == null) {
                        RouteLog.e("PlatinumProvider", "could not find media renderer info for uuid=" + uuid);
                        return;
                    }
                    // Every variable is kept, overwriting the previous value of the same name.
                    renderer.stateVariables.put(name, value);

                    // Records which of the two volume names this renderer reports and republishes
                    // so the route shows the new volume.
                    if ("Volume".equals(name) || "Volume:Master".equals(name)) {
                        renderer.volumeVariable = name;
                        buildDescriptor();
                    }

                    if ("CurrentTransportActions".equals(name)) {
                        // Lowercased and split on commas: "Play,Stop,Seek" gives
                        // ["play","stop","seek"], so supportsSeek becomes true.
                        String[] actions = value.toLowerCase().split(",");
                        renderer.supportsSeek = Arrays.asList(actions).contains("seek");
                    }

                    // Only selected routes get the change forwarded.
                    RendererRouteController controller = mRouteControllers.get(uuid);

                    if (controller != null) {
                        controller.onRendererStateChanged(name);
                    }
                }
            });
        }

    };

    /**
     * Also drops all controllers; the descriptor is republished only when there were renderers to
     * remove.
     */
    public final void clearRenderers() {
        mRouteControllers.clear();
        if (mRenderers.size() > 0) {
            mRenderers.clear();
            buildDescriptor();
        }
    }

    /**
     * Rebuilds the full route list from mRenderers each time, so removed renderers disappear from
     * the published descriptor.
     */
    public final void buildDescriptor() {
        getContext();
        MediaRouteProviderDescriptor.Builder descriptorBuilder = new MediaRouteProviderDescriptor.Builder();

        // Each renderer becomes one route whose id is its uuid and whose volume comes from
        // getVolume on the 0–50 scale set by setVolumeMax(50).
        for (String uuid : mRenderers.keySet()) {
            RendererInfo renderer = mRenderers.get(uuid);

            descriptorBuilder.addRoute(
                    new MediaRouteDescriptor.Builder(uuid, renderer.name)
                            .setDescription("DLNA")
                            .setConnectionState(2)
                            .addControlFilters(routeFilters)
                            .setPlaybackType(3)
                            .setPlaybackStream(1)
                            .setDeviceType(1)
                            .setVolumeHandling(1)
                            .setVolume(renderer.getVolume())
                            .setVolumeMax(50)
                            .build());
        }
        // Publishes through MediaRouteProvider.setDescriptor, replacing the previous descriptor.
        setDescriptor(descriptorBuilder.build());
    }

    /**
     * Per-renderer record: stateVariables holds the latest value for each reported name,
     * volumeVariable names whichever volume variable was last reported, and supportsSeek stays
     * false until CurrentTransportActions lists seek.
     */
    public static class RendererInfo {
        public String name, location;
        public HashMap<String, String> stateVariables = new HashMap<String, String>();
        public String volumeVariable;
        public boolean supportsSeek;

        public RendererInfo(String name, String location) {
            this.name = name;
            this.location = location;
        }

        /**
         * Parses RelTime as a plain integer of milliseconds; a missing or non-integer value yields
         * -1 after logging.
         */
        public long getRelTimeMillis() {
            String relTime = stateVariables.get("RelTime");
            if (relTime != null) {
                try {
                    return Long.parseLong(relTime);
                } catch (Exception e) {
                    RouteLog.e("PlatinumProvider", "error parsing RelTime: " + relTime);
                }
            }
            return -1;
        }

        /**
         * Halves the renderer's volume onto the 0–50 route scale: a reported "73" gives 36.
         * Returns 0 when no volume variable is known or its value is not an integer.
         */
        public int getVolume() {
            if (volumeVariable != null) {
                String volume = stateVariables.get(volumeVariable);
                if (volume != null) {
                    try {
                        return Integer.parseInt(volume) / 2;
                    } catch (Exception e) {
                        RouteLog.e("PlatinumProvider", "error parsing Volume: " + volume);
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Chooses the DLNA fourth field of protocolInfo for a MIME type. Routes 1 and 2 prefer
     * altProfileByMime, route 3 sends "*" for audio/wav, route 4 sends "DLNA.ORG_OP=01" for
     * image/jpg or image/png, and everything else falls back to profileByMime or "*". Example:
     * route 1 with video/mp4 gets the alternative profile without a PN; route 0 gets the
     * MPEG4_P2_SP_AAC profile.
     */
    public static String getDlnaProfile(int route, String mimeType) {
        String profile = "*";

        if (profileByMime == null) {
            profileByMime = new HashMap<String, String>();

            profileByMime.put("image/gif", "DLNA.ORG_PN=GIF_LRG");
            profileByMime.put("image/jpeg", "DLNA.ORG_PN=JPEG_LRG");
            profileByMime.put("image/jp2", "DLNA.ORG_PN=JPEG_LRG");
            profileByMime.put("image/png", "DLNA.ORG_PN=PNG_LRG");
            profileByMime.put("image/bmp", "DLNA.ORG_PN=BMP_LRG");
            profileByMime.put("image/tiff", "DLNA.ORG_PN=TIFF_LRG");

            profileByMime.put("audio/L16", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/L16;rate=44100;channels=2", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/L16;rate=44100;channels=1", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/L16;rate=32000;channels=1", "DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("audio/x-wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/avi", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/mp4", "DLNA.ORG_PN=MPEG4_P2_SP_AAC;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/mpeg", "DLNA.ORG_PN=MPEG_PS_PAL;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/quicktime", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-ms-wmv", "DLNA.ORG_PN=WMVHIGH_BASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-msvideo", "DLNA.ORG_PN=AVI;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-ms-asf", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            profileByMime.put("video/x-matroska", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");
            profileByMime.put("video/x-flv", "DLNA.ORG_OP=01;DLNA.ORG_CI=0");

            altProfileByMime = new HashMap<String, String>();

            altProfileByMime.put("video/quicktime", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            altProfileByMime.put("video/mp4", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            altProfileByMime.put("audio/wav", "DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            altProfileByMime.put("audio/mp4", "DLNA.ORG_PN=AAC_ISO;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000");
            altProfileByMime.put("audio/mpeg", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01");
            altProfileByMime.put("audio/x-ms-wma", "DLNA.ORG_PN=WMABASE;DLNA.ORG_OP=01;DLNA.ORG_CI=0");
        }

        // A route-specific lookup that finds nothing falls through to the general map below.
        if ((route == 1)
            || (route == 2)) {
            String altProfile = altProfileByMime.get(mimeType);

            if (altProfile != null) {
                return altProfile;
            }
        } else if (route == 3) {
            if ("audio/wav".equals(mimeType)) {
                return profile;
            }
        } else if (route == 4) {
            if ("image/jpg".equals(mimeType)
                || "image/png".equals(mimeType)) {
                return "DLNA.ORG_OP=01";
            }
        }

        profile = profileByMime.get(mimeType);
        if (profile != null) {
            return profile;
        }
        // Unknown MIME types, including image/jpg outside route 4, end up as the wildcard.
        return "*";
    }

    /**
     * Tracks one selected renderer. mCurrentUri holds a URI sent with open2 until the renderer
     * confirms it through CurrentTrackURI, at which point it moves to mCurrentTrackUri; playback
     * commands are ignored while both are null.
     */
    public final class RendererRouteController extends RouteControllerBase {
        public RendererInfo mRenderer = null;
        /**
         * PlaybackState constants derived from the renderer's TransportState strings in
         * setTransportState.
         */
        public int mTransportState = PlaybackState.STATE_STOPPED;
        public long mStateChangeTime = System.currentTimeMillis();
        /**
         * State before the latest real change; onGetStatus uses it to tell a stop after playing
         * from an idle stop.
         */
        public int mPrevTransportState = mTransportState;
        /**
         * Set by onStop; onGetStatus reports a different status for 1000 ms after it.
         */
        public long mStopTimestamp;

        public String mCurrentTrackUri;
        public String mCurrentUri;
        public long mTimeOffset; // System.currentTimeMillis() - position
        /**
         * When not -1, the wall-clock time a paused position was captured, so getPositionMillis
         * returns a frozen position.
         */
        public long mPositionTimestamp;
        public int mVolume;
        /**
         * Lets onUpdateVolume prefer mVolume for 1000 ms after a local change.
         */
        public long mLastVolumeChangeTime;
        /**
         * PLAYING held back until the renderer confirms the new track URI.
         */
        public String mPendingTransportState;

        /**
         * A single position request; it does not reschedule itself, so each caller that wants a
         * fresh position posts it again.
         */
        public Runnable mPositionPoller = new Runnable() {
            @Override
            public void run() {
                mMediaController.getPositionInfo(routeId);
            }
        };

        /**
         * Sends play only if the renderer is not already PLAYING, so a repeated run after
         * AVTransportURI does not restart playback.
         */
        public Runnable mPlayStarter = new Runnable() {
            @Override
            public void run() {
                String state = mRenderer.stateVariables.get("TransportState");

                if (!"PLAYING".equals(state)) {
                    mMediaController.play(routeId);
                }
            }
        };

        public final boolean hasActiveTrack() {
            return mCurrentTrackUri != null || mCurrentUri != null;
        }

        public RendererRouteController(Context context, String routeId, RendererInfo renderer) {
            super(context, routeId);
            mRenderer = renderer;
        }

        /**
         * Maps mTransportState to a request status. In STOPPED, a stop within the last 1000 ms
         * wins; otherwise a status is set only if the previous state was PLAYING.
         */
        @Override
        public void onGetStatus(MediaRequest request) {
            switch (mTransportState) {
                case PlaybackState.STATE_BUFFERING:
                    request.setStatus(3);
                    break;

                case PlaybackState.STATE_PLAYING:
                    request.setStatus(1);
                    break;

                case PlaybackState.STATE_PAUSED:
                    request.setStatus(2);
                    break;

                case PlaybackState.STATE_STOPPED:
                    if (System.currentTimeMillis() - mStopTimestamp < 1000) {
                        request.setStatus(5);
                    } else if (mPrevTransportState == PlaybackState.STATE_PLAYING) {
                        request.setStatus(4);
                    }
                    break;

                case PlaybackState.STATE_ERROR:
                    request.setStatus(7);
                    break;
            }
            request.setPosition(getPositionMillis());
        }

        @Override
        public void onPause() {
            if (!hasActiveTrack()) {
                return;
            }
            mMediaController.pause(routeId);
        }

        /**
         * Starts a new track: position and offsets are reset so getPositionMillis returns 0 until
         * the renderer reports a time.
         */
        @Override
        public void onPlay(MediaRequest request) {
            request.setPosition(0);
            request.setStatus(3);

            mCurrentTrackUri = null; // set by renderer in response to open2
            mCurrentUri = request.getUri().toString();
            mTimeOffset = -1;
            mPositionTimestamp = -1;
            // The DIDL-Lite item is passed with the URI so the renderer receives title, artist and
            // protocolInfo alongside the media.
            mMediaController.open2(routeId, mCurrentUri, buildDidlMetadata(request));

            // Cancels work scheduled for the previous track so an old poll or play cannot run
            // against the new one.
            PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPositionPoller);
            PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPlayStarter);

            // Wait a bit before sending play.
            PlatinumMediaRouteProvider.this.getHandler().postDelayed(mPlayStarter, 1000);
        }

        @Override
        public void onResume() {
            if (!hasActiveTrack()) {
                return;
            }
            mMediaController.play(routeId);
        }

        @Override
        public boolean onSeek(MediaRequest request, long position) {
            if (!hasActiveTrack()) {
                return false;
            }
            if (!mRenderer.supportsSeek) {
                RouteLog.d("PlatinumProvider", "media renderer does not support seeking");
                return false;
            }
            request.setPosition(position);
            // Milliseconds to whole seconds, truncating: 83500 ms becomes 83, sent as "0:01:23".
            long relTime = position / 1000;

            long now = System.currentTimeMillis();
            // Makes getPositionMillis report the requested position at once; when paused,
            // mPositionTimestamp = now freezes it there.
            mTimeOffset = now - position;
            mPositionTimestamp = (mTransportState == PlaybackState.STATE_PAUSED ? now : -1);

            mMediaController.seek(
                    routeId, formatTime(relTime));

            // Update the relTime soon after seek completes.
            PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPositionPoller);
            // Asks for the renderer's real position 3000 ms later, replacing any earlier scheduled
            // poll.
            PlatinumMediaRouteProvider.this.getHandler().postDelayed(mPositionPoller, 3000);
            return true;
        }

        @Override
        public void onStop() {
            if (!hasActiveTrack()) {
                return;
            }

            PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPositionPoller);
            PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPlayStarter);

            // Recorded before the stop command so onGetStatus sees the stop immediately.
            mStopTimestamp = System.currentTimeMillis();
            mMediaController.stop(routeId);
        }

        /**
         * Formats as H:MM:SS with unpadded hours: 3725 seconds gives 1 hour, then 125 seconds
         * gives 2 minutes and 5 seconds, "1:02:05".
         */
        public final String formatTime(long timeInSeconds) {
            long seconds = timeInSeconds;
            long minutes = 0;
            long hours = 0;

            if (seconds >= 3600) {
                hours = seconds / 3600;
                seconds -= hours * 3600;
            }
            if (seconds >= 60) {
                minutes = seconds / 60;
                seconds -= minutes * 60;
            }
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }

        /**
         * Clamps to 0–50 and doubles for the renderer's Master channel: 30 sends 60, and 70 is
         * clamped to 50, sending 100.
         */
        @Override
        public void onSetVolume(int volume) {
            RouteLog.d("PlatinumProvider", routeId + ": set volume to " + volume);

            if (volume < 0) {
                volume = 0;
            } else if (volume > 50) {
                volume = 50;
            }
            mVolume = volume;
            mLastVolumeChangeTime = System.currentTimeMillis();
            int volUPnP = volume * 2;
            mMediaController.setVolume(routeId, "Master", volUPnP);
        }

        @Override
        public void onUnselect(int cause) {
            // Removing the controller lets the renderer be removed later and gives a fresh
            // controller on the next selection.
            mRouteControllers.remove(routeId);

            // Every unselect cause except 1 also stops playback.
            if (cause != 1) {
                onStop();
            }
        }

        @Override
        public void onUpdateVolume(int delta) {
            RouteLog.d("PlatinumProvider", routeId + ": update volume by " + delta);

            // Within 1000 ms of a local change the renderer may not have reported the new volume
            // yet, so mVolume is the base: after setting 30, +1 gives 31 even if the renderer
            // still reports its old value.
            int volume = System.currentTimeMillis() - mLastVolumeChangeTime
                           < 1000 ? mVolume : mRenderer.getVolume();
            onSetVolume(volume + delta);
        }

        /**
         * Three cases: a paused capture gives the frozen mPositionTimestamp - mTimeOffset, no
         * known position gives 0, and otherwise position advances with the wall clock from
         * mTimeOffset.
         */
        public final long getPositionMillis() {
            if (mPositionTimestamp != -1) {
                return mPositionTimestamp - mTimeOffset;
            } else if (mTimeOffset == -1) {
                return 0;
            }
            return System.currentTimeMillis() - mTimeOffset;
        }

        /**
         * Builds a DIDL-Lite item from the request's Bundle extras; missing string keys leave
         * their elements out, a missing track number omits originalTrackNumber, and missing
         * duration or size are written as 0.
         */
        public final String buildDidlMetadata(MediaRequest request) {
            try {
                String mimeType = request.getMimeType();
                Bundle metadata = request.getExtras();
                String title = metadata.getString("android.media.metadata.TITLE");
                String artist = metadata.getString("android.media.metadata.ARTIST");
                String composer = metadata.getString("android.media.metadata.COMPOSER");
                String album = metadata.getString("android.media.metadata.ALBUM_TITLE");
                String albumArtist = metadata.getString("android.media.metadata.ALBUM_ARTIST");
                int trackNumber = metadata.getInt("android.media.metadata.TRACK_NUMBER");
                String iconUri = metadata.getString("android.media.metadata.ARTWORK_URI");
                long duration = metadata.getLong("android.media.metadata.DURATION");
                long size = metadata.getLong("Size");

                XmlSerializer serializer = Xml.newSerializer();
                StringWriter writer = new StringWriter();
                serializer.setOutput(writer);

                serializer.startDocument(null, null);

                serializer.startTag(null, "item");
                serializer.attribute(null, "id", request.getUri().toString());
                serializer.attribute(null, "parentID", "");
                serializer.attribute(null, "restricted", "1");

                if (title != null) {
                    serializer.startTag(null, "dc:title");
                    serializer.text(title);
                    serializer.endTag(null, "dc:title");
                }

                if (artist != null) {
                    serializer.startTag(null, "dc:creator");
                    serializer.text(artist);
                    serializer.endTag(null, "dc:creator");

                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "Performer");
                    serializer.text(artist);
                    serializer.endTag(null, "upnp:artist");
                }

                if (composer != null) {
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "Composer");
                    serializer.text(composer);
                    serializer.endTag(null, "upnp:artist");
                }

                if (album != null) {
                    serializer.startTag(null, "upnp:album");
                    serializer.text(album);
                    serializer.endTag(null, "upnp:album");
                }

                if (albumArtist != null) {
                    serializer.startTag(null, "upnp:artist");
                    serializer.attribute(null, "role", "AlbumArtist");
                    serializer.text(albumArtist);
                    serializer.endTag(null, "upnp:artist");
                }

                if (trackNumber > 0) {
                    serializer.startTag(null, "upnp:originalTrackNumber");
                    serializer.text(String.valueOf(trackNumber));
                    serializer.endTag(null, "upnp:originalTrackNumber");
                }

                if (iconUri != null) {
                    serializer.startTag(null, "upnp:albumArtURI");
                    serializer.attribute(null, "dlna:profileID", "JPEG_TN");
                    serializer.text(iconUri);
                    serializer.endTag(null, "upnp:albumArtURI");
                }

                serializer.startTag(null, "res");
                serializer.attribute(null, "duration",
                        String.format(Locale.US, "%s.%03d", formatTime(duration / 1000), (duration % 1000)));
                serializer.attribute(null, "size", String.valueOf(size));
                serializer.attribute(null, "protocolInfo",
                        String.format("http-get:*:%s:%s", mimeType,
                                getDlnaProfile(0, mimeType)));
                serializer.text(request.getUri().toString());
                serializer.endTag(null, "res");

                serializer.startTag(null, "upnp:class");
                serializer.text("object.item.audioItem.musicTrack");
                serializer.endTag(null, "upnp:class");

                serializer.endTag(null, "item");
                serializer.endDocument();

                String didl = writer.toString();

                // The serializer's XML declaration is 22 characters long; removing it leaves a
                // bare item element.
                if (didl.startsWith("<?xml version='1.0' ?>")) {
                    didl = didl.substring(22);
                }
                return didl;
            } catch (IOException e) {
            }
            return "";
        }

        /**
         * Called only after the named variable was stored with a non-empty value, so value is not
         * null here.
         */
        public void onRendererStateChanged(String name) {
            String value = mRenderer.stateVariables.get(name);

            if ("AVTransportURI".equals(name)) {
                // The renderer has accepted the new URI; the play starter is pushed back another
                // 1000 ms from this point.
                if (value.equals(mCurrentUri)) {
                    // Repeat playStarter after another second.
                    PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPlayStarter);
                    PlatinumMediaRouteProvider.this.getHandler().postDelayed(mPlayStarter, 1000);
                }
                return;
            }
            if ("CurrentTrackURI".equals(name)) {
                // Confirms the track opened by onPlay: it becomes the active track and any
                // held-back PLAYING is applied now.
                if (value.equals(mCurrentUri)) {
                    mCurrentUri = null;
                    mCurrentTrackUri = value;

                    // Apply the transport state that was postponed earlier.
                    if (mPendingTransportState != null) {
                        setTransportState(mPendingTransportState);
                        mPendingTransportState = null;
                    }
                } else if (mCurrentTrackUri != null && !mCurrentTrackUri.equals(value)) {
                    mCurrentTrackUri = null;
                    PlaybackRegistry.getInstance(PlatinumMediaRouteProvider.this.getContext()).setPosition(0);
                }
                return;
            }
            // Variables below describe a track, so they are ignored before any play or after the
            // track changed.
            if (!hasActiveTrack()) {
                RouteLog.d("PlatinumProvider", "ignoring state variable change: " + name);
                return;
            }
            if ("TransportStatus".equals(name)) {
                if ("ERROR_OCCURRED".equals(value)) {
                    setTransportState(value);
                }
            } else if ("TransportState".equals(name)) {
                // PLAYING before the track is confirmed would report playback of the previous
                // item, so it is stored in mPendingTransportState instead.
                if (mCurrentTrackUri == null && "PLAYING".equals(value)) {
                    // Postpone PLAYING while CurrentTrackURI was not updated.
                    RouteLog.d("PlatinumProvider", "postponing StateChanged(PLAYING) until track ready");
                    mPendingTransportState = value;
                } else {
                    setTransportState(value);
                }
            } else if ("RelTime".equals(name)) {
                // Playing: now 10000 with RelTime 4000 gives mTimeOffset 6000, so the reported
                // position starts at 4000 and grows with the clock.
                if (mTransportState == PlaybackState.STATE_PLAYING && mRenderer.getRelTimeMillis() != -1) {
                    // Playback is not paused - just record the position.
                    mPositionTimestamp = -1;
                    mTimeOffset = System.currentTimeMillis() - mRenderer.getRelTimeMillis();
                } else if (mTransportState == PlaybackState.STATE_PAUSED && mRenderer.getRelTimeMillis() != -1) {
                    // Playback is paused - record the time at which the paused
                    // position was obtained.
                    mPositionTimestamp = mTimeOffset = System.currentTimeMillis();
                    mTimeOffset -= mRenderer.getRelTimeMillis();
                }
                // Removed after use, so getRelTimeMillis returns -1 until the next report and an
                // old value is never applied twice.
                mRenderer.stateVariables.remove("RelTime");
            }
        }

        /**
         * Converts a TransportState or error string into mTransportState and notifies listeners;
         * an unknown string is logged and changes nothing.
         */
        public void setTransportState(String value) {
            int transportState = mTransportState;

            switch (value) {
                case "STOPPED":
                    mTransportState = PlaybackState.STATE_STOPPED;
                    // No position is known after a stop, so getPositionMillis falls back to 0.
                    mPositionTimestamp = mTimeOffset = -1;
                    break;
                case "PAUSED_PLAYBACK":
                    mTransportState = PlaybackState.STATE_PAUSED;
                    // Requests the position right away so the paused position can be frozen by the
                    // RelTime branch.
                    mMediaController.getPositionInfo(routeId);
                    break;
                case "PLAYING":
                    mTransportState = PlaybackState.STATE_PLAYING;
                    // One position poll a second after playback starts, to anchor the clock-based
                    // position.
                    PlatinumMediaRouteProvider.this.getHandler().postDelayed(mPositionPoller, 1000);
                    break;
                case "TRANSITIONING":
                    mTransportState = PlaybackState.STATE_BUFFERING;
                    // Cancels a pending poll while the renderer is transitioning.
                    PlatinumMediaRouteProvider.this.getHandler().removeCallbacks(mPositionPoller);
                    break;
                case "ERROR_OCCURRED":
                    mTransportState = PlaybackState.STATE_ERROR;
                    mPositionTimestamp = mTimeOffset = -1;
                    break;
                default:
                    RouteLog.d("PlatinumProvider", "onTransportStateChanged unhandled: " + value);
                    return;
            }

            // Only a real change updates mStateChangeTime and mPrevTransportState; repeated
            // reports of the same state still notify.
            if (mTransportState != transportState) {
                mStateChangeTime = System.currentTimeMillis();
                mPrevTransportState = transportState;
            }
            RouteLog.d("PlatinumProvider", "onTransportStateChanged: " + value);
            notifyStatusChanged();
        }
    };

}

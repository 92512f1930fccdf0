/*
 * Publishes Fire TV receivers found by a DiscoveryController as remote-playback media routes, and
 * drives playback on them. Discovery callbacks are reposted to the provider handler. There they
 * add players to or remove them from playersById and rebuild the provider descriptor from that
 * map. When a route is selected, onCreateRouteController creates or reuses a FireTvRouteController
 * kept in controllersById. The controller sends play, pause, resume, seek and stop to the
 * RemoteMediaPlayer, and turns player status changes into numeric playback states that onGetStatus
 * reports. Every asynchronous player result goes through PlayerCallback, which posts it back to
 * the handler before its hooks run.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.amazon.whisperplay.fling.media.controller.DiscoveryController;
import com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer;
import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.json.JSONObject;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;

public class FireTvRouteProvider extends BaseRouteProvider {
    /**
     * A single filter is shared by every route: remote playback of http or https audio, with play,
     * seek, status, pause, resume and stop actions.
     */
    public static final ArrayList<IntentFilter> CONTROL_FILTERS;
    /**
     * True while discoveryController is running, so start and stop are each issued only once per
     * change of request.
     */
    public boolean discovering;

    public DiscoveryController discoveryController;
    public DiscoveryController.IDiscoveryListener discoveryListener;

    /**
     * Players seen by discovery, keyed by unique identifier; the route list is rebuilt from these
     * entries.
     */
    public HashMap<String, RemoteMediaPlayer> playersById;
    /**
     * Controllers for routes in use, keyed by route id. A player with an entry here is kept when
     * discovery reports it lost.
     */
    public HashMap<String, FireTvRouteController> controllersById;

    /**
     * Caches the last status applied from the player, maps it to numeric playback states and
     * answers status requests from these fields.
     */
    public final class FireTvRouteController extends RouteControllerBase {

        public RemoteMediaPlayer player;
        /**
         * Tracks whether statusListener is registered, so it is added once and removed once.
         */
        public boolean statusListenerAdded;
        public int playbackState = 0;
        public long position = 0;
        public long duration = 0;
        /**
         * Wall-clock time of the last onStop. A Finished status within 5000 ms of it becomes state
         * 5 rather than 4.
         */
        public long stoppedAt = 0;
        /**
         * Time the last status change was applied. A Finished that follows Paused by more than
         * 60000 ms becomes state 6.
         */
        public long lastStatusTime = System.currentTimeMillis();
        public MediaPlayerStatus.MediaState mediaState = MediaPlayerStatus.MediaState.NoSource;
        /**
         * Acts only if the listener is registered, and clears the flag before removing it, so
         * running the task twice removes the listener once.
         */
        public Runnable removeListenerTask = new Runnable() {
            @Override
            public void run() {
                if (!FireTvRouteController.this.statusListenerAdded) {
                    return;
                }
                FireTvRouteController.this.statusListenerAdded = false;
                FireTvRouteController.this.player.removeStatusListener(FireTvRouteController.this.statusListener).getAsync(new PlayerCallback<>("removeStatusListener"));
            }
        };
        public CustomMediaPlayer.StatusListener statusListener = new CustomMediaPlayer.StatusListener() {
            @Override
            public void onStatusChange(final MediaPlayerStatus mediaPlayerStatus, final long position) {
                // Status arrives from the player and is applied in a runnable posted to the
                // provider handler, the same handler PlayerCallback results are posted to.
                FireTvRouteProvider.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayerStatus.MediaState state = mediaPlayerStatus.getState();
                        // A repeated report of the same state is dropped, and its position is not
                        // stored either.
                        if (FireTvRouteController.this.mediaState == state) {
                            return;
                        }
                        // A move from PreparingMedia straight to Paused is ignored entirely,
                        // leaving mediaState at PreparingMedia and playbackState at 3.
                        if (FireTvRouteController.this.mediaState != MediaPlayerStatus.MediaState.PreparingMedia || state != MediaPlayerStatus.MediaState.Paused) {
                            RouteLog.debug("FireProvider", "onStatusChange state=" + state + ", position=" + position + ", condition=" + mediaPlayerStatus.getCondition());
                            FireTvRouteController.this.position = position;
                            switch (state) {
                                case Seeking:
                                case PreparingMedia:
                                    FireTvRouteController.this.playbackState = 3;
                                    break;
                                case Playing:
                                    // Duration is fetched once per item: onPlay resets it to 0,
                                    // and the first Playing status requests it asynchronously.
                                    if (FireTvRouteController.this.duration == 0) {
                                        FireTvRouteController.this.player.getDuration().getAsync(new PlayerCallback<Long>("getDuration") {
                                            @Override
                                            public void onSuccess(Long result) {
                                                FireTvRouteController.this.duration = result.longValue();
                                            }
                                        });
                                    }
                                    // falls through: playing is reported like ready-to-play
                                case ReadyToPlay:
                                    FireTvRouteController.this.playbackState = 1;
                                    break;
                                case Paused:
                                    // A pause within 1000 of the duration keeps the previous
                                    // state. For example, duration 60000 and position 59500 differ
                                    // by 500, so playbackState is left unchanged.
                                    if (Math.abs(FireTvRouteController.this.duration - FireTvRouteController.this.position) > 1000) {
                                        FireTvRouteController.this.playbackState = 2;
                                    }
                                    break;
                                case Finished:
                                    FireTvRouteController.this.position = 0L;
                                    // Finished is split three ways: after a Paused that lasted
                                    // over 60000 ms it is 6, within 5000 ms of onStop it is 5, and
                                    // otherwise it is 4.
                                    if (FireTvRouteController.this.mediaState == MediaPlayerStatus.MediaState.Paused && System.currentTimeMillis() - FireTvRouteController.this.lastStatusTime > 60000) {
                                        FireTvRouteController.this.playbackState = 6;
                                    } else if (System.currentTimeMillis() - FireTvRouteController.this.stoppedAt < 5000) {
                                        FireTvRouteController.this.playbackState = 5;
                                    } else {
                                        FireTvRouteController.this.playbackState = 4;
                                    }
                                    // After any Finished, the status listener is removed 5000 ms
                                    // later unless onPlay cancels the removal first.
                                    FireTvRouteController.this.scheduleRemoval();
                                    break;
                                case Error:
                                    FireTvRouteController.this.playbackState = 7;
                                    break;
                                default:
                                    break;
                            }
                            FireTvRouteController.this.lastStatusTime = System.currentTimeMillis();
                            FireTvRouteController.this.mediaState = state;
                            FireTvRouteController.this.notifyStatusChanged();
                        }
                    }
                });
            }
        };

        public FireTvRouteController(Context context, RemoteMediaPlayer player) {
            super(context, player.getUniqueIdentifier());
            this.player = player;
        }

        /**
         * Removing before reposting keeps only one pending removal and restarts its 5000 ms delay.
         */
        public final void scheduleRemoval() {
            FireTvRouteProvider.this.getHandler().removeCallbacks(this.removeListenerTask);
            FireTvRouteProvider.this.getHandler().postDelayed(this.removeListenerTask, 5000L);
        }

        @Override
        public void onGetStatus(MediaRequest request) {
            // Answers from cached fields, so the reply reflects the last status applied rather
            // than a fresh query to the player.
            request.setPosition(this.position);
            request.setStatus(this.playbackState);
        }

        @Override
        public void onPlay(MediaRequest request) {
            // Resetting duration to 0 lets the next Playing status fetch it for the new item. The
            // request is answered with state 3 at position 0 before the player confirms anything.
            this.duration = 0L;
            this.position = 0L;
            request.setPosition(this.position);
            request.setStatus(3);
            String mimeType = request.getMimeType();
            Bundle metadata = request.getExtras();
            String title = metadata.getString("android.media.metadata.TITLE");
            String subtitle1 = metadata.getString("android.media.metadata.ARTIST");
            String subtitle2 = metadata.getString("android.media.metadata.ALBUM_TITLE");
            String imageUrl = metadata.getString("android.media.metadata.ARTWORK_URI");
            // The subtitle is the artist, or else the album. When both are present it becomes
            // "artist - album"; for example, artist A and album B give "A - B".
            String subtitle = subtitle1 != null ? subtitle1 : subtitle2;
            if (subtitle1 != null && subtitle2 != null) {
                subtitle = String.format("%s - %s", subtitle1, subtitle2);
            }
            // If building the JSON fails, the metadata string stays empty and the media source is
            // still set.
            String json = "";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("noreplay", true);
                if (mimeType != null) {
                    jsonObject.put("type", mimeType);
                }
                if (title != null) {
                    jsonObject.put("title", title);
                }
                if (subtitle != null) {
                    jsonObject.put("description", subtitle);
                }
                if (imageUrl != null) {
                    jsonObject.put("poster", imageUrl);
                }
                json = jsonObject.toString();
            } catch (Exception e) {
                RouteLog.error("FireProvider", "json error", e);
            }
            // Cancels any listener removal scheduled by an earlier stop or finish, because the
            // listener is needed for this item.
            FireTvRouteProvider.this.getHandler().removeCallbacks(this.removeListenerTask);
            if (!this.statusListenerAdded) {
                // The flag is set before the asynchronous add completes, so a second play does not
                // add the listener again. onError clears it, so a later play tries again.
                this.statusListenerAdded = true;
                this.player.addStatusListener(this.statusListener).getAsync(new PlayerCallback<Void>("addStatusListener") {
                    @Override
                    public void onError(Exception e2) {
                        FireTvRouteController.this.statusListenerAdded = false;
                    }
                });
            }
            this.player.setMediaSource(request.getUri().toString(), json, true, false).getAsync(new PlayerCallback<Void>("setMediaSource") {
                @Override
                public void onError(Exception e2) {
                }

                @Override
                public void onSuccess(Void t) {
                }
            });
        }

        @Override
        public void onUnselect(int reason) {
            // Dropping the controller lets playerLost remove this player later. The listener is
            // removed at once. Reason 1 skips onStop, so the player is not told to stop; any other
            // reason stops it.
            FireTvRouteProvider.this.controllersById.remove(this.routeId);
            this.removeListenerTask.run();
            if (reason != 1) {
                onStop();
            }
        }

        @Override
        public void onPause() {
            this.player.pause().getAsync(new PlayerCallback<Void>("pause") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onSuccess(Void t) {
                }
            });
        }

        @Override
        public void onResume() {
            this.player.play().getAsync(new PlayerCallback<Void>("play") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onSuccess(Void t) {
                }
            });
        }

        @Override
        public boolean onSeek(MediaRequest request, long position) {
            // The requested position is reported at once. The seek is sent asynchronously, and its
            // errors are only logged by PlayerCallback.
            request.setPosition(position);
            this.player.seek(CustomMediaPlayer.PlayerSeekMode.Absolute, position).getAsync(new PlayerCallback<Void>("seek") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onSuccess(Void t) {
                }
            });
            return true;
        }

        @Override
        public void onStop() {
            // stoppedAt is set before the stop call, so a Finished status caused by the stop falls
            // inside the 5000 ms window.
            this.stoppedAt = System.currentTimeMillis();
            this.player.stop().getAsync(new PlayerCallback<Void>("stop") {
                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onSuccess(Void t) {
                }
            });
            // The listener stays registered for 5000 ms so the final status can still arrive,
            // unless onPlay cancels the removal.
            scheduleRemoval();
        }
    }

    /**
     * Adapts a player future to two hooks that run on the provider handler. Subclasses override
     * onSuccess or onError, and the label names the call in log lines.
     */
    public class PlayerCallback<T> implements RemoteMediaPlayer.FutureListener<T> {
        public String label;

        public PlayerCallback(String label) {
            this.label = label;
        }

        @Override
        public void futureIsNow(Future<T> future) {
            try {
                // Any exception thrown by get, including the failure of the remote call, is routed
                // to onError on the handler instead of onSuccess.
                final T result = future.get();
                FireTvRouteProvider.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        RouteLog.debug("FireProvider", PlayerCallback.this.label + " SUCCESS");
                        PlayerCallback.this.onSuccess(result);
                    }
                });
            } catch (final Exception e) {
                FireTvRouteProvider.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        RouteLog.error("FireProvider", PlayerCallback.this.label + " ERROR", e);
                        PlayerCallback.this.onError(e);
                    }
                });
            }
        }

        public void onError(Exception e) {
        }

        public void onSuccess(T result) {
        }
    }

    static {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addCategory("android.media.intent.category.REMOTE_PLAYBACK");
        intentFilter.addAction("android.media.intent.action.PLAY");
        intentFilter.addAction("android.media.intent.action.SEEK");
        intentFilter.addAction("android.media.intent.action.GET_STATUS");
        intentFilter.addAction("android.media.intent.action.PAUSE");
        intentFilter.addAction("android.media.intent.action.RESUME");
        intentFilter.addAction("android.media.intent.action.STOP");
        intentFilter.addDataScheme("http");
        intentFilter.addDataScheme("https");
        addMimeType(intentFilter, "audio/*");
        CONTROL_FILTERS = new ArrayList<>();
        CONTROL_FILTERS.add(intentFilter);
    }

    public FireTvRouteProvider(Context context) {
        super(context);
        this.playersById = new HashMap<>();
        this.controllersById = new HashMap<>();
        this.discoveryListener = new DiscoveryController.IDiscoveryListener() {
            @Override
            public void discoveryFailure() {
                RouteLog.debug("FireProvider", "discoveryFailure");
            }

            @Override
            public void playerDiscovered(final RemoteMediaPlayer player) {
                // The map is changed only inside the posted runnable, and a player whose id is
                // already known is ignored.
                final String id = player.getUniqueIdentifier();
                RouteLog.debug("FireProvider", "playerDiscovered: id=" + id + ", name=" + player.getName());
                FireTvRouteProvider.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (FireTvRouteProvider.this.playersById.containsKey(id)) {
                            return;
                        }
                        FireTvRouteProvider.this.playersById.put(id, player);
                        FireTvRouteProvider.this.buildDescriptor();
                    }
                });
            }

            @Override
            public void playerLost(RemoteMediaPlayer player) {
                final String id = player.getUniqueIdentifier();
                RouteLog.debug("FireProvider", "playerLost: id=" + id + ", name=" + player.getName());
                FireTvRouteProvider.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A player with a live controller keeps its route even when lost, and an
                        // id not in playersById causes no rebuild.
                        if (FireTvRouteProvider.this.controllersById.containsKey(id)) {
                            return;
                        }
                        if (FireTvRouteProvider.this.playersById.remove(id) == null) {
                            return;
                        }
                        FireTvRouteProvider.this.buildDescriptor();
                    }
                });
            }
        };
        this.discoveryController = new DiscoveryController(context);
    }

    /**
     * Turns the checked MalformedMimeTypeException into a RuntimeException, so it can be called
     * from the static initializer.
     */
    public static void addMimeType(IntentFilter filter, String mimeType) {
        try {
            filter.addDataType(mimeType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the whole route list from playersById each time, so removing a map entry removes
     * its route. Every route gets the same description, control filters and fixed numeric route
     * attributes.
     */
    public final void buildDescriptor() {
        MediaRouteProviderDescriptor.Builder diff = new MediaRouteProviderDescriptor.Builder();
        for (String key : this.playersById.keySet()) {
            RemoteMediaPlayer remoteMediaPlayer = this.playersById.get(key);
            diff.addRoute(new MediaRouteDescriptor.Builder(key, remoteMediaPlayer.getName()).setDescription("Fire TV").setDeviceType(1).setConnectionState(2).addControlFilters(CONTROL_FILTERS).setPlaybackStream(3).setPlaybackType(1).setVolumeHandling(0).build());
        }
        setDescriptor(diff.build());
    }

    /**
     * Registration is skipped when ProviderSettings reports the provider disabled.
     */
    public static void registerProvider(Context context) {
        if (ProviderSettings.isDisabled(context)) {
            return;
        }
        BaseRouteProvider.registerProvider(context, FireTvRouteProvider.class);
    }

    @Override
    public MediaRouteProvider.RouteController onCreateRouteController(String routeId) {
        // Reuses an existing controller for the route, keeping its state and listener flag. An id
        // not in playersById is logged and yields null.
        FireTvRouteController fireTvRouteController = this.controllersById.get(routeId);
        if (fireTvRouteController == null) {
            RemoteMediaPlayer remoteMediaPlayer = this.playersById.get(routeId);
            if (remoteMediaPlayer == null) {
                RouteLog.warn("FireProvider", "could not get rmp for routeId: " + routeId);
                return null;
            }
            FireTvRouteController fireTvRouteController2 = new FireTvRouteController(getContext(), remoteMediaPlayer);
            this.controllersById.put(routeId, fireTvRouteController2);
            return fireTvRouteController2;
        }
        return fireTvRouteController;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest intent) {
        // A null request stops discovery if it is running. Any non-null request starts discovery
        // if it is not running, whatever the request contains.
        if (intent == null) {
            if (this.discovering) {
                this.discoveryController.stop();
                this.discovering = false;
                return;
            }
            return;
        }
        if (this.discovering) {
            return;
        }
        this.discoveryController.start(this.discoveryListener);
        this.discovering = true;
    }
}

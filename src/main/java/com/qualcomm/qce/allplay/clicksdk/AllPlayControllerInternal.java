package com.qualcomm.qce.allplay.clicksdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.qualcomm.qce.allplay.controllersdk.ConnectionState;
import com.qualcomm.qce.allplay.controllersdk.Device;
import com.qualcomm.qce.allplay.controllersdk.Error;
import com.qualcomm.qce.allplay.controllersdk.IControllerEventListener;
import com.qualcomm.qce.allplay.controllersdk.LoopMode;
import com.qualcomm.qce.allplay.controllersdk.OnboardingState;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.PlayerState;
import com.qualcomm.qce.allplay.controllersdk.Playlist;
import com.qualcomm.qce.allplay.controllersdk.ShuffleMode;
import com.qualcomm.qce.allplay.controllersdk.UpdateStatus;
import com.qualcomm.qce.allplay.controllersdk.UserPassword;
import com.qualcomm.qce.allplay.controllersdk.Zone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import unnamed.ZoneOfflineReason;
import unnamed.ControllerCallback;
import unnamed.PlaylistIdentity;
import unnamed.AllPlayPlayer;
import unnamed.PlaybackQueue;
import unnamed.PlaybackSnapshot;
import unnamed.ControllerUtils;

/**
 * Singleton controller that relays player-manager events to the zone state, the button views and
 * the registered ZoneListeners. zoneState must be assigned before any zone operation or event
 * arrives, since most methods call zoneState.getZone() without a null check.
 */
public class AllPlayControllerInternal implements IControllerEventListener {
    public boolean zonesAvailable = false; // used by AllPlayButtonView for auto hide
    public boolean controlsEnabled = true; // can activate and interact with zones
    /**
     * Starts at -1 so the first hasPlayerChanged() call reports a change for any valid playing
     * index.
     */
    public int lastPlayerStateId = -1;
    public boolean buffering = false;
    private volatile Timer bufferingTimer = null;
    public boolean currentPlayerRemoved = false;

    /**
     * Name of the private preferences file. saveLastSelectedZone(null) clears this whole file, not
     * only the selected-device key.
     */
    public final String prefName = "prefAllPlay";
    public final String selectedDeviceKey = "selectedDevice";

    public static AllPlayControllerInternal instance = null;
    public static volatile boolean initialized = false;

    public Context context = null;
    public PlayerManager playerManager = null;
    public AllPlayPlayer zoneState = null;

    // Main listener fields
    public ControllerCallback listener = null;
    public Vector<ZoneListener> listeners = new Vector<ZoneListener>();

    public interface ZoneListener {
        void onZoneChanged(Zone zone);
        void onAvailableZonesChanged(List<Zone> availableZones);
        void onPlaylistStateChanged();
        void onOtherZoneStateChanged();
        void onVolumeStateChanged(Player player);
        void onPlayerPartyModeEnabledChanged(Player player, boolean partyModeEnabled);
        void onPlayerInterruptibleChanged(Player player, boolean playerInterruptible);
        void onPlayerVolumeEnabledChanged(Player player, boolean playerVolumeEnabled);
        void onPlayerInputSelectorChanged(Player player, String inputSelectorId);
    }

    /**
     * Gets the singleton instance.
     */
    public static AllPlayControllerInternal getInstance() {
        // The initialized flag, not the instance reference, decides whether creation is needed.
        // The constructor is public, so other instances can still be created directly.
        if (!initialized) {
            synchronized (AllPlayControllerInternal.class) {
                if (!initialized) {
                    Log.d("AllPlayController", "AllPlayControllerInternal created.");

                    instance = new AllPlayControllerInternal();
                    initialized = true;
                }
            }
        }

        return instance;
    }

    public AllPlayControllerInternal() {
    }

    /**
     * Adds a listener to follow the basic controller interface calls.
     */
    public void addListener(ZoneListener l) {
        // Listener callbacks elsewhere run while this same lock is held, so registering from
        // another thread waits until any dispatch in progress has finished.
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * Removes a listener that was added.
     */
    public void removeListener(ZoneListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Clears all listeners.
     */
    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Gets the current zone state.
     *
     * @return AllPlayPlayer
     */
    public AllPlayPlayer getZoneState() {
        return zoneState;
    }

    /**
     * Gets the list of currently available zones.
     *
     * @return List<Zone>
     */
    public List<Zone> getAvailableZones2() {
        // Returns a new list, so callers may modify it. It is empty when no player manager is set.
        List<Zone> availableZones = new ArrayList<Zone>();
        if (playerManager != null) {
            availableZones.addAll(playerManager.getAvailableZones());
        }
        return availableZones;
    }

    /**
     * Gets the list of currently available players that have party mode enabled.
     *
     * @return List<Player>
     */
    public List<Player> getPartyModePlayers() {
        List<Player> partyModePlayers = new ArrayList<Player>();
        if (playerManager != null) {
            partyModePlayers.addAll(playerManager.getPartyModeEnabledPlayers());
        }
        return partyModePlayers;
    }

    /**
     * Sets the current active zone, handling playlist handoff if necessary.
     *
     * @param zone The new zone to control.
     * @param clearPlaylist True to clear the previous playlist.
     */
    public void setCurrentZone2(Zone zone, boolean clearPlaylist) {
        // A null zone stops the current zone, and clearPlaylist applies only to that path.
        // Selecting the zone that is already current does nothing.
        Log.d("AllPlayController", "setCurrentZone(" + ((zone != null) ? zone.getDisplayName() : "") + ")");
        if (zone != null) {
            // Check if this is the same zone
            Zone previousZone = zoneState.getZone();
            if (!zone.equals(previousZone)) {
                PlaybackSnapshot snapshot;
                // With no previous zone, the listener supplies the starting snapshot through
                // onZoneActivated. Otherwise the previous zone's playlist is captured before
                // handoffZone clears it.
                if (previousZone == null) {
                    // No previous zone so start a new playlist
                    snapshot = activateZone(zone);
                } else {
                    // Transfer playlist to new zone
                    snapshot = buildPlaybackSnapshot(previousZone,
                        zoneState.copyPlaylistCache());
                    // The return value of handoffZone is not used. switchToZone resumes from the
                    // snapshot of the previous zone.
                    handoffZone(zone, snapshot);
                }

                // Switch and resume playback from snapshot if returned, otherwise
                // activate in an empty state
                switchToZone(zone, snapshot, false);
            }
        } else {
            stopCurrentZone(false, clearPlaylist);
        }
    }

    /**
     * Creates a new zone given a list of players.
     *
     * @param players The players to include in the new zone.
     * @return boolean
     */
    public boolean createZone2(List<Player> players) {
        // Returns true for any non-empty list, even when the player manager reports an error.
        if (players == null || players.size() == 0) {
            return false;
        }

        synchronized (operationInProgress) {
            // While this flag is set, onZoneAdded, onZoneRemoved and onZonePlayersListChanged
            // ignore the zone events produced by this operation.
            operationInProgress = true;
        }

        Zone existingZone = zoneState.getZone();
        // The current playback moves to the new zone only when the new zone keeps every player of
        // the current zone. For example, current {A,B} with new list {A,B,C} carries the playlist
        // over.
        boolean sameZone = (existingZone != null && players.containsAll(existingZone.getPlayers()));

        // The old lead player stays the lead only if it is part of the new list.
        Player leadPlayer = (existingZone != null) ? existingZone.getLeadPlayer() : null;
        if (!players.contains(leadPlayer)) {
            leadPlayer = null;
        }

        PlaybackSnapshot sourceSnapshot = null;
        // The snapshot must be taken before setZone(null), because it is built from the current
        // zone's playlist cache.
        if (sameZone) {
            // Transfer playlist to new zone
            sourceSnapshot = buildPlaybackSnapshot(existingZone, zoneState.copyPlaylistCache());

            // Stop current zone state and unregister callbacks
            zoneState.setZone(null);
        }

        Error createZoneError;
        if (leadPlayer != null) {
            // This removes the lead player from the caller's list. The matching loop below
            // therefore checks the lead player separately.
            players.remove(leadPlayer);
            createZoneError = playerManager.createZone(leadPlayer, players);
        } else {
            createZoneError = playerManager.createZone(players);
        }

        if (Error.NONE.equals(createZoneError)) {
            Log.v("AllPlayController", "createZone() success");
            for (Zone zone : playerManager.getAvailableZones()) {
                // The first available zone that contains the lead player, or whose players all
                // come from the list, is taken to be the newly created zone.
                if ((leadPlayer != null && zone.getPlayers().contains(leadPlayer))
                    || players.containsAll(zone.getPlayers())) {
                    // Set the new zone as needed
                    if (sameZone) {
                        // Switch to the new zone and transfer previous state
                        if (sourceSnapshot != null) {
                            handoffZone(zone, sourceSnapshot);
                        }

                        saveLastSelectedZone(zone);

                        zoneState.onStateChanged();
                        refreshButtons();
                    } else {
                        // Clear potential new playlists
                        final Zone finalZone = zone;
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalZone != null) {
                                    finalZone.getPlaylist().clear();
                                }
                            }
                        })).start();
                    }
                    break;
                }
            }
        } else {
            Log.e("AllPlayController", "createZone() error: " + createZoneError);
        }

        synchronized (operationInProgress) {
            operationInProgress = false;
        }

        return true;
    }

    /**
     * Edits an existing zone given a new list of players. If the number of players is zero
     * then the zone is deleted.
     *
     * @param zone The existing zone to edit.
     * @param players The players to include in the new zone.
     * @return boolean
     */
    public boolean editZone2(Zone zone, List<Player> players) {
        // players must not be null. An empty list deletes the zone.
        if (zone == null) {
            return false;
        }

        synchronized (operationInProgress) {
            operationInProgress = true;
        }

        if (players.size() == 0) {
            // Stop current zone playback, if it matches the zone being edited
            Zone currentZone = zoneState.getZone();
            // Deleting the current zone also stops it and clears its playlist.
            if (zone.equals(currentZone)) {
                setCurrentZone2(null, true);
            }

            Error deleteZoneError = playerManager.deleteZone(zone);
            if (Error.NONE.equals(deleteZoneError)) {
                Log.v("AllPlayController", "editZone() - delete zone successful");
            } else {
                Log.e("AllPlayController", "editZone() - delete error: " + deleteZoneError);
            }

            synchronized (operationInProgress) {
                operationInProgress = false;
            }
            // Returns true whether or not the delete succeeded.
            return true;
        }

        // See which zones will be affected
        PlaybackSnapshot sourceSnapshot = null;
        Zone sourceZone = zoneState.getZone();
        boolean sameZone = false;
        boolean newZoneContainsCurrentPlayers = false;
        if (sourceZone != null) {
            sameZone = zone.equals(sourceZone);

            if (!sameZone) {
                newZoneContainsCurrentPlayers = players.containsAll(sourceZone.getPlayers());
            }
        }

        // When the edited zone is the current one, playback is captured and carried to the edited
        // zone, as in createZone2.
        if (sameZone) {
            // Transfer playlist to new zone
            sourceSnapshot = buildPlaybackSnapshot(sourceZone, zoneState.copyPlaylistCache());

            // Stop current zone state and unregister callbacks
            zoneState.setZone(null);
        } else {
            // If the edited zone is going to take in all players of the current zone, the current
            // zone is stopped but its playlist is kept.
            if (newZoneContainsCurrentPlayers) {
                setCurrentZone2(null, false);
            }
        }

        // Edit existing zone
        Error editZoneError = playerManager.editZone(zone, players);
        if (Error.NONE.equals(editZoneError)) {
            Log.v("AllPlayController", "editZone - edit zone successful");
            for (Zone newZone : playerManager.getAvailableZones()) {
                // The first available zone whose players all come from the new list is taken to be
                // the edited zone.
                if (players.containsAll(newZone.getPlayers())) {
                    if (sameZone) {
                        // Switch to the new zone and transfer previous state
                        if (sourceSnapshot != null) {
                            handoffZone(newZone, sourceSnapshot);
                        }

                        saveLastSelectedZone(newZone);

                        zoneState.onStateChanged();
                        refreshButtons();
                    }
                    break;
                }
            }
        } else {
            Log.e("AllPlayController", "editZone() edit error: " + editZoneError);
        }

        synchronized (operationInProgress) {
            operationInProgress = false;
        }

        return true;
    }

    /**
     * Checks if the controller is enabled.
     *
     * @return boolean
     */
    public boolean isEnabled() {
        return controlsEnabled;
    }

    /**
     * Checks if the 'current zone' is available.
     *
     * @return boolean
     */
    public boolean hasCurrentZone() {
        if (zoneState == null) {
            return false;
        }

        return zoneState.getZone() != null;
    }

    /**
     * Generates a string containing the player IDs, separated by commas, of specified zone.
     *
     * @param zone The zone to convert to a string.
     * @return String
     */
    public final String zoneToPlayerIds(Zone zone) {
        // Every ID is followed by a comma, so players A and B give "A,B,". When parsed with
        // String.split, the trailing empty entry is dropped and the result is [A, B].
        if (zone == null) {
            return "";
        }

        String playerIds = "";
        for (Player player : zone.getPlayers()) {
            playerIds += player.getID() + ",";
        }

        return playerIds;
    }

    /**
     * Saves the zone to use as a default option.
     *
     * @param zone
     */
    public final void saveLastSelectedZone(Zone zone) {
        // When the current zone was removed because a player disappeared, the next save is skipped
        // once. This keeps the stored zone available so it can be reconnected later, and the saved
        // IDs are cleared.
        if (!currentPlayerRemoved) {
            Log.d("AllPlayController", "saveLastSelectedZone");
            if (context == null) {
                return;
            }

            String playerIds = zoneToPlayerIds(zone);
            loadSavedZoneIds(playerIds);

            SharedPreferences prefs = context.getSharedPreferences(prefName, 0);
            SharedPreferences.Editor editor = prefs.edit();

            if (zone == null) {
                // Passing a null zone clears every key in the preferences file. commit() writes
                // the change synchronously.
                editor.clear();
            } else {
                editor.putString(selectedDeviceKey, playerIds);
            }
            editor.commit();
        }
        else
        {
            Log.d("AllPlayController", "saveLastSelectedZone skipping (currentPlayerRemoved)");
            currentPlayerRemoved = false;
            savedZoneIds.clear();
        }
    }

    /**
     * Loads the player IDs of the last selected zone.
     *
     * @param playerIds
     */
    public final void loadSavedZoneIds(String playerIds) {
        // Only the keys are used. The Boolean values are always false.
        savedZoneIds.clear();
        if (playerIds == null || playerIds.length() == 0) {
            return;
        }

        String[] zoneIds = playerIds.split(",");
        for (int i = 0; i < zoneIds.length; i++) {
            savedZoneIds.put(zoneIds[i], false);
        }
    }


    /**
     * Builds a playback snapshot containing all relevant playback data.
     *
     * @param zone The zone to build the snapshot for.
     * @param playlistCache An optional playlist cache if available.
     * @return PlaybackSnapshot
     */
    public final PlaybackSnapshot buildPlaybackSnapshot(Zone zone, PlaybackQueue playlistCache) {
        PlaybackSnapshot snapshot = new PlaybackSnapshot();

        if (zone != null) {
            Playlist playlist = zone.getPlaylist();
            // Playback is captured only while this controller owns the playlist and it is either
            // empty with no current item, or non-empty with an item playing. In all other cases a
            // default snapshot is returned.
            if (playlist != null && playlist.isMine() &&
                (playlist.size() == 0 && playlist.getCurrentItem() == null ||
                    playlist.size() > 0 && playlist.getIndexPlaying() >= 0)) {
                snapshot.setPlaylistCache(playlistCache);
                snapshot.setIndexPlaying(playlist.getIndexPlaying());
                snapshot.setPlayerPosition(zone.getPlayerPosition());
                snapshot.setLoopMode(ControllerUtils.convertLoopMode(playlist.getLoopMode()));
                snapshot.setShuffleMode(ControllerUtils.convertShuffleMode(playlist.getShuffleMode()));

                // Try to determine if player was paused
                boolean isPaused = false;
                // STOPPED and PAUSED count as paused. Any other state is paused only if zoneState
                // reports it.
                switch (zone.getPlayerState()) {
                    case STOPPED:
                    case PAUSED:
                        isPaused = true;
                        break;
                }
                snapshot.setPaused(isPaused || zoneState.isPaused());
            }
        }

        return snapshot;
    }

    /**
     * Activates the given zone and asks the listener for a playback snapshot to start from.
     *
     * @param zone The zone to activate.
     * @return PlaybackSnapshot
     */
    public final PlaybackSnapshot activateZone(Zone zone) {
        // Transition to current zone state and set as the context
        zoneState.setZone(zone);

        // Without a listener this returns null, and switchToZone then starts from an empty
        // snapshot.
        return (listener == null) ? null : listener.onZoneActivated(zoneState);
    }

    /**
     * Sets the active zone, resuming in the paused state if necessary.
     *
     * @param zone The new zone to control.
     * @param snapshot A playback snapshot if available.
     * @param clearPlaylist True to clear previous playlist.
     */
    public final void switchToZone(Zone zone, PlaybackSnapshot snapshot, boolean clearPlaylist) {
        if (zone == null) {
            return;
        }

        // A successful switch cancels the one-time save skip set by onZoneRemoved.
        currentPlayerRemoved = false;

        setButtonsEnabled(true);

        if (snapshot == null) {
            snapshot = new PlaybackSnapshot();
        }

        // Switch and resume playback from snapshot if returned, otherwise
        // activate in an empty state
        if (!clearPlaylist && snapshot.getPlaylistCache().getMediaItems() != null && snapshot.getCurrentItem() != null) {
            zoneState.play(snapshot);
        } else {
            zoneState.waitForPlaylistCache(true);
            zoneState.onStateChanged();

        }

        // Save the selected zone
        saveLastSelectedZone(zone);
    }

    /**
     * Handles ownership change for playlist between old zone and new zone.
     *
     * @param newZone
     * @param snapshot
     * @return PlaybackSnapshot
     */
    public final PlaybackSnapshot handoffZone(Zone newZone, PlaybackSnapshot snapshot) {
        // The previous zone must be read before setZone replaces it.
        Zone previousZone = zoneState.getZone();

        // Transition to current zone state and set as the context
        zoneState.setZone(newZone);

        if (previousZone != null) {
            final Zone currentZone = previousZone;
            final Playlist playlist = previousZone.getPlaylist();
            // The old zone's playlist is cleared only if this controller still owns it and it has
            // items. The clear runs off the calling thread.
            if (playlist != null && playlist.isMine()) {
                if (playlist.size() > 0) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentZone != null) {
                                ControllerUtils.logError(playlist.clear());
                            }
                        }
                    })).start();
                }
            }
        }

        return (listener == null) ? null : listener.onZoneHandoff(zoneState, snapshot);
    }

    /**
     * Stops the current zone.
     *
     * @param playerOffline True if the zone stopped because a player went offline.
     * @param removeList True to clear the playlist instead of stopping playback.
     */
    public final void stopCurrentZone(final boolean playerOffline, final boolean removeList) {
        // Buttons are disabled even when there is no current zone to stop.
        setButtonsEnabled(false);

        final Zone currentZone = zoneState.getZone();
        if (currentZone != null) {
            // The snapshot is built before the zone and the playlist cache are cleared, since it
            // reads both.
            PlaybackSnapshot snapshot = buildPlaybackSnapshot(currentZone,
                zoneState.copyPlaylistCache());

            // Stop controlling the zone
            zoneState.setZone(null);
            zoneState.clearPlaylistCache();

            // Only stop playback if still in control
            final Playlist currentPlaylist = currentZone.getPlaylist();
            // When a player went offline, no stop or clear command is sent, and playback is left
            // to the device.
            if (!playerOffline && currentPlaylist != null && currentPlaylist.isMine()) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentPlaylist != null) {
                            // removeList clears the playlist. Otherwise only an item that is
                            // actually playing gets a stop command.
                            if (removeList) {
                                // Remove all items
                                ControllerUtils.logError(currentPlaylist.clear());
                            } else {
                                // Stop playback if an item is playing
                                if (currentPlaylist.getIndexPlaying() >= 0) {
                                    if (currentZone != null) {
                                        currentZone.stop();
                                    }
                                }
                            }
                        }
                    }
                })).start();
            }

            if (playerOffline && listener != null) {
                listener.onZoneOffline(ZoneOfflineReason.PLAYER_OFFLINE);
                // A zone lost to an offline player is always reported as paused.
                snapshot.setPaused(true);
            }

            if (listener != null) {
                // The listener is told whether the stop happened while the controls were disabled.
                if (!controlsEnabled) {
                    listener.onZoneStoppedWhileDisabled(snapshot);
                } else {
                    listener.onZoneStopped(snapshot);
                }
            }

            // This clears the stored selection, unless onZoneRemoved has set the one-time skip.
            saveLastSelectedZone(null);
        }
    }

    /**
     * Reconnects to the zone if its playlist is owned by this controller.
     *
     * @param zone
     */
    public final void resumeOwnedZone(Zone zone) {
        // Reconnects only when this controller still owns the zone's playlist.
        Playlist playlist = zone.getPlaylist();
        if (playlist != null && playlist.isMine()) {
            handleReconnect(zone);
        }
    }

    // These fields track pending and saved zones
    public Map<String, Boolean> pendingZoneIds = Collections.synchronizedMap(new HashMap<String, Boolean>());
    public Map<String, Boolean> savedZoneIds = Collections.synchronizedMap(new HashMap<String, Boolean>());

    /**
     * Loads the list of player IDs into the pending zone list, used to reconnect
     * when a matching zone appears again.
     *
     * @param playerIds A string containing all the player IDs separated by commas.
     */
    public final void loadPendingZoneIds(String playerIds) {
        pendingZoneIds.clear();
        if (playerIds == null || playerIds.length() == 0) {
            return;
        }

        String[] zoneIds = playerIds.split(",");
        for (int i = 0; i < zoneIds.length; i++) {
            pendingZoneIds.put(zoneIds[i], false);
        }
    }

    /**
     * Clears the pending zone IDs list.
     */
    public void clearPendingZoneIds() {
        pendingZoneIds.clear();
    }

    /**
     * Checks if the input zone's player IDs cover all of the pending player IDs.
     *
     * @param zone
     * @return boolean
     */
    public final boolean matchesPendingZones(Zone zone) {
        // An empty pending set never matches.
        if (zone == null || pendingZoneIds.size() == 0) {
            return false;
        }

        String playerIds = zoneToPlayerIds(zone);
        if (playerIds == null || playerIds.length() == 0) {
            return false;
        }

        boolean matches = false;
        String[] zoneIds = playerIds.split(",");
        int matchingIds = 0;
        // Counts how many of the zone's players are pending. A match needs every pending ID to be
        // present, and extra players are allowed. For example, pending {A,B} with zone "A,B,C,"
        // gives 2 matches out of 2, so the result is true.
        for (String zoneId : zoneIds) {
            if (pendingZoneIds.containsKey(zoneId)) {
                ++matchingIds;
            }
        }

        if (matchingIds == pendingZoneIds.size()) {
            matches = true;
        }

        return matches;
    }

    /**
     * Looks for a zone that matches the last selected zone.
     *
     * @param zone
     * @return boolean
     */
    public final boolean matchesSavedZones(Zone zone) {
        // An empty saved set never matches.
        if (zone == null || savedZoneIds.size() == 0) {
            return false;
        }

        String playerIds = zoneToPlayerIds(zone);
        if (playerIds == null || playerIds.length() == 0) {
            return false;
        }

        boolean matches = false;
        String[] zoneIds = playerIds.split(",");
        int matchingIds = 0;
        // As in matchesPendingZones, the zone must contain every saved ID and may contain extra
        // players.
        for (String zoneId : zoneIds) {
            if (savedZoneIds.containsKey(zoneId)) {
                ++matchingIds;
            }
        }

        if (matchingIds == savedZoneIds.size()) {
            matches = true;
        }

        return matches;
    }

    /**
     * Handles the reconnect state, resuming the zone state and UI if necessary.
     *
     * @param zone
     */
    public final void handleReconnect(Zone zone) {
        Log.d("AllPlayController", "handleReconnect");

        // Clear pending zones
        clearPendingZoneIds();

        if (listener == null || zone == null) {
            Log.d("AllPlayController", "handleReconnect returned for empty zone or listener");
            return;
        }
        // Transition to new zone state
        zoneState.setZone(zone);
        // The cache is loaded before the snapshot is built, because the snapshot copies it.
        zoneState.waitForPlaylistCache(false);
        PlaybackSnapshot snapshot = buildPlaybackSnapshot(zone,
            zoneState.copyPlaylistCache());

        // The listener decides whether to resume. If it declines, the controller drops the zone
        // and clears the stored selection.
        boolean resume = listener.onReconnect(zoneState, snapshot);
        if (resume) {
            // Reconnect succeeded
            saveLastSelectedZone(zone);
            setButtonsEnabled(true);

            // Refresh playback and volume state
            zoneState.onStateChanged();
            zoneState.onVolumeChanged();
        } else {
            // Reconnect failed, so stop current zone
            zoneState.setZone(null);
            zoneState.clearPlaylistCache();
            saveLastSelectedZone(null);
        }
    }

    /**
     * Enables or disables the top-level controls, if available.
     *
     * @param enable True to enable the buttons.
     */
    public final void setButtonsEnabled(boolean enable) {
        // Applies to every AllPlayButtonView in the static registry.
        for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); ++i) {
            AllPlayButtonView zoneButton = (AllPlayButtonView) AllPlayButtonView.getAllPlayButtonViews().get(i);
            zoneButton.setControlsEnabled(enable);
        }
    }

    /**
     * Starts the buffering animation for all controls if not already running. After
     * a fixed interval the buffering animation is stopped again.
     */
    public final void beginBuffering() {
        // Only one buffering animation and timer can be active at a time.
        if (buffering) {
            return;
        }

        // Display buffering animation for transitioning
        for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); ++i) {
            AllPlayButtonView buttonView = (AllPlayButtonView) AllPlayButtonView.getAllPlayButtonViews().get(i);
            buttonView.startBuffering();
        }

        buffering = true;
        // Fallback that stops the animation after 15 000 ms if no player state ends it first.
        // endBuffering then runs on the main thread.
        final Timer timer = new Timer();
        bufferingTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bufferingTimer == timer) {
                            endBuffering();
                        }
                    }
                });
            }
        }, 15 * 1000);
    }

    /**
     * Stops the buffering animation, if enabled.
     */
    public final void endBuffering() {
        Timer timer = bufferingTimer;
        bufferingTimer = null;
        if (timer != null) {
            timer.cancel();
        }
        if (!buffering) {
            return;
        }

        for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); ++i) {
            AllPlayButtonView buttonView = (AllPlayButtonView) AllPlayButtonView.getAllPlayButtonViews().get(i);
            buttonView.stopBuffering();
        }

        buffering = false;
    }

    /**
     * Checks if the main playlist item has changed and stores the item state.
     *
     * @return boolean True if the item has changed since the last update.
     */
    public PlaylistIdentity lastPlaylistId = null;
    /**
     * Reports a change when the current item becomes null, when its ID differs, or when the
     * playing index moves. A change from null to an item is caught only through the index. The
     * stored state is updated on every call, so a second call without new events returns false.
     */
    public final boolean hasPlayerChanged() {
        boolean changed = false;
        PlaylistIdentity playlistId = zoneState.getCurrentItem();
        if ((playlistId == null && lastPlaylistId != null)
            || lastPlaylistId != null && playlistId != null
            && !playlistId.getId().equals(lastPlaylistId.getId())) {
            changed = true;
        }

        changed |= (lastPlayerStateId != zoneState.getIndexPlaying());

        lastPlaylistId = playlistId;
        lastPlayerStateId = zoneState.getIndexPlaying();

        return changed;
    }

    /**
     * Set during createZone2 and editZone2 so that zone events can tell they arrive in the middle
     * of an operation.
     */
    public Boolean operationInProgress = false;

    @Override
    public void onDeviceAdded(Device device) {
    }

    @Override
    public void onDeviceRemoved(Device device) {
    }

    @Override
    public void onDeviceConnectionStateChanged(Device device, ConnectionState connectionState) {
    }

    @Override
    public void onDeviceDisplayNameChanged(Device device, String displayName) {
    }

    @Override
    public UserPassword onDevicePasswordRequested(Device device) {
        return new UserPassword();
    }

    @Override
    public void onDeviceBatteryStatusChanged(Device device, boolean isCharging, int charge, int min, int max) {
    }

    @Override
    public void onDeviceAutoUpdateChanged(Device device, boolean isAutoUpdateEnabled) {
    }

    @Override
    public void onDeviceUpdateAvailable(Device device) {
    }

    @Override
    public void onDeviceUpdateStatusChanged(Device device, UpdateStatus updateStatus) {
    }

    @Override
    public void onDeviceUpdateProgressChanged(Device device, double updateProgress) {
    }

    @Override
    public void onDeviceUpdateStarted(Device device) {
    }

    @Override
    public void onDeviceUpdatePhysicalRebootRequired(Device device) {
    }

    @Override
    public void onZoneAdded(Zone zone) {
        Log.d("AllPlayController", "onZoneAdded(" + ((zone != null) ? zone.getDisplayName() : "") + ")");
        synchronized (operationInProgress) {
            if (!operationInProgress) {
                Zone currentZone = zoneState.getZone();
                // A new zone that differs from the current one but contains every player of the
                // last selection replaces the current zone. Otherwise a zone matching the pending
                // IDs is resumed if its playlist is owned here.
                if (currentZone != null && !zone.equals(currentZone) && matchesSavedZones(zone)) {
                    // Transition to current zone state and set as the context
                    zoneState.setZone(zone);
                    zoneState.onStateChanged();
                } else if (matchesPendingZones(zone)) {
                    resumeOwnedZone(zone);
                }
            }
        }

        refreshButtons();
    }

    @Override
    public void onZoneRemoved(Zone zone) {
        Log.d("AllPlayController", "onZoneRemoved(" + ((zone != null) ? zone.getDisplayName() : "") + ")");
        synchronized (operationInProgress) {
            if (!operationInProgress && zone != null
                && zoneState != null) {
                // Stop current zone if affected
                Zone currentZone = zoneState.getZone();
                // Only the removal of the current zone matters here.
                if (currentZone != null && currentZone.equals(zone)) {
                    // Save pending zones for reconnect in case application was
                    // previously playing
                    currentPlayerRemoved = true;

                    // The removed zone's player IDs are kept so that onZoneAdded or
                    // onZonePlayersListChanged can reconnect when they regroup.
                    loadPendingZoneIds(zoneToPlayerIds(zone));
                    stopCurrentZone(true, false);
                }
            }
        }

        refreshButtons();
    }

    @Override
    public void onZoneIDChanged(Zone zone, String oldID) {
        Log.d("AllPlayController", "onZoneIDChanged(" + zone.getDisplayName() + "), new id=" + zone.getID() + " and old id=" + oldID);

        Zone currentZone = zoneState.getZone();
        // The current zone is matched by its old ID and replaced with the re-identified zone.
        if (currentZone != null
            && currentZone.getID().equals(oldID)) {
            // Check if this is the current zone
            zoneState.setZone(zone);
            zoneState.onStateChanged();
        }

        // Notify listeners that the zone changed
        synchronized (listeners) {
            // Listeners are notified for any zone whose ID changed, not only the current one.
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onZoneChanged(zone);
                }
            }
        }

        refreshButtons();
    }

    @Override
    public void onZoneControlsEnabledChanged(Zone zone) {
    }

    @Override
    public void onZonePlayersListChanged(Zone zone) {
        Log.d("AllPlayController", "onZonePlayersListChanged(" + zone.getDisplayName() + ")");
        synchronized (operationInProgress) {
            if (!operationInProgress) {
                Zone currentZone = zoneState.getZone();
                // A change in the current zone's players updates the saved IDs, so later matching
                // follows the new membership.
                if (currentZone != null && zone.equals(currentZone)) {
                    loadSavedZoneIds(zoneToPlayerIds(zone));

                    // Transition to new zone state
                    zoneState.setZone(zone);
                    zoneState.onStateChanged();
                } else if (matchesPendingZones(zone)) {
                    resumeOwnedZone(zone);
                }
            }
        }

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onZoneChanged(zone);
                }
            }
        }

        refreshButtons();
    }

    @Override
    public void onZonePlaybackError(Zone zone, int index, Error error, String description) {
        Zone currentZone = zoneState.getZone();
        if (currentZone != null
            && currentZone.equals(zone)) {
            Playlist playlist = currentZone.getPlaylist();
            // Errors are forwarded only for the current zone, while its playlist is owned here and
            // the index is valid.
            if (playlist != null && playlist.isMine() && index >= 0) {
                Log.d("AllPlayController", "onZonePlaybackError(" + zone.getDisplayName() + ", index=" + index + " error=" + error.toString() + " description=" + description + ")");
                zoneState.onPlaybackError(index, ControllerUtils.convertError(error),
                    description);
            }
        }
    }

    public final void refreshButtons() {
        for (int i = 0; i < AllPlayButtonView.getAllPlayButtonViews().size(); ++i) {
            AllPlayButtonView buttonView = (AllPlayButtonView) AllPlayButtonView.getAllPlayButtonViews().get(i);
            updateButton(buttonView);
        }
    }

    /**
     * Runs on the view's thread through post. The listener is told about zone availability only
     * when availability flips.
     */
    public void updateButton(final AllPlayButtonView buttonView) {
        buttonView.post(new Runnable() {
            @Override
            public void run() {
                boolean hasCurrentItem = false;
                if (playerManager != null && playerManager.isStarted()
                    && (playerManager.getAvailableZones().size() > 0)) {
                    if (!zonesAvailable) {
                        zonesAvailable = true;
                        if (listener != null) {
                            listener.onZonesAvailableChanged(true);
                        }
                    }
                } else {
                    if (zonesAvailable) {
                        zonesAvailable = false;
                        if (listener != null) {
                            listener.onZonesAvailableChanged(false);
                        }
                    }
                }

                // Visibility is left untouched while the controls are disabled.
                if (controlsEnabled) {
                    buttonView.setVisibility((zonesAvailable) ? View.VISIBLE : View.GONE);
                }

                if (zoneState != null) {
                    final Zone currentZone = zoneState.getZone();
                    if (currentZone != null) {
                        hasCurrentItem = true;
                        final Playlist playlist = currentZone.getPlaylist();
                        if (playlist != null && playlist.isMine()) {
                            // TRANSITIONING starts the animation. BUFFERING leaves it as it is.
                            // Any other state stops it.
                            if (currentZone.getPlayerState() == PlayerState.TRANSITIONING) {
                                buttonView.startBuffering();
                            } else if (currentZone.getPlayerState() != PlayerState.BUFFERING)
                            {
                                buttonView.stopBuffering();
                            }
                        }
                    }
                }

                // This only ever disables the controls. They are enabled through
                // setButtonsEnabled.
                if (!hasCurrentItem) {
                    buttonView.setControlsEnabled(hasCurrentItem);
                }

                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onAvailableZonesChanged(playerManager.getAvailableZones());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onZonePlayerStateChanged(Zone zone, PlayerState playerState) {
        Log.d("AllPlayController", "onPlayerStateChanged() zone = " + zone.getDisplayName() + ", playerState = " + playerState);
        Zone currentZone = zoneState.getZone();
        boolean playlistStateChanged = false;
        if (currentZone != null
            && currentZone.equals(zone)) {
            // Any settled state ends the buffering animation, whether or not the playlist is owned
            // here.
            if (playerState != PlayerState.BUFFERING
                && playerState != PlayerState.TRANSITIONING) {
                endBuffering();
            }

            // Check if this is the current zone
            Playlist playlist = currentZone.getPlaylist();

            if (playlist != null && playlist.isMine()) {
                boolean wasPlaying = zoneState.isPlaying();
                zoneState.updatePlayingState();

                // A change from playing to not playing counts as an interruption.
                if (wasPlaying != zoneState.isPlaying() && !zoneState.isPlaying()) {
                    zoneState.onPlaybackInterrupted();
                }

                // Nothing further is reported while the zone is not playing.
                if (!zoneState.isPlaying()) {
                    return;
                }

                // Trigger on item change
                if (hasPlayerChanged()) {
                    zoneState.onCurrentItemChanged();
                    // Notify listeners that the state changed
                    synchronized (listeners) {
                        for (int i = 0; i < listeners.size(); i++) {
                            if (listeners.get(i) != null) {
                                listeners.get(i).onPlaylistStateChanged();
                            }
                        }
                        playlistStateChanged = true;
                    }
                }

                // Suppress callbacks to transitioning state and
                // notify listeners that the state changed
                if (playerState == PlayerState.TRANSITIONING
                    || playerState == PlayerState.BUFFERING) {
                    // TRANSITIONING is reported onward as BUFFERING.
                    playerState = PlayerState.BUFFERING;
                    beginBuffering();
                }

                if (playerState != PlayerState.TRANSITIONING
                    || playlistStateChanged) {
                    // Set the new play state, if any
                    zoneState.onStateChanged();
                }
            } else {
                Log.d("AllPlayController", "onPlayerStateChanged() playlist is not 'mine' anymore, do nothing.");
            }
        } else {
            // Call observable callback for other zones
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    if (listeners.get(i) != null) {
                        listeners.get(i).onOtherZoneStateChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onPlaylistChanged(Playlist playlist) {
        Zone currentZone = zoneState.getZone();
        // Playlist events for zones other than the current one are ignored.
        if (currentZone == null || playlist == null || !currentZone.equals(playlist.getZone())) {
            return;
        }
        zoneState.updatePlayingState();
        // Losing ownership drops the cache and counts as an interruption. An owned empty playlist
        // is treated as loaded right away.
        if (!playlist.isMine()) {
            zoneState.clearPlaylistCache();
            zoneState.onPlaybackInterrupted();
        } else if (playlist.size() == 0) {
            zoneState.clearPlaylistCache();
            zoneState.onPlaylistLoaded();
        } else {
            // Asynchronously load all the playlist items
            zoneState.loadPlaylistCacheAsync(true);
        }
    }

    @Override
    public void onPlaylistLoopStateChanged(Playlist playlist, LoopMode loopMode) {
    }

    @Override
    public void onPlaylistShuffleStateChanged(Playlist playlist, ShuffleMode shuffleMode) {
    }

    @Override
    public void onPlayerDisplayNameChanged(Player player, String newDisplayName) {
        Log.d("AllPlayController", "onPlayerDisplayNameChanged " + newDisplayName);
        for (Zone z : playerManager.getAvailableZones()) {
            if (z.getPlayers().contains(player)) {
                synchronized (listeners) {
                    for (int i = 0; i < listeners.size(); i++) {
                        if (listeners.get(i) != null) {
                            listeners.get(i).onZoneChanged(z);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPlayerVolumeEnabledChanged(Player player, boolean volumeEnabled) {
        Log.d("AllPlayController", "onPlayerVolumeEnabledChanged and enabled flag is " + volumeEnabled + " for player " + player.getDisplayName());
        Zone currentZone = zoneState.getZone();
        if (currentZone == null) {
            return;
        }
        if (!currentZone.getPlayers().contains(player)) {
            return;
        }


        zoneState.onVolumeEnabledChanged(volumeEnabled);

        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onPlayerVolumeEnabledChanged(player, volumeEnabled);
                }
            }
        }

    }

    @Override
    public void onPlayerPartyModeEnabledChanged(Player player, boolean partyModeEnabledFlag) {
        Log.d("AllPlayController", "onPlayerPartyModeEnabledChanged enabled flag " + partyModeEnabledFlag + " for player " + player.getDisplayName());
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onPlayerPartyModeEnabledChanged(player, partyModeEnabledFlag);
                }
            }
        }
    }

    @Override
    public void onPlayerInterruptibleChanged(Player player, boolean interruptibleFlag) {
        Log.d("AllPlayController", "onPlayerInterruptibleChanged and interruptible flag is " + interruptibleFlag + " for player " + player.getDisplayName() + ")");
        // A player that becomes non-interruptible in the current zone stops it the same way an
        // offline player does. No stop command is sent, and the snapshot is marked paused.
        if (!interruptibleFlag) {
            Zone currentZone = zoneState.getZone();
            if (currentZone != null
                && currentZone.getPlayers() != null
                && currentZone.getPlayers().contains(player)) {
                refreshButtons();
                stopCurrentZone(true, false);
            }
        }
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onPlayerInterruptibleChanged(player, interruptibleFlag);
                }
            }
        }
    }

    @Override
    public synchronized void onPlayerVolumeStateChanged(Player player, int Volume) {
        Zone currentZone = zoneState.getZone();
        if (player == null
            || currentZone == null) {
            return;
        }
        if (!currentZone.getPlayers().contains(player)) {
            return;
        }

        // Update the current zone if the volume has changed
        zoneState.onVolumeChanged();

        // Notify the primary UI if affected
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onVolumeStateChanged(player);
                }
            }
        }
    }

    @Override
    public void onPlayerInputSelectorChanged(Player player, String inputSelectorId) {
        Log.d("AllPlayController", "onPlayerInputSelectorChanged player=" + player.getDisplayName() + " input=" + inputSelectorId);
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i) != null) {
                    listeners.get(i).onPlayerInputSelectorChanged(player, inputSelectorId);
                }
            }
        }
    }

    @Override
    public void onOnboardingStateChanged(String macAddress, OnboardingState onboardingState) {

    }
}

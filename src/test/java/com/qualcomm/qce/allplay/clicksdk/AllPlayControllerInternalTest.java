/*
 * Drives the zone controller end to end against players listed in PlayerManager.PLAYERS, and reads
 * each command a zone receives from that zone's commands queue. The single test groups two
 * players, selects the group and starts a two-item playlist on it. It then changes the volume,
 * moves playback to a third player's zone and finally edits the group down to no players. The
 * support setting is switched on only after the players are listed. The teardown switches it off
 * and empties the shared player list.
 */
package com.qualcomm.qce.allplay.clicksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;
import com.qualcomm.qce.allplay.controllersdk.Player;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;
import com.qualcomm.qce.allplay.controllersdk.Zone;
import com.valreVel.cloudPlayer.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import unnamed.AllPlayPlayer;
import unnamed.PlaybackQueue;
import unnamed.PlaybackSnapshot;

/** AllPlay zones: the controller groups the stand-in speakers, plays on the selected zone, sets its volume and moves playback to another zone. */
@RunWith(RobolectricTestRunner.class)
public class AllPlayControllerInternalTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Player kitchen = new Player("kitchen", "Kitchen"), den = new Player("den", "Den"), hall = new Player("hall", "Hall");

    @After
    public void stopAllPlay() {
        SettingsUtils.setAllPlaySupport(context, false);
        PlayerManager.PLAYERS.clear();
    }

    private static Zone zoneOf(AllPlayControllerInternal controller, Player player) {
        for (Zone zone : controller.getAvailableZones2()) if (zone.getPlayers().contains(player)) return zone;
        return null;
    }

    private static String next(Zone zone) throws InterruptedException {
        // This blocks for up to ten seconds for the next command. A null result means none arrived
        // in time, and the following assertEquals then fails.
        return zone.commands.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void zonePlaysTakesVolumeAndHandsPlaybackOver() throws Exception {
        PlayerManager.PLAYERS.addAll(Arrays.asList(kitchen, den, hall));
        SettingsUtils.setAllPlaySupport(context, true);
        AllPlayControllerInternal controller = AllPlayControllerInternal.getInstance();
        // Before any grouping, each of the three players is a zone of its own.
        assertEquals(3, controller.getAvailableZones2().size());

        controller.createZone2(new ArrayList<>(Arrays.asList(kitchen, den)));
        Zone group = zoneOf(controller, kitchen);
        assertEquals("Kitchen + Den", group.getDisplayName());
        assertEquals(2, controller.getAvailableZones2().size());
        assertEquals("clear", next(group)); // a new zone starts with an empty playlist

        controller.setCurrentZone2(group, false);
        // The selection is stored as the player ids joined by commas, with a trailing comma.
        assertEquals("kitchen,den,", context.getSharedPreferences("prefAllPlay", 0).getString("selectedDevice", null));

        PlaybackQueue queue = new PlaybackQueue();
        queue.setMediaItems(Arrays.asList(new MediaItem("One", "http://127.0.0.1:8080/1.mp3"), new MediaItem("Two", "http://127.0.0.1:8080/2.mp3")));
        PlaybackSnapshot snapshot = new PlaybackSnapshot();
        snapshot.setPlaylistCache(queue);
        snapshot.setIndexPlaying(1);
        snapshot.setPlayerPosition(5000);
        controller.getZoneState().play(snapshot);
        // The command repeats the snapshot: two items, starting at index 1, at position 5000.
        assertEquals("play 2 items from 1 at 5000", next(group));
        AllPlayPlayer zoneState = controller.getZoneState();
        // Waiting here keeps the volume command from racing the background playlist load. wait
        // releases the lock and rechecks cacheLoading after a notify or after ten seconds.
        synchronized (zoneState.cacheLock) { // the playlist-changed event loads the zone's playlist on a thread
            while (zoneState.cacheLoading) zoneState.cacheLock.wait(10000);
        }

        controller.getZoneState().setVolume(30);
        assertEquals("volume 30", next(group));

        // selecting another zone moves the playlist there and clears it on the old one
        Zone hallZone = zoneOf(controller, hall);
        controller.setCurrentZone2(hallZone, false);
        // The new zone receives the same playlist, index and position that the group was playing.
        assertEquals("play 2 items from 1 at 5000", next(hallZone));
        assertEquals("clear", next(group));
        assertNotNull(controller.getZoneState().getCurrentItem());

        // a zone edited down to no players is deleted
        controller.editZone2(group, new ArrayList<Player>());
        // A count of three again means kitchen and den reappear as zones of their own beside hall.
        assertEquals(3, controller.getAvailableZones2().size());
    }
}

// Stand-in for Amazon's Fling SDK (Fire TV remote players; not served here): discovery of the players in a
// stand-in device list that a test fills (DiscoveryController.PLAYERS).
package com.amazon.whisperplay.fling.media.controller;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryController {
    public interface IDiscoveryListener {
        void playerDiscovered(RemoteMediaPlayer player);

        void playerLost(RemoteMediaPlayer player);

        void discoveryFailure();
    }

    public static final List<RemoteMediaPlayer> PLAYERS = new CopyOnWriteArrayList<>();

    public DiscoveryController(Context context) {
    }

    public void start(IDiscoveryListener listener) {
        for (RemoteMediaPlayer player : PLAYERS) listener.playerDiscovered(player);
    }

    public void stop() {
    }
}

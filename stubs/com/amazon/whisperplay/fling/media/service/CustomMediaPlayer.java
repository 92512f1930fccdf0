// Stand-in for Amazon's Fling SDK (not served here): the player listener and seek mode the Fire TV provider uses.
package com.amazon.whisperplay.fling.media.service;

public interface CustomMediaPlayer {
    interface StatusListener {
        void onStatusChange(MediaPlayerStatus status, long position);
    }

    enum PlayerSeekMode { Absolute, Relative }
}

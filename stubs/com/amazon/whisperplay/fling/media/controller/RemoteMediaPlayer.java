// Stand-in for Amazon's Fling SDK remote player (a Fire TV; not served here): it records the commands it
// gets, answers each at once through its future, and reports the media state it moves to to its listeners.
package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class RemoteMediaPlayer {
    public interface FutureListener<T> {
        void futureIsNow(Future<T> future);
    }

    public static class AsyncFuture<T> extends CompletableFuture<T> {
        public void getAsync(FutureListener<T> listener) {
            listener.futureIsNow(this);
        }
    }

    private final String id, name;
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final List<CustomMediaPlayer.StatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The duration is a fixed 180000 ms here, unlike the Fling SDK, which reports the length of
     * the media loaded on the device.
     */
    private long position, duration = 180000;

    public RemoteMediaPlayer(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getUniqueIdentifier() { return id; }

    public String getName() { return name; }

    public AsyncFuture<Void> addStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.add(listener);
        return done(null);
    }

    public AsyncFuture<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.remove(listener);
        return done(null);
    }

    /**
     * playInBackground is ignored here, where the SDK hands it on to the device.
     */
    public AsyncFuture<Void> setMediaSource(String uri, String metadata, boolean autoPlay, boolean playInBackground) {
        commands.add("source " + uri + " " + metadata);
        position = 0;
        report(MediaState.PreparingMedia);
        return state(autoPlay ? MediaState.Playing : MediaState.ReadyToPlay, "source");
    }

    public AsyncFuture<Void> play() { return state(MediaState.Playing, "play"); }

    public AsyncFuture<Void> pause() { return state(MediaState.Paused, "pause"); }

    public AsyncFuture<Void> stop() { return state(MediaState.Finished, "stop"); }

    public AsyncFuture<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long position) {
        commands.add("seek " + mode + " " + position);
        this.position = mode == CustomMediaPlayer.PlayerSeekMode.Absolute ? position : this.position + position;
        return done(null);
    }

    public AsyncFuture<Long> getDuration() { return done(duration); }

    private AsyncFuture<Void> state(MediaState state, String command) {
        if (!"source".equals(command)) commands.add(command);
        report(state);
        return done(null);
    }

    private void report(MediaState state) {
        for (CustomMediaPlayer.StatusListener l : listeners) l.onStatusChange(new MediaPlayerStatus(state, MediaPlayerStatus.MediaCondition.Good), position);
    }

    private static <T> AsyncFuture<T> done(T value) {
        AsyncFuture<T> f = new AsyncFuture<>();
        f.complete(value);
        return f;
    }
}

package unnamed;

import com.qualcomm.qce.allplay.controllersdk.MediaItem;

import java.util.List;

/** Where an AllPlay zone's playback stands (playlist, item, position, modes, paused), so another zone can take it over. */
public class PlaybackSnapshot {
    private PlaybackQueue playlistCache = new PlaybackQueue();
    private int indexPlaying;
    private long playerPosition;
    private int loopMode;
    private int shuffleMode;
    private boolean paused;

    public PlaybackQueue getPlaylistCache() { return playlistCache; }

    public void setPlaylistCache(PlaybackQueue playlistCache) { this.playlistCache = playlistCache != null ? playlistCache : new PlaybackQueue(); }

    public int getIndexPlaying() { return indexPlaying; }

    public void setIndexPlaying(int indexPlaying) { this.indexPlaying = indexPlaying; }

    public long getPlayerPosition() { return playerPosition; }

    public void setPlayerPosition(long playerPosition) { this.playerPosition = playerPosition; }

    /** The app's repeat mode: 0 off, 1 one, 2 all. */
    public int getLoopMode() { return loopMode; }

    public void setLoopMode(int loopMode) { this.loopMode = loopMode; }

    /** The app's shuffle mode: 0 off, 1 on. */
    public int getShuffleMode() { return shuffleMode; }

    public void setShuffleMode(int shuffleMode) { this.shuffleMode = shuffleMode; }

    public boolean isPaused() { return paused; }

    public void setPaused(boolean paused) { this.paused = paused; }

    /** The item at the playing index, or null. */
    public MediaItem getCurrentItem() {
        List<MediaItem> items = playlistCache.getMediaItems();
        return items != null && indexPlaying >= 0 && indexPlaying < items.size() ? items.get(indexPlaying) : null;
    }
}

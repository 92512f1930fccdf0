/*
 * Abstract base for a media player. Subclasses implement item handling, playback, volume and
 * release, while the base holds one Listener for prepared, completed and error events.
 */
package unnamed;

public abstract class PlaybackController
{
    /**
     * Null until setListener runs; the base class itself never calls it.
     */
    public Listener listener;
    
    public abstract void addItem(final MediaRequest mediaRequest);
    
    public abstract void pause();
    
    public abstract MediaRequest findItem(final String s);
    
    public abstract int getVolume();
    
    public abstract boolean isPlaying();
    
    public abstract boolean isReady();
    
    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onReset() {
    }
    
    public abstract void seek(final MediaRequest mediaRequest);
    
    public abstract void putExtra(final String s, final Object o);
    
    public abstract void stop();
    
    public abstract void play(final MediaRequest mediaRequest);
    
    /**
     * By default, resuming only means release(true). Override it if resuming needs more work.
     */
    public void resume() {
        this.release(true);
    }
    
    public abstract void setVolume(final int n);
    
    public abstract void setItemEnabled(final MediaRequest mediaRequest, final boolean b);
    
    public void setListener(final Listener listener) {
        this.listener = listener;
    }
    
    public abstract void release(final boolean b);
    
    public abstract void stop2();
    
    /**
     * Callbacks that the controller's listener receives.
     */
    public interface Listener
    {
        void onCompleted();
        
        void onError();
        
        void onPrepared();
    }
}

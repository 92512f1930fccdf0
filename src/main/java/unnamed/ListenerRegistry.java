/*
 * Collects playback event listeners into one set per event kind, then passes itself to
 * RegisteredListeners in build. Each add method wraps the listener and its Executor in an
 * ExecutorHandle, adds it to that event's set and returns this, so calls can be chained. The
 * static getters return the live fields of a given registry. releaseListeners and renderListeners
 * have no add method in this class and are reachable only through their getters.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public final class ListenerRegistry {

    /**
     * Set by setSource and read by getSource; it stays null if setSource is never called.
     */
    public RegistrySource source;

    /**
     * Raw-typed sets of ExecutorHandle. Whether adding the same listener and executor twice keeps
     * one entry or two depends on how ExecutorHandle defines equality.
     */
    public final Set releaseListeners = new HashSet();

    public final Set startListeners = new HashSet();

    public final Set progressListeners = new HashSet();

    public final Set prepareListeners = new HashSet();

    public final Set seekListeners = new HashSet();

    public final Set bufferListeners = new HashSet();

    public final Set playListeners = new HashSet();

    public final Set stopListeners = new HashSet();

    public final Set completeListeners = new HashSet();

    public final Set renderListeners = new HashSet();

    public final Set readyListeners = new HashSet();

    public final Set errorListeners = new HashSet();

    public final Set resumeListeners = new HashSet();

    public final Set pauseListeners = new HashSet();

    /**
     * The static accessors take the registry as a parameter and return its set itself, so anything
     * added through them is seen by this registry.
     */
    public static Set getPlayListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.playListeners;
    }

    public static Set getPauseListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.pauseListeners;
    }

    public static Set getResumeListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.resumeListeners;
    }

    public static Set getStartListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.startListeners;
    }

    public static Set getReadyListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.readyListeners;
    }

    public static Set getPrepareListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.prepareListeners;
    }

    public static RegistrySource getSource(ListenerRegistry listenerRegistry) {
        return listenerRegistry.source;
    }

    public static Set getProgressListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.progressListeners;
    }

    public static Set getCompleteListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.completeListeners;
    }

    public static Set getErrorListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.errorListeners;
    }

    public static Set getBufferListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.bufferListeners;
    }

    public static Set getSeekListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.seekListeners;
    }

    public static Set getStopListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.stopListeners;
    }

    public static Set getReleaseListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.releaseListeners;
    }

    public static Set getRenderListeners(ListenerRegistry listenerRegistry) {
        return listenerRegistry.renderListeners;
    }

    /**
     * Pairs the listener with its executor in a single ExecutorHandle, so both are stored as one
     * set entry.
     */
    public final ListenerRegistry addProgressListener(ProgressListener listener, Executor executor) {
        this.progressListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addCompleteListener(CompleteListener listener, Executor executor) {
        this.completeListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addErrorListener(ErrorListener listener, Executor executor) {
        this.errorListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addBufferListener(BufferListener listener, Executor executor) {
        this.bufferListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addSeekListener(SeekListener listener, Executor executor) {
        this.seekListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addStopListener(StopListener listener, Executor executor) {
        this.stopListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addPlayListener(PlayListener listener, Executor executor) {
        this.playListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addPauseListener(PauseListener listener, Executor executor) {
        this.pauseListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addResumeListener(ResumeListener listener, Executor executor) {
        this.resumeListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addStartListener(StartListener listener, Executor executor) {
        this.startListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addReadyListener(ReadyListener listener, Executor executor) {
        this.readyListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    public final ListenerRegistry addPrepareListener(PrepareListener listener, Executor executor) {
        this.prepareListeners.add(new ExecutorHandle(listener, executor));
        return this;
    }

    /**
     * Replaces any earlier source; a null argument is stored as given.
     */
    public final ListenerRegistry setSource(RegistrySource source) {
        this.source = source;
        return this;
    }

    /**
     * Passes this registry itself, not a copy of its sets, to RegisteredListeners; the second
     * argument is always null here.
     */
    public final RegisteredListeners build() {
        return new RegisteredListeners(this, null);
    }
}

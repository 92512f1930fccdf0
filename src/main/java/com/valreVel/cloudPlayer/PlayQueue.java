/*
 * Abstract base for a play queue that persists itself to the app-private file "PlayQueue" through
 * Java serialization and reports changes to a listener on a Handler. Here it stores only the
 * repeat mode and shuffle flag, each nullable to mean "not chosen yet". Its navigation and item
 * methods return false or null, so it has no items to move through. A Context must be attached
 * before save, and notifications are delivered only after setListener supplies both a handler and
 * a listener. Public state changes and listener posts happen under mLock.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import unnamed.MediaItem2;

abstract public class PlayQueue implements Serializable {
	private static final long serialVersionUID = 0;

	public Object mLock = new Object();
	public Context mContext = null;
	
	private Handler mEventHandler = null;
	private PlayQueueListener mEventListener = null;
	/**
	 * Null means the default was never overridden; on disk that is written as -1.
	 */
	private Integer mRepeatMode = null;
	private Boolean mShuffleEnabled = null;
	
	public static boolean delete(final Context context) {
		// Returns false when no saved queue exists or the file cannot be removed.
		return context.getFileStreamPath("PlayQueue").delete();
	}

	/**
	 * Returns null when nothing was saved or the file cannot be read or cast to a PlayQueue.
	 */
	public static PlayQueue load(final Context context) {
	    FileInputStream fis = null;
	    ObjectInputStream ois = null;
	    try {
	        fis = context.openFileInput("PlayQueue");
	        ois = new ObjectInputStream(fis);
	        PlayQueue pq = (PlayQueue)ois.readObject();
	        return pq;
	    } catch(FileNotFoundException e) {
            // no saved queue
	    } catch (Exception e) {
	        Log.e("PlayQueue", "restoreFromFile error", e);
	    } finally {
	        // If opening failed, ois or fis is still null and the resulting NullPointerException
	        // is swallowed here.
	        try { ois.close(); } catch(Exception e) { }
	        try { fis.close(); } catch(Exception e) { }
	    }
	    return null;
	}
	
	private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Field initializers do not run when a Serializable class is deserialized, so the lock
		// must be recreated before any synchronized method is used.
		mLock = new Object();
		// Stream layout is two ints: repeat mode, then shuffle as 1 or 0, with -1 meaning unset.
		int repeatMode = in.readInt();
		if (repeatMode != -1)
			mRepeatMode = repeatMode;
		int shuffleEnabled = in.readInt();
		if (shuffleEnabled != -1)
			mShuffleEnabled = shuffleEnabled != 0;
	}
	
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		synchronized (mLock) {
			// For example, unset repeat with shuffle on writes -1 then 1.
			out.writeInt(mRepeatMode == null ? -1 : mRepeatMode);
			out.writeInt(mShuffleEnabled == null ? -1 : mShuffleEnabled ? 1 : 0);
		}
	}

	public boolean supportsRepeat() { return false; }

	public boolean supportsShuffle() {
		return false;
	}

	public boolean canSkipNext() { return false; }

	public boolean canSkipPrevious() { return false; }

	public boolean skipToPrevious() { return false; }

	public MediaItem2 getCurrentItem() {
		return null;
	}

	public MediaItem2 getNextItem() {
		return null;
	}

	public int getRepeatMode() {
		synchronized (mLock) {
			// An unset repeat mode reads as 0.
			return mRepeatMode == null ? 0 : mRepeatMode;
		}
	}

	public boolean hasDefaultRepeatMode() {
		synchronized (mLock) {
			return mRepeatMode == null;
		}
	}

	public boolean hasDefaultShuffle() {
		synchronized (mLock) {
			return mShuffleEnabled == null;
		}
	}

	public boolean isShuffleEnabled() {
		synchronized (mLock) {
			return mShuffleEnabled == null ? false : mShuffleEnabled;
		}
	}

	/**
	 * In this class this notifies nothing and returns false, because advance only posts when
	 * immediate is true.
	 */
	public boolean skipToNext() {
		return playNext(false);
	}

	/**
	 * Never moves to another item; with immediate true it only posts an end-of-queue callback.
	 * playNext passes event 2.
	 */
	public boolean advance(int event, boolean immediate) {
		if (immediate)
			notifyEndOfQueue();
		return false;
	}

	public boolean playNext(boolean immediate) {
		return advance(2, immediate);
	}

	/**
	 * The listener is read under the lock and captured, so a later setListener does not change
	 * which listener this post calls. Without both a handler and a listener the event is dropped.
	 */
	public void notifyEvent(final int event, final boolean immediate) {
		synchronized (mLock) {
			final PlayQueueListener listener = mEventListener;
			if (mEventHandler != null && listener != null)
				mEventHandler.post(new Runnable() { public void run() { listener.onCurrentItemChanged(event, immediate); }});
		}
	}

	public void notifyEndOfQueue() {
		synchronized (mLock) {
			final PlayQueueListener listener = mEventListener;
			if (mEventHandler != null && listener != null)
				mEventHandler.post(new Runnable() { public void run() { listener.onEndOfQueue(); }});
		}
	}

	public void notifyQueueBecameEmpty() {
		synchronized (mLock) {
			final PlayQueueListener listener = mEventListener;
			if (mEventHandler != null && listener != null)
				mEventHandler.post(new Runnable() { public void run() { listener.onQueueBecameEmpty(); }});
		}
	}

	public void notifyQueueChanged() {
		synchronized (mLock) {
			final PlayQueueListener listener = mEventListener;
			if (mEventHandler != null && listener != null)
				mEventHandler.post(new Runnable() { public void run() { listener.onQueueChanged(); }});
		}
	}
	
	public boolean isPlayingRemotely() {
		return false;
	}
	
	/**
	 * This overwrites any earlier saved queue. It returns false on any write failure and throws if
	 * attach was never called, which also applies to restored queues.
	 */
	public boolean save() {
	    if (mContext == null)
	    	throw new IllegalStateException("attach must be called before save");
	    FileOutputStream fos = null;
	    ObjectOutputStream oos = null;
	    try {
			fos = mContext.openFileOutput("PlayQueue", Context.MODE_PRIVATE);
	        oos = new ObjectOutputStream(fos);
	        // Runs this class's private writeObject hook for the repeat and shuffle fields.
	        oos.writeObject(this);
	        return true;
	    } catch (Exception e) {
	        Log.e("PlayQueue", "saveToFile error", e);
	    } finally {
	        try { oos.close(); } catch(Exception e) { }
	        try { fos.close(); } catch(Exception e) { }
	    }
	    return false;
	}
	
	public void attach(Context context) {
		synchronized (mLock) {
			mContext = context;
		}
	}

	public void setListener(Handler h, PlayQueueListener l) {
		synchronized (mLock) {
			mEventHandler = h;
			mEventListener = l;
		}
	}
	
	public void setRepeatMode(int mode) {
		synchronized (mLock) {
        	if (mode == 3)
        		mode = 2; // mode 3 is stored as 2
			mRepeatMode = mode;
		}
	}
	
	public boolean setShuffleEnabled(boolean enabled) {
		synchronized (mLock) {
			// Turning shuffle off while unset records an explicit false and reports no change.
			// Turning it on while unset falls through: isShuffleEnabled gives false, so true is
			// stored and true returned.
			if (mShuffleEnabled == null && !enabled) {
				mShuffleEnabled = false;
				return false;
			}
			// Reentrant, because Java monitors let this thread take mLock again. The result is
			// true only when the effective value changes.
			if (isShuffleEnabled() == enabled)
				return false;
			mShuffleEnabled = enabled;
			return true;
		}
	}
	
	/**
	 * Callbacks run on the thread of the Handler passed to setListener.
	 */
	public interface PlayQueueListener {
		public void onCurrentItemChanged(int reason, boolean notify);
		public void onQueueChanged();
		public void onEndOfQueue();
		public void onQueueBecameEmpty();
	}
}

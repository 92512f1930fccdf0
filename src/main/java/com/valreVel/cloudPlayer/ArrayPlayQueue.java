/*
 * Keeps a playback queue of item ids in insertion order, a TreeMap of runs that records which
 * MediaDomain class each stretch of ids belongs to, a cache of loaded MediaItem2 objects keyed by
 * insertion index, and an optional shuffleIndex that maps play-order positions to insertion
 * indices. Public methods take play-order positions and translate them through shuffleIndex when
 * it is set. They hold mLock while editing the id list, domain runs, cache and shuffle array
 * together, so the four stay aligned. Edits end by notifying weakly held RecyclerView adapters and
 * the PlayQueue listener, and mContext must be set before setListener or any loading. QueueAdapter
 * shows the queue and loads uncached rows on a background thread, a local broadcast receiver drops
 * deleted media store items, and custom serialization persists ids, runs, position and shuffle
 * order.
 */
package com.valreVel.cloudPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.ColorUtils;
import unnamed.CrashReporter;
import unnamed.IoUtils;
import unnamed.ItemTouchViewHolder;
import unnamed.MediaDomain;
import unnamed.MediaItem2;
import androidx.core.view.MotionEventCompat;
import unnamed.StartDragListener;
import unnamed.ThemeUtils;

public class ArrayPlayQueue extends PlayQueue {

    /**
     * Item ids in insertion order; domain map keys, cache keys and shuffleIndex values all refer
     * to indices in this list.
     */
    private ArrayList<Object> itemIds = null;
    /**
     * Loaded items keyed by insertion index, not play-order position; entries are shifted on every
     * insert and remove, so a missing key only means the item has not been loaded yet.
     */
    private HashMap<Integer, MediaItem2> itemCache = null;
    /**
     * When non-null, slot i holds the insertion index of the i-th item in play order and its
     * length equals the item count; null means play order equals insertion order.
     */
    private int[] shuffleIndex = null;
    /**
     * Position in play order, so with shuffle on it indexes shuffleIndex rather than itemIds.
     */
    private int currentPos = 0;
    /**
     * MediaDomain instances created on demand by getMediaDomain and keyed by class name, so each
     * domain class is constructed once per queue unless construction fails.
     */
    private HashMap<String, MediaDomain> domainMap = null;
    /**
     * Each key is the insertion index where a run of ids from one domain starts, and floorValue
     * finds an item's domain from the nearest key at or below it. Example: {0: A, 5: B} puts items
     * 0-4 in A and 5 onward in B.
     */
    private TreeMap<Integer, String> itemDomainMap = null;
    private BroadcastReceiver intentReceiver = null;
    /**
     * This thread and both handlers are created by setListener with a non-null listener and
     * dropped when the listener is cleared.
     */
    private HandlerThread handlerThread = null;
    private Handler backHandler = null;
    private Handler mainHandler = null;
    private RecyclerView.Adapter adapter = null;
    /**
     * Adapters are held weakly so the queue does not keep a discarded list alive; cleared
     * references are pruned while notifying.
     */
    private ArrayList<WeakReference<RecyclerView.Adapter>> observers = null;

    /**
     * Java serialization does not run this constructor, which is why readObject calls
     * initCollections itself.
     */
    public ArrayPlayQueue() {
        initCollections();
    }

    /**
     * Every id starts in clazz's domain, recorded as a single run at index 0; currentPos is stored
     * without a bounds check.
     */
    public ArrayPlayQueue(Collection<? extends Object> itemIds, int currentPos, Class clazz) {
        this();
        this.itemIds.addAll(itemIds);
        itemDomainMap.put(0, clazz.getName());
        this.currentPos = currentPos;
    }

    public ArrayPlayQueue(Collection<? extends Object> itemIds, Collection<MediaItem2> itemCache,
                          int currentPos, Class clazz) {
        this(itemIds, currentPos, clazz);
        int i = 0;
        // Cached items are keyed 0, 1, 2 and so on in iteration order, so this collection must
        // list items in the same order as itemIds for the cache to match.
        for (MediaItem2 item : itemCache) {
            this.itemCache.put(i++, item);
        }
    }

    @Override
    public boolean supportsShuffle() {
        return true;
    }

    @Override
    public boolean supportsRepeat() {
        return true;
    }

    public void insertItems(int pos, Collection<? extends Object> itemIds,
                            Class clazz) {
        synchronized (mLock) {
            // Bounds include the size itself, which means append.
            int length = getSize();
            if (pos < 0 || pos > length) {
                throw new ArrayIndexOutOfBoundsException(pos);
            }
            // An insert into an empty queue or at the end goes through appendItems, which sends
            // its own notifications, so only the middle-insert branch notifies here.
            if (length == 0 || pos == length) {
                appendItems(itemIds, clazz);
            } else {
                insertItemsWithDomain(pos, itemIds, clazz.getName());
                notifyAdapters();
                notifyQueueChanged();
            }
        }
    }

    public void appendItems(Collection<? extends Object> itemIds,
                            Class clazz) {
        synchronized (mLock) {
            // The old size is the insertion index of the first appended id.
            int pos = getSize();
            int count = itemIds.size();
            // Domain of the current last item, or null for an empty queue; a new run starts only
            // when the class differs. Example: map {0: A} with 4 items, appending 2 ids of B adds
            // 4: B, while appending more A ids leaves the map unchanged.
            String name = floorValue(itemDomainMap, pos);
            this.itemIds.addAll(itemIds);
            // if last mapped domain doesn't match, just add a new one
            if (name == null || !name.equals(clazz.getName())) {
                itemDomainMap.put(pos, clazz.getName());
            }
            // Old shuffle slots are copied unchanged and the appended items go to the end of play
            // order, unshuffled, in insertion order.
            if (shuffleIndex != null) {
                int[] newShuffleIndex = new int[getSize()];
                for (int i = 0; i < shuffleIndex.length; i++) {
                    newShuffleIndex[i] = shuffleIndex[i];
                }
                // add new values for new items
                for (int i = pos; i < pos + count; i++) {
                    newShuffleIndex[i] = i;
                }
                shuffleIndex = newShuffleIndex;
            }
            notifyAdapters();
            notifyQueueChanged();
        }
    }

    /**
     * Shared by insertItems and moveItem; it updates ids, domain runs, cache keys and shuffleIndex
     * but sends no notifications, leaving that to callers.
     */
    public final void insertItemsWithDomain(int pos, Collection<? extends Object> itemIds,
                                            String className) {
        synchronized (mLock) {
            // pos must always be valid here, so something should map
            String name = floorValue(itemDomainMap, pos);
            if (name == null) {
                throw new IllegalStateException("missing mapping");
            }
            int count = itemIds.size();
            this.itemIds.addAll(pos, itemIds);
            // Runs starting at or before pos are kept, and the run around pos is split when the
            // new ids belong to another domain. Example: {0: A, 5: B}, inserting 2 ids of C at 3
            // gives {0: A, 3: C, 5: A} here and the loop below adds 7: B, so old items 3-4 keep
            // domain A at 5-6.
            TreeMap<Integer,String> newMap = new TreeMap<>(itemDomainMap.headMap(pos, true));
            // if the domain changed, add mapping for new items and after (if it wasn't a end-insert)
            if (!name.equals(className)) {
                newMap.put(pos, className);
                newMap.put(pos + count, name);
            }
            // add old mapping for all higher items (if any)
            Map.Entry<Integer,String> entry = itemDomainMap.higherEntry(pos);
            while(entry != null) {
                Integer i = entry.getKey();
                newMap.put(i + count, entry.getValue());
                entry = itemDomainMap.higherEntry(i);
            }
            itemDomainMap = newMap;
            // shift up cache entries >= pos
            for (int i = getSize() - 1; i >= pos + count; i--) {
                if (itemCache.containsKey(i - count)) {
                    itemCache.put(i, itemCache.remove(i - count));
                } else {
                    itemCache.remove(i);
                }
            }
            // Shuffle values are insertion indices, so those at or above pos rise by count; slots
            // at or after pos move up by count, and the new items take slots pos to pos+count-1
            // pointing at themselves. Example: [2, 0, 1] with one id inserted at 1 becomes [3, 1,
            // 0, 2].
            if (shuffleIndex != null) {
                int[] newShuffleIndex = new int[getSize()];
                for (int i = 0; i < shuffleIndex.length; i++) {
                    // if pos insert was recorded, update its value
                    int newPos = shuffleIndex[i];
                    if (newPos >= pos) {
                        newPos += count;
                    }
                    if (i < pos) {
                        newShuffleIndex[i] = newPos;
                    } else {
                        newShuffleIndex[i + count] = newPos;
                    }
                }
                // add new values for new items
                for (int i = pos; i < pos + count; i++) {
                    newShuffleIndex[i] = i;
                }
                shuffleIndex = newShuffleIndex;
            }
        }
    }

    /**
     * The same pos value serves as the play-order slot and as the itemIds index once it reaches
     * insertItemsWithDomain.
     */
    public void addAfterCurrent(Collection<? extends Object> itemIds,
                                Class clazz) {
        synchronized (mLock) {
            int pos;
            if (getSize() == 0) {
                pos = 0;
            } else {
                pos = currentPos + 1;
            }
            insertItems(pos, itemIds, clazz);
        }
    }

    /**
     * Observers are compared by identity, so registering the same adapter twice keeps one entry;
     * the list is created on first use.
     */
    public final void addObserver(RecyclerView.Adapter observer) {
        if (this.observers == null) {
            this.observers = new ArrayList<>();
        } else {
            for(WeakReference<RecyclerView.Adapter> ref : this.observers) {
                RecyclerView.Adapter existing = ref.get();
                if (existing == observer) {
                    return;
                }
            }
        }
        this.observers.add(new WeakReference<>(observer));
    }

    /**
     * Returns only an already cached item, or null, and never asks a domain to load, which lets
     * bindItem run on the UI thread without blocking.
     */
    public MediaItem2 getItemAt(int pos) {
        synchronized (mLock) {
            if (pos < 0 || pos >= getSize()) {
                throw new ArrayIndexOutOfBoundsException(pos);
            }
            if (shuffleIndex != null) {
                pos = shuffleIndex[pos];
            }
            return itemCache.get(pos);
        }
    }

    public int getCurrentPosition() {
        synchronized (mLock) {
            return currentPos;
        }
    }

    /**
     * On a cache miss the item's domain is asked to load the id; a null result is not cached, so
     * the next call tries again.
     */
    public MediaItem2 loadItemAt(int pos) {
        synchronized (mLock) {
            MediaItem2 out;
            if (mContext == null) {
                throw new IllegalStateException("setContext must be called before getItem");
            }
            if (pos < 0 || pos >= getSize()) {
                throw new ArrayIndexOutOfBoundsException(pos);
            }
            if (shuffleIndex != null) {
                pos = shuffleIndex[pos];
            }
            out = itemCache.get(pos);
            if (out == null) {
                // The domain lookup uses the insertion index, matching the domain map's keys.
                MediaDomain domain = getMediaDomain(pos);
                if (domain != null) {
                    out = domain.getItem(itemIds.get(pos));
                    if (out != null) {
                        itemCache.put(pos, out);
                    }
                }
            }
            return out;
        }
    }

    /**
     * Translates a play-order position to its stored id; the adapter derives its stable row ids
     * from this.
     */
    public final Object getItemIdAt(int pos) {
        synchronized (mLock) {
            if (pos < 0 || pos >= getSize()) {
                throw new ArrayIndexOutOfBoundsException(pos);
            }
            if (shuffleIndex != null) {
                pos = shuffleIndex[pos];
            }
            return itemIds.get(pos);
        }
    }

    /**
     * Collects, in play order, the ids whose domain class name matches clazz. Each position is
     * translated to its insertion index before the run lookup because the map is keyed by
     * insertion index, and getItemIdAt reenters the same monitor, which Java allows.
     */
    public Object[] getItemsByDomain(Class clazz) {
        ArrayList<Object> out = new ArrayList<>();
        String className = clazz.getName();
        synchronized (mLock) {
            for (int i = 0; i < getSize(); i++) {
                String name = floorValue(itemDomainMap, shuffleIndex != null ? shuffleIndex[i] : i);
                if (name == null) {
                    throw new IllegalStateException("missing mapping");
                }
                if (name.equals(className)) {
                    out.add(getItemIdAt(i));
                }
            }
        }
        return out.toArray(new Object[out.size()]);
    }

    /**
     * Takes an insertion index. The domain is built reflectively from its class name with the
     * first public constructor, passed the context, and then cached; on any exception the error is
     * reported and logged and null is returned, so a later call retries construction.
     */
    public final MediaDomain getMediaDomain(final int pos) {
        synchronized (mLock) {
            String domainName = floorValue(itemDomainMap, pos);
            MediaDomain out = null;
            if (domainName != null) {
                out = domainMap.get(domainName);
                if (out == null) {
                    try {
                        Class<?> clazz = Class.forName(domainName);
                        Constructor<?>[] constructors = clazz.getConstructors();
                        out = (MediaDomain) constructors[0].newInstance(mContext);
                        if (out != null) {
                            domainMap.put(domainName, out);
                        } else {
                            Log.e("ArrayPlayQueue", "getMediaDomain: newInstance failed");
                        }
                    } catch (Exception e) {
                        // A failure inside the crash reporter is swallowed so the original error
                        // still reaches the log.
                        try {
                            CrashReporter.getInstance().recordException(e);
                        } catch (Exception ignored) {
                        }
                        Log.e("ArrayPlayQueue", "error loading MediaDomain class: " + domainName, e);
                    }
                }
            } else {
                Log.e("ArrayPlayQueue", "getMediaDomain: error getting mapped value for pos=" + pos);
            }
            return out;
        }
    }

    /**
     * Used by the no-argument constructor and readObject; shuffleIndex, observers and handlers are
     * left as they are.
     */
    public final void initCollections() {
        itemIds = new ArrayList<>();
        domainMap = new HashMap<>();
        itemDomainMap = new TreeMap<>();
        itemCache = new HashMap<>();
    }

    /**
     * Implemented as a removal followed by reinsertion at toPosition, carrying the id's domain
     * name and cached item so the moved item keeps its domain and needs no reload.
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        synchronized (mLock) {
            int length = getSize();
            if (fromPosition < 0 || fromPosition > length) {
                throw new ArrayIndexOutOfBoundsException(fromPosition);
            }
            if (toPosition < 0 || toPosition > length) {
                throw new ArrayIndexOutOfBoundsException(toPosition);
            }

            RemovedItem removedItem = removeItemInternal(fromPosition);
            insertItemsWithDomain(toPosition, Arrays.asList(removedItem.itemId), removedItem.domainName);
            // The cached item goes back under toPosition after insertItemsWithDomain has shifted
            // the cache, since that shift leaves the new slot empty.
            if (removedItem.cachedItem != null) {
                itemCache.put(toPosition, removedItem.cachedItem);
            }

            // adjust current position if it changed
            if (fromPosition == currentPos) {
                // The current item follows its own move. Example for the branches below: current
                // 3, moving 5 to 1 shifts current to 4; moving 1 to 5 shifts it to 2; moving
                // between two positions both above current changes nothing.
                currentPos = toPosition;
            } else if (fromPosition > currentPos && toPosition <= currentPos) {
                // moving an item up past the current position
                currentPos++;
            } else if (fromPosition < currentPos && toPosition >= currentPos) {
                // moving an item down past the current position
                currentPos--;
            }

            // A single move notification lets adapters animate the change instead of rebinding
            // every row.
            notifyItemsMoved(fromPosition, toPosition);
            notifyQueueChanged();
        }
    }

    /**
     * An explicit iterator is used so cleared weak references can be removed during the pass.
     */
    public final void notifyAdapters() {
        if (this.observers == null) {
            return;
        }
        for (Iterator<WeakReference<RecyclerView.Adapter>> it = this.observers.iterator(); it.hasNext(); ) {
            RecyclerView.Adapter adapter = it.next().get();
            if (adapter == null) {
                it.remove();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public final void notifyItemsMoved(int fromPosition, int toPosition) {
        if (this.observers == null) {
            return;
        }
        for (Iterator<WeakReference<RecyclerView.Adapter>> it = this.observers.iterator(); it.hasNext(); ) {
            RecyclerView.Adapter adapter = it.next().get();
            if (adapter == null) {
                it.remove();
            } else {
                adapter.notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    public void removeItem(int pos) {
        synchronized (mLock) {
            int length = getSize();
            if (pos < 0 || pos > length) {
                throw new ArrayIndexOutOfBoundsException(pos);
            }
            // Whether the current item is the one going away must be known before indices shift.
            boolean deleted = (currentPos == pos);

            removeItemInternal(pos);
            if (deleted) {
                // After removing the current item, currentPos already names its successor; it
                // steps back only when the removed item was last. Example: size 5, current 4
                // removed, new size 4 equals currentPos, so it becomes 3.
                if ((length = getSize()) == 0) {
                    notifyQueueBecameEmpty();
                } else {
                    if (currentPos == length) { // removed the last item
                        currentPos--;
                    }
                    notifyEvent(4, false);
                }
            } else if (pos < currentPos) {  // adjust current entry
                // Removing an earlier item moves the current one down a slot; example: current 4,
                // removing 2 gives 3.
                currentPos--;
            }
            notifyAdapters();
            notifyQueueChanged();
        }
    }

    /**
     * Takes a play-order position and returns what was removed so moveItem can reinsert it; no
     * notifications are sent here.
     */
    public final RemovedItem removeItemInternal(int pos) {
        RemovedItem out;
        synchronized (mLock) {
            if (shuffleIndex != null) {
                // The slot is dropped and every value above the removed insertion index is
                // decremented so values keep indexing the shorter list. Example: [3, 1, 0, 2]
                // removing slot 1, insertion index 1, gives [2, 0, 1].
                int origPos = shuffleIndex[pos];
                // also remove from the shuffle index
                int[] newShuffleIndex = new int[shuffleIndex.length - 1];
                // adjust the index for all entries > deleted
                for (int i = 0, j = 0; i < shuffleIndex.length; i++) {
                    if (i == pos)
                        continue;
                    int newPos = shuffleIndex[i];
                    if (newPos > origPos) {
                        newPos--;
                    }
                    newShuffleIndex[j++] = newPos;
                }
                shuffleIndex = newShuffleIndex;
                // From here on pos is the insertion index.
                pos = origPos;
            }
            // build new domain map
            final TreeMap<Integer, String> newMap;
            // Runs that start strictly below pos are unaffected by the removal.
            if (pos > 0) {
                newMap = new TreeMap<>(itemDomainMap.headMap(pos));
            } else {
                newMap = new TreeMap<>();
            }
            // keep the mapping at pos if the next item shares the removed item's domain
            if (pos + 1 < getSize()) {
                // get rather than floorValue, because only a run starting exactly at pos can lose
                // its start key. Example: {0: A, 3: B} with 6 items, removing 3 keeps 3: B because
                // item 4 is also B.
                String oldName = itemDomainMap.get(pos);
                if (oldName != null && oldName.equals(floorValue(itemDomainMap, pos + 1))) {
                    newMap.put(pos, oldName);
                }
            }
            // adjust entries above removed item
            Map.Entry<Integer,String> entry = itemDomainMap.higherEntry(pos);
            while(entry != null) {
                Integer i = entry.getKey();
                newMap.put(i - 1, entry.getValue());
                entry = itemDomainMap.higherEntry(i);
            }
            // save domain name for the deleted item
            String domainName = floorValue(itemDomainMap, pos);
            if (domainName == null) {
                throw new IllegalStateException("missing mapping");
            }
            itemDomainMap = newMap;
            // remove item
            Object itemId = itemIds.remove(pos);
            if (itemId == null) {
                throw new IllegalStateException("null itemId");
            }
            MediaItem2 cachedItem = itemCache.remove(pos);
            // adjust indexes above removed item in cache
            while (pos < getSize()) {
                if (itemCache.containsKey(pos + 1)) {
                    itemCache.put(pos, itemCache.remove(pos + 1));
                } else {
                    itemCache.remove(pos);
                }
                pos++;
            }
            out = new RemovedItem(itemId, domainName, cachedItem);
        }
        return out;
    }

    /**
     * Carries an item out of removeItemInternal so moveItem can reinsert it with the same domain
     * and cached item.
     */
    public static class RemovedItem {
        public Object itemId;
        public String domainName;
        public MediaItem2 cachedItem;

        public RemovedItem(Object itemId, String domainName, MediaItem2 cachedItem) {
            this.itemId = itemId;
            this.domainName = domainName;
            this.cachedItem = cachedItem;
        }
    }

    /**
     * Returns right after removing so the for-each loop never continues over a list it has
     * changed, which would throw ConcurrentModificationException.
     */
    public final void removeObserver(RecyclerView.Adapter observer) {
        if (this.observers == null) {
            return;
        }
        for(WeakReference<RecyclerView.Adapter> ref : this.observers) {
            RecyclerView.Adapter existing = ref.get();
            if (existing == observer) {
                this.observers.remove(ref);
                return;
            }
        }
    }

    @Override
    public boolean canSkipNext() {
        return true;
    }

    /**
     * Returns false without notifying when pos is already current. The event code is 1 for the
     * item just before, 2 for the one just after and 5 for any other jump.
     */
    public boolean setCurrentPosition(int pos) {
        synchronized (mLock) {
            if (pos < 0 || pos >= getSize()) {
                throw new ArrayIndexOutOfBoundsException(pos);
            }
            if (pos == currentPos) {
                return false;
            }
            int event = 5;
            if (pos == currentPos - 1) {
                event = 1;
            } else if (pos == currentPos + 1) {
                event = 2;
            }
            currentPos = pos;
            notifyEvent(event, true);
            notifyAdapters();
            return true;
        }
    }

    @Override
    public boolean canSkipPrevious() {
        return true;
    }

    public int getSize() {
        synchronized (mLock) {
            return itemIds.size();
        }
    }

    /**
     * Up to two items on each side of the current one are loaded too, so neighbours are cached
     * before they are shown. Example: currentPos 0 in a queue of 10 loads 0, 1 and 2; an empty
     * queue returns null.
     */
    @Override
    public MediaItem2 getCurrentItem() {
        synchronized (mLock) {
            MediaItem2 out = null;
            // load surrounding items
            for (int i = currentPos - 2; i < Math.min(currentPos + 3, getSize()); i++) {
                if (i >= 0) {
                    MediaItem2 item = loadItemAt(i);
                    if (i == currentPos) {
                        out = item;
                    }
                }
            }
            return out;
        }
    }

    /**
     * Does not wrap around for repeat mode; at the last item it returns null.
     */
    @Override
    public MediaItem2 getNextItem() {
        synchronized (mLock) {
            if (currentPos + 1 >= getSize()) {
                return null;
            }
            return loadItemAt(currentPos + 1);
        }
    }

    /**
     * At the end of the queue, unless repeat mode is 2, it returns false and reports end of queue
     * only when advancing is true; in repeat mode 2 it wraps to 0 and, with shuffle on, draws a
     * new play order first.
     */
    @Override
    public boolean advance(int event, boolean advancing) {
        Log.d("ArrayPlayQueue", "next advancing=" + advancing);
        synchronized (mLock) {
            if (currentPos < getSize() - 1) {
                currentPos++;
                notifyEvent(event, !advancing);
                notifyAdapters();
            } else {
                if (getRepeatMode() != 2) {
                    if (advancing) {
                        notifyEndOfQueue();
                    }
                    return false;
                }
                currentPos = 0;
                if (isShuffleEnabled()) {
                    // A fresh order replaces the old one, so position 0 refers to whichever item
                    // lands first.
                    shuffleIndex = IoUtils.shuffledIndices(getSize());
                }
                notifyEvent(event, !advancing);
                notifyAdapters();
            }
            return true;
        }
    }

    @Override
    public boolean skipToPrevious() {
        synchronized (mLock) {
            if (currentPos > 0) {
                currentPos--;
                notifyEvent(1, true);
                notifyAdapters();
                return true;
            }
            return false;
        }
    }

    @Override
    public void setListener(Handler handler, PlayQueueListener listener) {
        synchronized (mLock) {
            // The base listener is stored before the context check, so it is set even when the
            // check throws.
            super.setListener(handler, listener);
            if (mContext == null) {
                throw new IllegalStateException("setContext must be called before getItem");
            }
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            // Clearing the listener releases the receiver and thread and empties the item cache;
            // items reload on demand afterwards.
            if (listener == null) {
                if (intentReceiver != null) {
                    localBroadcastManager.unregisterReceiver(intentReceiver);
                    intentReceiver = null;
                }

                itemCache.clear();

                if (handlerThread != null) {
                    handlerThread.quit();
                    handlerThread = null;
                }
                backHandler = null;
                mainHandler = null;
            } else {
                // The null checks make repeated calls with a listener register the receiver and
                // start the thread once.
                if (intentReceiver == null) {
                    intentReceiver = new MediaDeletedReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction( "com.valreVel.action.MEDIA_DELETED" );
                    localBroadcastManager.registerReceiver(intentReceiver, filter);
                }
                if (handlerThread == null) {
                    handlerThread = new HandlerThread("ArrayPlayQueue");
                    handlerThread.start();
                    backHandler = new Handler(handlerThread.getLooper());
                    // The no-argument Handler binds to the looper of the thread calling
                    // setListener.
                    mainHandler = new Handler();
                }
            }
        }
    }

    @Override
    public boolean setShuffleEnabled(boolean enable) {
        synchronized(mLock) {
            // Only acts when the base class accepts the change.
            if (super.setShuffleEnabled(enable)) {
                if (enable) {
                    // The current item's index is swapped into slot 0 so it keeps playing.
                    // Example: currentPos 2 with a new order [1, 2, 0]: index 2 sits in slot 1,
                    // swapping gives [2, 1, 0], and currentPos becomes 0.
                    shuffleIndex = IoUtils.shuffledIndices(getSize());
                    // swap currentpos with position 0
                    for (int i = 0; i < shuffleIndex.length; i++) {
                        if (shuffleIndex[i] == currentPos && i != 0) {
                            int tmp = shuffleIndex[0];
                            shuffleIndex[0] = shuffleIndex[i];
                            shuffleIndex[i] = tmp;
                            break;
                        }
                    }
                    currentPos = 0;
                } else {
                    if (shuffleIndex != null) {
                        // Translates the play-order position back to an insertion index so the
                        // same item stays current.
                        currentPos = shuffleIndex[currentPos];
                        shuffleIndex = null;
                    }
                }
                notifyAdapters();
                notifyQueueChanged();
                return true;
            }
            return false;
        }
    }

    public static void removeMediaByIds(ArrayPlayQueue queue, long[] mediaIds) {
        queue.removeMediaIds(mediaIds);
    }

    /**
     * As an inner class each receiver refers to its queue; setListener registers it for the
     * media-deleted local broadcast.
     */
    public class MediaDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if( "com.valreVel.action.MEDIA_DELETED".equals( action ) ) {
                long[] mediaIds = intent.getLongArrayExtra("MediaIds");
                // Missing or empty id arrays are ignored.
                if( mediaIds != null && mediaIds.length > 0) {
                    removeMediaByIds(ArrayPlayQueue.this, mediaIds);
                }
            }
        }
    }

    /**
     * Removes every occurrence of each id inside an NGMediaStore.Domain run, scanning in insertion
     * order; Long.equals matches only ids stored as Long. Each match is translated to its
     * play-order slot, because removeItem takes play-order positions, and each removal sends its
     * own notifications.
     */
    public final void removeMediaIds(long[] mediaIds) {
        String domainName = NGMediaStore.Domain.class.getName();
        synchronized (mLock) {
            for (int i = 0; i < mediaIds.length; i++) {
                final Long itemId = mediaIds[i];
                for (int j = 0; j < itemIds.size(); j++) {
                    if (!itemId.equals(itemIds.get(j))) {
                        continue;
                    }
                    // if the item is the same type of media, remove it
                    if (domainName.equals(floorValue(itemDomainMap, j))) {
                        // find the item's position
                        int index = j;
                        if (shuffleIndex != null) {
                            for (int k = 0; k < shuffleIndex.length; k++) {
                                if (shuffleIndex[k] == j) {
                                    index = k;
                                    break;
                                }
                            }
                        }
                        removeItem(index);
                        // Revisits the same index, which now holds the id that followed the
                        // removed one.
                        j--;
                    }
                }
            }
        }
    }

    /**
     * Holds a row's views and its original background so drag highlighting can be undone.
     */
    static public class QueueViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        public final ImageView reorderHandle;
        public final TextView line1View;
        public final TextView line2View;
        public final ImageView overflowView;
        public final Drawable defaultBackground;

        public QueueViewHolder(View view) {
            super(view);
            defaultBackground = itemView.getBackground();
            reorderHandle = (ImageView) view.findViewById(R.id.reorder);
            line1View = (TextView) view.findViewById(R.id.line1);
            line2View = (TextView) view.findViewById(R.id.line2);
            overflowView = (ImageView) view.findViewById(R.id.overflow);
        }

        @Override
        public void onItemClear() {
            itemView.setBackground(defaultBackground);
        }

        @Override
        public void onItemSelected() {
            Context context = itemView.getContext();
            // A resolved theme color is adjusted by 0.1; a result of 0, the default passed in,
            // falls back to a translucent black.
            int color = ThemeUtils.resolveColor(context, R.attr.containerBackground, 0);
            if (color == 0) {
                color = Color.argb(32, 0, 0, 0);
            } else {
                color = ColorUtils.adjustColor(color, 0.1f);
            }
            itemView.setBackgroundColor(color);
        }
    }

    /**
     * Builds through appendItems so the first domain run is recorded at index 0.
     */
    public static ArrayPlayQueue createQueue(Collection<? extends Object> itemIds,
                                             Class clazz) {
        ArrayPlayQueue queue = new ArrayPlayQueue();
        queue.appendItems(itemIds, clazz);
        return queue;
    }

    /**
     * Each adapter owns a background thread for loading rows that are not cached yet; release
     * stops it.
     */
    static public class QueueAdapter extends RecyclerView.Adapter<QueueViewHolder> {

        public Context context = null;
        public String unknownArtist = null;
        public ArrayPlayQueue playQueue = null;
        public Handler mainHandler = null;
        public Handler backHandler = null;
        public HandlerThread handlerThread = null;
        public StartDragListener listener = null;

        public QueueAdapter(Context context, StartDragListener listener) {
            this.context = context;
            this.listener = listener;
            handlerThread = new HandlerThread("ArrayPlayQueue");
            handlerThread.start();
            backHandler = new Handler(handlerThread.getLooper());
            mainHandler = new Handler();
            // Stable ids come from getItemId, which uses the queue's stored item ids.
            setHasStableIds(true);
        }

        /**
         * Moves this adapter's observer registration from the old queue to the new one, then
         * rebinds every row.
         */
        public void setPlayQueue(ArrayPlayQueue playQueue) {
            if (this.playQueue == playQueue) {
                return;
            }
            if (this.playQueue != null) {
                unregisterAdapter(this.playQueue, this);
            }
            this.playQueue = playQueue;
            if (this.playQueue != null) {
                registerAdapter(this.playQueue, this);
            }
            notifyDataSetChanged();
        }

        public ArrayPlayQueue getQueue() {
            return this.playQueue;
        }

        @Override
        public QueueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_queue, parent, false);
            final QueueViewHolder viewHolder = new QueueViewHolder(view);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the holder's position at click time, not at creation.
                    playQueue.setCurrentPosition(viewHolder.getPosition());
                }
            });
            viewHolder.reorderHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Action 0 is ACTION_DOWN, so a drag starts as soon as the handle is touched;
                    // returning false leaves the event unconsumed.
                    if (MotionEventCompat.getActionMasked(motionEvent) == 0) {
                        listener.onStartDrag(viewHolder);
                    }
                    return false;
                }
            });
            viewHolder.overflowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured when the menu opens and used when remove is chosen.
                    final int position = viewHolder.getPosition();
                    PopupMenu overflowPopupMenu = new PopupMenu(view.getContext(), view);
                    overflowPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() != R.id.menu_remove) {
                                Log.d("ArrayPlayQueue", "onMenuItemClick unhandled: " + item.getTitle());
                                return false;
                            }
                            playQueue.removeItem(position);
                            return true;
                        }
                    });
                    overflowPopupMenu.inflate(R.menu.queue_item_option);
                    overflowPopupMenu.show();
                }
            });
            return viewHolder;
        }

        /**
         * Binds from the cache only: the handle's image level is 1 for the current item, and a
         * missing artist shows the unknown-artist string, fetched once. Returns whether the item
         * was cached; an uncached row shows null text until reloaded.
         */
        public final boolean bindItem(final QueueViewHolder viewHolder, int position) {
            viewHolder.reorderHandle.setImageLevel(playQueue.getCurrentPosition() == position ? 1 : 0);
            MediaItem2 item = playQueue.getItemAt(position);
            String title = null;
            String artist = null;
            if (item != null) {
                MediaMetadataCompat metadata = item.getMetadata();
                title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
                if (TextUtils.isEmpty(artist)) {
                    if (unknownArtist == null) {
                        unknownArtist = context.getString(R.string.unknown_artist);
                    }
                    artist = unknownArtist;
                }
            }
            viewHolder.line1View.setText(title);
            viewHolder.line2View.setText(artist);
            return (item != null);
        }

        @Override
        public void onBindViewHolder(final QueueViewHolder viewHolder, final int position) {
            boolean loaded = bindItem(viewHolder, position);
            if (!loaded && backHandler != null) {
                backHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (viewHolder.getPosition() != position) {
                            return;
                        }
                        playQueue.loadItemAt(position);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (viewHolder.getPosition() != position) {
                                    return;
                                }
                                if (!bindItem(viewHolder, position)) {
                                    Log.e("ArrayPlayQueue", "bindVH failed pos=" + position);
                                }
                            }
                        });
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return (playQueue == null) ? 0 : playQueue.getSize();
        }

        @Override
        public long getItemId(int position) {
            if (playQueue == null) {
                throw new IllegalStateException("null playQueue");
            }
            Object itemId = getItemIdStatic(playQueue, position);
            if (itemId == null) {
                throw new IllegalStateException("null itemId");
            }
            if (itemId instanceof Long) {
                return (Long)itemId;
            }
            return itemId.hashCode();
        }

        /**
         * Unregisters from the queue and stops the background thread.
         */
        public void release() {
            if (playQueue != null) {
                unregisterAdapter(playQueue, this);
                playQueue = null;
            }
            handlerThread.quit();
            handlerThread = null;
            backHandler = null;
            mainHandler = null;
        }
    }

    public static void unregisterAdapter(ArrayPlayQueue queue,
                                         RecyclerView.Adapter adapter) {
        queue.removeObserver(adapter);
    }

    public static void registerAdapter(ArrayPlayQueue queue,
                                       RecyclerView.Adapter adapter) {
        queue.addObserver(adapter);
    }

    public static Object getItemIdStatic(ArrayPlayQueue queue, int position) {
        return queue.getItemIdAt(position);
    }

    /**
     * Value of the greatest key at or below key, or null when none exists. Example: {0: A, 5: B}
     * gives A for 3 and B for 7; an empty map gives null.
     */
    public static <K,V> V floorValue(TreeMap<K, V> map, K key) {
        Map.Entry<K, V> entry = map.floorEntry(key);
        return (entry == null) ? null : entry.getValue();
    }

    /**
     * Stream layout: currentPos, the id count and ids, the run count and start and class name
     * pairs, then the shuffle length and values only when shuffleIndex is set. The cache, domain
     * instances, observers and handlers are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        synchronized (mLock) {
            out.writeInt(currentPos);
            int count = getSize();
            out.writeInt(count);
            for(int i = 0; i < count; i++) {
                out.writeObject(itemIds.get(i));
            }
            Set<Map.Entry<Integer, String>> entries = itemDomainMap.entrySet();
            out.writeInt(entries.size());
            for (Map.Entry<Integer, String> entry : entries) {
                out.writeInt(entry.getKey());
                out.writeUTF(entry.getValue());
            }
            if (shuffleIndex != null) {
                count = shuffleIndex.length;
                out.writeInt(count);
                for (int i = 0; i < count; i++) {
                    out.writeInt(shuffleIndex[i]);
                }
            }
        }
    }

    private static final long serialVersionUID = 0L;

    /**
     * The shuffle block is read only when isShuffleEnabled() is true, so the restored shuffle flag
     * must agree with whether writeObject found a non-null shuffleIndex. Items and domains are
     * rebuilt lazily after restore.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        initCollections();
        currentPos = in.readInt();
        int size = in.readInt();
        for(int i = 0; i < size; i++) {
            Object itemId = in.readObject();
            itemIds.add(itemId);
        }
        size = in.readInt();
        for(int i = 0; i < size; i++) {
            // This local shadows the field; the values read are run start keys.
            int currentPos = in.readInt();
            String className = in.readUTF();
            itemDomainMap.put(currentPos, className);
        }
        if (isShuffleEnabled()) {
            size = in.readInt();
            shuffleIndex = new int[size];
            for (int i = 0; i < size; i++) {
                shuffleIndex[i] = in.readInt();
            }
        }
    }
}

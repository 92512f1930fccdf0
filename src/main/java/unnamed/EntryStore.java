/*
 * Keeps stored entries in a key-ordered TreeMap, plus an index from each write timestamp to the
 * keys last written with that timestamp, so a whole write batch can be dropped at once. put and
 * putAll update both maps together. removeGroup uses the index to delete a batch from the main
 * map. Lookups by key, by parent path and by group name read only the main map.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;

public class EntryStore implements EntryCache {
  /**
   * Sorted by SelectionKey, and findChildren relies on this order to find all keys under a path as
   * one contiguous run.
   */
  public final TreeMap<SelectionKey, StoredEntry> entries;
  /**
   * Each key is in at most one set: the one for the timestamp it was last put with. Sets emptied
   * by overwrites stay in the map until removeGroup drops them.
   */
  public final Map<Integer, Set<SelectionKey>> keysByGroup;

  public EntryStore() {
    entries = new TreeMap<>();
    keysByGroup = new HashMap<>();
  }

  @Override
  public Map<SelectionKey, StoredEntry> findChildren(KeyPath key, int maxTimestamp) {
    Map<SelectionKey, StoredEntry> children = new HashMap<>();
    // Get all keys who's name has +1 sub-parts (direct children), and all sub-parts match with the current key
    int currentLevelParts = key.length() + 1;
    // The scan starts at the first key at or after the path plus an empty part. It stops at the
    // first key that the path is not a prefix of, so only descendants are scanned, and the length
    // check then skips the deeper ones.
    for (StoredEntry value : entries.tailMap(SelectionKey.fromPath(key.append(""))).values()) {
      SelectionKey k = value.getKey();
      if (!key.isPrefixOf(k.getPath())) {
        break;
      }
      // Keep only entries whose timestamp is greater than `maxTimestamp`.
      if (k.getPath().length() == currentLevelParts && value.getTimestamp() > maxTimestamp) {
        children.put(value.getKey(), value);
      }
    }
    return children;
  }

  @Override
  public Map<SelectionKey, StoredEntry> getAll(SortedSet<SelectionKey> keys) {
    Map<SelectionKey, StoredEntry> valueMap = new HashMap<>();
    for (SelectionKey key : keys) {
      // Keys absent from the store are left out of the result rather than mapped to null.
      StoredEntry value = entries.get(key);
      if (value != null) {
        valueMap.put(key, value);
      }
    }
    return valueMap;
  }

  @Override
  public StoredEntry get(SelectionKey key) {
    return entries.get(key);
  }

  @Override
  public void removeGroup(int timestamp) {
    // An unknown timestamp is a no-op.
    if (keysByGroup.containsKey(timestamp)) {
      Set<SelectionKey> keys = keysByGroup.get(timestamp);
      keysByGroup.remove(timestamp);
      for (SelectionKey key : keys) {
        entries.remove(key);
      }
    }
  }

  @Override
  public void putAll(int timestamp, Map<SelectionKey, EntryValue> values) {
    for (Map.Entry<SelectionKey, EntryValue> x : values.entrySet()) {
      // A null value throws, leaving values already put by this loop in the store.
      put(timestamp, ArgChecks.checkNotNull(x.getValue(), "null value for key: %s", x.getKey()));
    }
  }

  @Override
  public Map<SelectionKey, StoredEntry> queryByName(String identifier, int minTimestampExclusive, int limit) {
    SortedMap<Integer, Map<SelectionKey, StoredEntry>> sorted =
        new TreeMap<Integer, Map<SelectionKey, StoredEntry>>();
    // Group matching entries by timestamp, oldest first, and take whole groups until the limit is reached.
    for (StoredEntry v : entries.values()) {
      if (v.getKey().getGroupName().equals(identifier) && v.getTimestamp() > minTimestampExclusive) {
        Map<SelectionKey, StoredEntry> i = sorted.get(v.getTimestamp());
        if (i == null) {
          i = new HashMap<SelectionKey, StoredEntry>();
          sorted.put(v.getTimestamp(), i);
        }
        i.put(v.getKey(), v);
      }
    }
    Map<SelectionKey, StoredEntry> returnValue = new HashMap<SelectionKey, StoredEntry>();
    for (Map<SelectionKey, StoredEntry> i : sorted.values()) {
      returnValue.putAll(i);
      // Whole groups are added before the check, so the result can exceed limit. With groups of 3
      // and 4 entries and limit 5, both groups are taken, giving 7. A limit of zero or less still
      // returns the first group.
      if (returnValue.size() >= limit) {
        break;
      }
    }
    return returnValue;
  }

  public final void put(int timestamp, EntryValue value) {
    StoredEntry oldMapping = entries.get(value.getKey());
    if (oldMapping != null) {
      // Drops the key from its previous group so that removeGroup of the old timestamp does not
      // delete the new entry.
      keysByGroup.get(oldMapping.getTimestamp()).remove(value.getKey());
    }
    entries.put(value.getKey(), StoredEntry.create(timestamp, value));
    if (keysByGroup.get(timestamp) == null) {
      keysByGroup.put(timestamp, new HashSet<>());
    }
    keysByGroup.get(timestamp).add(value.getKey());
  }
}

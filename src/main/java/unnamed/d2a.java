/*
 * A base multimap that keeps each key's values in a collection inside map v and caches the total
 * number of values in w, so size answers without summing the collections. Each operation shown
 * that adds or removes values keeps w in step: put adds one when the collection accepts the value,
 * w() subtracts a removed key's size, and clear resets it to 0. The static helpers let other
 * classes adjust the count. The key-map and key-set views are chosen by the map's type.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;

public abstract class d2a extends MultimapBase implements Serializable {
    public transient int w;
    public final transient Map v;

    public d2a(Map map) {
        k0a.e(map.isEmpty());
        this.v = map;
    }

    /**
     * k and l return the count before the change, while m and n return it after.
     */
    public static int k(d2a multimap) {
        return multimap.w++;
    }

    public static int l(d2a multimap) {
        return multimap.w--;
    }

    public static int m(d2a multimap, int delta) {
        return multimap.w += delta;
    }

    public static int n(d2a multimap, int delta) {
        return multimap.w -= delta;
    }

    public static Map q(d2a multimap) {
        return multimap.v;
    }

    public static void w(d2a multimap, Object key) {
        Map map = multimap.v;
        Object removed = null;
        try {
            removed = map.remove(key);
        } catch (ClassCastException | NullPointerException e) {
            // the map does not accept this key
        }
        // The size is read before clear so that the old count is subtracted. A key the map rejects
        // with ClassCastException or NullPointerException is treated as absent.
        Collection collection = (Collection) removed;
        if (collection != null) {
            int size = collection.size();
            collection.clear();
            multimap.w -= size;
        }
    }

    @Override
    public final boolean put(Object key, Object value) {
        Collection collection = (Collection) this.v.get(key);
        if (collection == null) {
            Collection newCollection = h();
            // A newly created collection from h must accept its first value; if it doesn't, that
            // collection breaks the Collection contract.
            if (!newCollection.add(value)) {
                throw new AssertionError("New Collection violated the Collection spec");
            }
            this.w++;
            this.v.put(key, newCollection);
            return true;
        }
        // A rejected value, such as one already in a set, leaves w unchanged and returns false.
        if (collection.add(value)) {
            this.w++;
            return true;
        }
        return false;
    }

    @Override
    public final Collection createValues() {
        return new f2a(this);
    }

    @Override
    public final Iterator createIterator() {
        return new i1a(this);
    }

    @Override
    public final int size() {
        return this.w;
    }

    public abstract Collection h();

    public abstract Collection i(Collection collection);

    public abstract Collection j(Object key, Collection collection);

    public final List o(Object key, List list, a2a ancestor) {
        return list instanceof RandomAccess ? new r1a(this, key, list, ancestor) : new c2a(this, key, list, ancestor);
    }

    @Override
    public final void clear() {
        for (Collection collection : (Collection<Collection>) this.v.values()) {
            collection.clear();
        }
        this.v.clear();
        this.w = 0;
    }

    public final Map u() {
        Map map = this.v;
        // NavigableMap is tested before SortedMap because every NavigableMap is also a SortedMap
        // and would otherwise get the sorted-only view. v() uses the same order.
        if (map instanceof NavigableMap) {
            return new p1a(this, (NavigableMap) map);
        }
        if (map instanceof SortedMap) {
            return new s1a(this, (SortedMap) map);
        }
        return new l1a(this, map);
    }

    public final Set v() {
        Map map = this.v;
        if (map instanceof NavigableMap) {
            return new q1a(this, (NavigableMap) map);
        }
        if (map instanceof SortedMap) {
            return new t1a(this, (SortedMap) map);
        }
        return new o1a(this, map);
    }
}

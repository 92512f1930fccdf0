/*
 * A mutable key/value entry that orders by its Comparable key and follows the Map.Entry rules for
 * equality and hashing. It therefore compares equal to any entry with an equal key and value,
 * whatever its class. Writes through setValue first consult the owning SortedEntryMap.
 */
package unnamed;

import java.util.Map;

public final class OrderedEntry implements Map.Entry, Comparable
{
    public final Comparable key;
    public final SortedEntryMap owner;
    public Object value;
    
    public OrderedEntry(final SortedEntryMap owner, final Comparable key, final Object value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }
    
    /**
     * Equality that accepts null: two nulls match, and a null never matches a non-null.
     */
    public static final boolean equalsNullable(final Object o, final Object o2) {
        return (o == null) ? (o2 == null) : o.equals(o2);
    }
    
    public final Comparable getComparableKey() {
        return this.key;
    }
    
    @Override
    public final int compareTo(final Object o) {
        final OrderedEntry other = (OrderedEntry)o;
        // Throws ClassCastException for an argument that is not an OrderedEntry, and
        // NullPointerException if this key is null.
        return this.key.compareTo(other.key);
    }
    
    @Override
    public final boolean equals(final Object o) {
        return o == this || (o instanceof Map.Entry && equalsNullable(this.key, ((Map.Entry)o).getKey()) && equalsNullable(this.value, ((Map.Entry)o).getValue()));
    }
    
    @Override
    public final Object getKey() {
        return this.key;
    }
    
    @Override
    public final Object getValue() {
        return this.value;
    }
    
    @Override
    public final int hashCode() {
        final Comparable key = this.key;
        int hashCode = 0;
        int hashCode2;
        if (key == null) {
            hashCode2 = 0;
        }
        else {
            hashCode2 = key.hashCode();
        }
        final Object value = this.value;
        if (value != null) {
            hashCode = value.hashCode();
        }
        // XOR of the key and value hashes with null counted as 0, as Map.Entry requires; key "a"
        // with a null value hashes to "a".hashCode().
        return hashCode2 ^ hashCode;
    }
    
    @Override
    public final Object setValue(final Object value) {
        // The owner check runs before the write, so if it throws, the old value is kept.
        SortedEntryMap.ensureMutable(this.owner);
        final Object value2 = this.value;
        this.value = value;
        return value2;
    }
    
    @Override
    public final String toString() {
        final String value = String.valueOf(this.key);
        final String value2 = String.valueOf(this.value);
        final int length = value.length();
        final int length2 = value2.length();
        // The capacity is the exact output length: key "a" and value 1 give 3, for "a=1".
        final StringBuilder sb = new StringBuilder(length + 1 + length2);
        sb.append(value).append("=").append(value2);
        return sb.toString();
    }
}

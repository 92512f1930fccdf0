/*
 * Holds an entry table together with private copies of an index array and a flag array, and gives
 * value equality over all three, so sets built from equal inputs compare and hash alike.
 */
package unnamed;

import java.util.Arrays;

public final class CandidateSet {

    public final EntryTable table;
    public final int[] indices;
    public final boolean[] flags;
    public static final Identifiable marker = Markers.DEFAULT;
    public final int formatVersion = 1;

    public CandidateSet(EntryTable table, boolean hasFlags, int[] aMapping, boolean[] flags) {
        this.table = table;
        // Cloning both arrays keeps later changes to the caller's arrays from altering this set or
        // its hash.
        this.indices = aMapping.clone();
        this.flags = flags.clone();
    }

    /**
     * Reports the table's size, which need not match the length of indices or flags.
     */
    public final int getSize() {
        return this.table.size;
    }

    public final TaskOptions getEntry(int index) {
        return this.table.getEntry(index);
    }

    /**
     * Returns false for an empty flag array.
     */
    public final boolean hasAnyFlag() {
        for (final boolean flag : this.flags) {
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * An index outside the flag array throws ArrayIndexOutOfBoundsException.
     */
    public final boolean isFlagSet(int index) {
        return this.flags[index];
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CandidateSet.class != obj.getClass()) {
            return false;
        }

        final CandidateSet other = (CandidateSet) obj;
        return this.table.equals(other.table) &&
               Arrays.equals(this.indices, other.indices) &&
               Arrays.equals(this.flags, other.flags);
    }

    /**
     * 961 is 31*31, so this is the usual 31-based combination of the three fields that equals
     * compares; marker and formatVersion are left out of both.
     */
    @Override
    public final int hashCode() {
        return ((this.table.hashCode() * 961 +
                 Arrays.hashCode(this.indices)) * 31 +
                 Arrays.hashCode(this.flags));
    }
}

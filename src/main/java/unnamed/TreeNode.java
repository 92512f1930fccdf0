/*
 * Declares a tree node addressed by Label children and KeyPath paths, with lookup, child
 * replacement, insertion, merging, value access and text descriptions. Nodes are comparable and
 * iterate over Slot entries. The shared MAX_NODE sentinel holds no keys and is meant to sort after
 * every other node.
 */
package unnamed;

import java.util.Iterator;

/**
 * <p>
 * A node in a tree.
 * </p>
 */
public interface TreeNode extends Comparable<TreeNode>, Iterable<Slot> {

    /**
     * Special marker node that compares greater than every other node.
     */
    public static final BaseNode MAX_NODE = new BaseNode() {
        @Override
        public boolean containsKey(KeyPath path) {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            // Equality by reference
            return o == this;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        // Returns 0 only for this same instance and 1 for any other node, so the sentinel ranks
        // above everything it is compared against.
        @Override
        public int compareTo(TreeNode other) {
            return other == this ? 0 : 1;
        }

        @Override
        public TreeNode subtree(KeyPath path) {
            // Only the max key maps back to this sentinel; every other path gives an empty node.
            if (path.isMaxKey()) {
                return getMax();
            } else {
                return EmptyNodes.empty();
            }
        }

        @Override
        public TreeNode getMax() {
            return this;
        }

        @Override
        public String toString() {
            return "<Max Node>";
        }
    };

    public TreeNode getChild(Label label);

    public boolean hasValue();

    public Object resolveValue(boolean deep);

    public boolean isEmpty();

    public TreeNode replaceChild(Label label, TreeNode child);

    public int size();

    public Iterator<Slot> entries();

    public String describe(Variant var);

    public enum Variant {
        V1,
        V2
    }

    public String getPath();

    public KeyPath headKey(KeyPath path);

    public boolean containsKey(KeyPath path);

    public TreeNode subtree(KeyPath path);

    public TreeNode putChild(KeyPath path, TreeNode node);

    public Object getValue();

    public TreeNode merge(TreeNode rootNode);

    public TreeNode getMax();

}

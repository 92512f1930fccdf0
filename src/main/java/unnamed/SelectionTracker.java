/*
 * Collects selection keys in a pending set between begin and commit. On commit, it removes from
 * the host's SelectionList each pending key that is no longer retained. A key counts as retained
 * when the host's store keeps it, when any host coordinator matches it, or when the parent, if
 * set, reports it retained. begin must run before stage, forceAdd, unstage, toggle or
 * stageRemoval, because pending is null before begin and again after commit.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectionTracker implements SelectionObserver {
    public final SelectionHost host;
    public SelectionParent parent;
    public Set<SelectionKey> pending;

    public SelectionTracker(SelectionHost host) {
        this.host = host;
    }

    public final boolean isRetained(SelectionKey key) {
        // check if kept by store
        if (this.host.getStore().isRetained(key))
            return true;
        // check if coordinators still match
        if (this.matchesAnyCoordinator(key))
            return true;
        // ask parent if it has it
        return this.parent != null && this.parent.isRetained(key);
    }

    @Override
    public long getOrder() {
        // Returns a fixed order value of -1.
        return -1L;
    }

    @Override
    public void setParent(SelectionParent parent) {
        this.parent = parent;
    }

    @Override
    public void forceAdd(SelectionKey key) {
        this.pending.add(key);
    }

    @Override
    public void begin() {
        this.pending = new HashSet<>();
    }

    @Override
    public void stage(SelectionKey key) {
        this.pending.add(key);
    }

    @Override
    public void stageRemoval(SelectionEvent event) {
        SelectionStore store = this.host.getStore();
        // The keys are collected before apply runs, so pending holds what the store listed for
        // that selection id before the event took effect.
        for (SelectionKey key : store.getKeysFor(event.getSelectionId()))
            this.pending.add(key);
        store.apply(event);
    }

    @Override
    public void unstage(SelectionKey key) {
        this.pending.remove(key);
    }

    @Override
    public void toggle(SelectionKey key) {
        // A key that is still retained leaves the pending set, and any other key joins it.
        if (this.isRetained(key))
            this.pending.remove(key);
        else
            this.pending.add(key);
    }

    @Override
    public void commit() {
        SelectionList selectionList = this.host.getSelectionList();
        List<SelectionKey> toRemove = new ArrayList<>();
        // Retention is checked at commit time, so a pending key that became retained after staging
        // stays in the list.
        for (SelectionKey key : pending) {
            if (!this.isRetained(key))
                toRemove.add(key);
        }
        selectionList.removeAll(toRemove);
        this.pending = null;
    }

    public final boolean matchesAnyCoordinator(SelectionKey key) {
        for (SelectionCoordinator coord : this.host.getCoordinators())
            if (coord.matches(key))
                return true;
        return false;
    }
}

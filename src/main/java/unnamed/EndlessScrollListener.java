package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list scrolls within threshold rows of its end; reset() arms it
 * again after the next page has arrived.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    public final int threshold;
    public boolean loading = false;

    public EndlessScrollListener(int threshold) {
        this.threshold = threshold;
    }

    public abstract void onLoadMore();

    public void reset() {
        loading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (loading || !(lm instanceof LinearLayoutManager)) return;
        int last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
        if (last != RecyclerView.NO_POSITION && last + threshold >= lm.getItemCount()) {
            loading = true;
            onLoadMore();
        }
    }
}

// Stand-in for the list adapter that puts ads between a list's rows: the ad service isn't rebuilt and loads
// nothing, so no ad row is ever inserted and the wrapped adapter's rows show as they are.
package unnamed;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Positions, view types, ids and holders pass unchanged to the wrapped adapter, the ad settings
 * are ignored, and only the wrapped adapter's full data-set changes are passed on.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class AdInsertingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView.Adapter wrapped;
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public AdInsertingAdapter(Context context, String adUnitId) {
    }

    public void setBaseViewType(int viewType) {
    }

    public void setRepeatInterval(int interval) {
    }

    public void setFirstPosition(int position) {
    }

    public void setMaxAdCount(int count) {
    }

    public void setMinItemCount(int count) {
    }

    public void setLayoutMode(int mode) {
    }

    public void setWrappedAdapter(RecyclerView.Adapter adapter) {
        if (wrapped != null)
            wrapped.unregisterAdapterDataObserver(observer);
        wrapped = adapter;
        if (adapter != null) {
            if (!hasObservers())
                setHasStableIds(adapter.hasStableIds());
            adapter.registerAdapterDataObserver(observer);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return wrapped == null ? 0 : wrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }
}

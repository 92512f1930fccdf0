/*
 * Binds podcast rows from a cursor into RecyclerView holders, resolving column indexes once per
 * cursor in setCursorWithSort and reading them in bindViewHolder. With showCounts on, rows show
 * episode, unlistened and new counts plus an overflow button; with it off, rows show the author
 * and a subscribe toggle. An optional loading row can be appended after the cursor rows: it sits
 * at position equal to the cursor count, has view type 1 and id Integer.MAX_VALUE, and is skipped
 * during binding. Artwork is taken from ArtworkCache when cached, otherwise requested
 * asynchronously and applied only if the holder still shows the same position.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.widget.CheckableImageView;

import unnamed.PodcastBaseActivity;

public class PodcastListAdapter extends BaseItemAdapter<PodcastListAdapter.PodcastViewHolder> {

    /**
     * Adds the new-count badge and subscribe toggle, and keeps the description so the click
     * handler can pass it on without the cursor.
     */
    public static class PodcastViewHolder extends BaseItemAdapter.ItemViewHolder {
        public final TextView newCountView;
        public final CheckableImageView subscribedView;
        public String descriptionText;

        public PodcastViewHolder(final View view) {
            super(view);
            newCountView = view.findViewById(R.id.new_count);
            subscribedView = view.findViewById(R.id.subscribed);
        }
    }

    /**
     * All column indexes stay -1 until a non-null cursor is set; the three count columns are only
     * resolved in count mode.
     */
    public int titleColumn = -1;
    public int authorColumn = -1;
    public int descriptionColumn = -1;
    public int artworkColumn = -1;
    public int subscriptionCountColumn = -1;
    public int newCountColumn = -1;
    public int episodeCountColumn = -1;
    public int unlistenedCountColumn = -1;

    /**
     * Shown when a row has no artwork path or its artwork fails to load.
     */
    public Drawable placeholderArt = null;

    public boolean showCounts = false;

    public boolean loadingVisible = false;

    public PodcastListAdapter(Context context, BaseItemAdapter.ItemListener listener, boolean showCounts) {
        super(context, listener);
        this.showCounts = showCounts;
        placeholderArt = ArtworkCache.peekInstance().getDefaultPodcastArt();
    }

    @Override
    public Cursor setCursorWithSort(Cursor cursor, String table) {
        // getColumnIndexOrThrow throws if the query lacks a column, so count-mode cursors must
        // include the three count columns; a null cursor keeps the old indexes.
        if (cursor != null) {
            titleColumn = cursor.getColumnIndexOrThrow("FullTitle");
            authorColumn = cursor.getColumnIndexOrThrow("Author");
            descriptionColumn = cursor.getColumnIndexOrThrow("Description");
            artworkColumn = cursor.getColumnIndexOrThrow("ArtworkPath");
            subscriptionCountColumn = cursor.getColumnIndexOrThrow("SubscriptionCount");
            if (showCounts) {
                newCountColumn = cursor.getColumnIndexOrThrow("NewCount");
                episodeCountColumn = cursor.getColumnIndexOrThrow("EpisodeCount");
                unlistenedCountColumn = cursor.getColumnIndexOrThrow("UnlistenedCount");
            }
        }
        return super.setCursorWithSort(cursor, table);
    }

    /**
     * true counts only cursor rows; false also counts the loading row when it is visible.
     */
    public int getCountFor(final boolean rawValue){
        if (rawValue){
            return super.getItemCount();
        }
        return getItemCount();
    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, int position) {
        // The loading row has no cursor row behind it, so it is left unbound.
        if (loadingVisible && super.getItemCount() == position) {
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    @Override
    public void bindViewHolder(final PodcastViewHolder holder, Cursor cursor) {
        super.bindCursorFlags(holder, cursor);

        Context context = holder.itemView.getContext().getApplicationContext();

        // Flags are rebuilt from scratch: 0x2000 marks unlistened episodes, 0x1000 a subscription.
        holder.flags = 0;

        holder.title.setText(cursor.getString(titleColumn));

        if (showCounts) {
            final int epiCount = cursor.getInt(episodeCountColumn);
            final int uepiCount = cursor.getInt(unlistenedCountColumn);
            if (uepiCount > 0) {
                holder.flags |= 0x2000;
            }

            Resources res = context.getResources();
            // With unlistened episodes, the two plural strings are joined as "<episodes>
            // (<unlistened>)", for example 12 episodes with 3 unlistened.
            String epiString = res.getQuantityString(R.plurals.Nepisodes, epiCount, epiCount);
            if (uepiCount > 0) {
                String uepiString = res.getQuantityString(R.plurals.Nunlistened, uepiCount, uepiCount);
                epiString = String.format("%s (%s)", epiString, uepiString);
            }
            holder.subtitle.setText(epiString);

            final int newCount = cursor.getInt(newCountColumn);
            // The badge is hidden when there are no new episodes and its text is left untouched.
            holder.newCountView.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
            if (newCount > 0) {
                holder.newCountView.setText(String.valueOf(newCount));
            }

        } else {
            holder.subtitle.setText(cursor.getString(authorColumn));
        }

        boolean bSubscribed = cursor.getInt(subscriptionCountColumn) > 0;
        if (bSubscribed) {
            holder.flags |= 0x1000;
        }
        holder.subscribedView.setChecked(bSubscribed);

        holder.descriptionText = cursor.getString(descriptionColumn);

        String artPath = cursor.getString(artworkColumn);
        if (artPath != null) {
            final String artUrl = "file://" + artPath;
            final ArtworkCache.CachedBitmapDrawable cachedArt = ArtworkCache.peekInstance().getCached(artUrl, 0);
            if (cachedArt != null) {
                setThumbnail(holder, cachedArt);
            } else {
                // Captured so the callback can tell whether the holder was rebound to another row
                // while loading.
                final int position = holder.getPosition();
                final ArtworkCache.Cancelable artworkTask = ArtworkCache.peekInstance().requestArtwork(artUrl, 0, new ArtworkCache.ArtworkCallback() {
                    @Override
                    public void onArtworkLoaded(ArtworkCache.CachedBitmapDrawable artwork) {
                        // A failed load shows the placeholder only if the holder still shows this
                        // row.
                        if (artwork == null) {
                            if (holder.getPosition() == position) {
                                setThumbnail(holder, placeholderArt);
                            }
                        } else if (holder.getPosition() != position) {
                            // view has been rebound
                            artwork.setLoaded(false);
                        } else {
                            // Fresh artwork fades in over 100 ms from fully transparent.
                            holder.thumbnail.setAlpha(0.0f);
                            setThumbnail(holder, artwork);
                            holder.thumbnail.animate().alpha(1.0f).setDuration(100L);
                        }
                    }
                });
                // Kept on the holder alongside the thumbnail.
                holder.thumbnailTask = artworkTask;
            }
        } else {
            setThumbnail(holder, placeholderArt);
        }
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 1 inflates the loading layout and gets no click listeners; all other rows use
        // the podcast layout.
        View v = inflater.inflate(viewType == 1 ? R.layout.list_item_loading : R.layout.list_item_podcast, parent, false);
        final PodcastViewHolder vh = new PodcastViewHolder(v);
        if (viewType != 1) {
            bindClickListeners(vh, v);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final ItemListener listener = PodcastListAdapter.this.listener;
                    // Rows only open a podcast when the listener is a PodcastListFragment.
                    if (!(listener instanceof PodcastListFragment)) {
                        return;
                    }
                    ((PodcastListFragment) listener).openPodcast(vh.getItemId(), vh.title.getText().toString(),
                            vh.thumbnailKey, vh.descriptionText, vh.flags, vh.thumbnail);
                }
            });

            // Count mode swaps the subscribe toggle for the overflow button.
            if (showCounts) {
                vh.subscribedView.setVisibility(View.GONE);
                vh.overflowButton.setVisibility(View.VISIBLE);
            } else {
                vh.subscribedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final Fragment fragment = listener instanceof Fragment ? (Fragment) listener : null;
                        if (null == fragment) { return; }
                        final PodcastBaseActivity activity = (PodcastBaseActivity) fragment.getActivity();
                        if (null == activity) { return; }

                        long id = vh.getItemId();
                        // Checked subscribes at once; unchecked is reverted to checked and a
                        // confirmation is shown, so an unsubscribe only happens once confirmed.
                        if (vh.subscribedView.isChecked()) {
                            activity.subscribeById(id);
                        } else {
                            // If the current status is unchecked, don't immediately unsubscribe, prompt for confirmation
                            vh.subscribedView.setChecked(true);
                            activity.confirmUnsubscribe(id, vh.title.getText().toString());
                        }
                    }
                });
            }
        }
        return vh;
    }

    /**
     * Does nothing when the state is unchanged; with notify, inserts or removes the loading row at
     * index equal to the cursor row count.
     */
    public void setLoadingVisible(boolean visible, boolean notify) {
        if (loadingVisible != visible) {
            loadingVisible = visible;
            if (notify) {
                int index = super.getItemCount();
                if (loadingVisible) {
                    notifyItemInserted(index);
                } else {
                    notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * One more than the cursor rows while the loading row shows, e.g. 20 podcasts report 21.
     */
    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        if (loadingVisible) {
            ++count;
        }
        return count;
    }

    @Override
    public long getItemId(int position){
        // Gives the loading row a fixed id outside the cursor ids.
        if (loadingVisible && super.getItemCount() == position) {
            return Integer.MAX_VALUE;
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 only for the trailing loading row, which selects the loading layout in
        // onCreateViewHolder.
        return (loadingVisible && super.getItemCount() == position) ? 1 : 0;
    }

}

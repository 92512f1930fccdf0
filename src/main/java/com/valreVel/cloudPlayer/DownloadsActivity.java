/*
 * Lists download tasks from DownloadService in a RecyclerView and lets the user reorder, remove,
 * pause, resume and play them. DownloadsActivity adds DownloadsFragment once and maps its menu
 * items to bulk service calls. The fragment fills DownloadsAdapter from DownloadService.getList
 * and registers as a task listener, so service changes are copied into the adapter; drag and swipe
 * gestures go to the service. Each DownloadViewHolder listens to the task it is bound to and
 * redraws its state and progress on callbacks. A swipe marks the holder as animated, which lets an
 * item decoration paint a fading red band over the gap left by the removed row.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FormatUtils;
import unnamed.ItemListAdapter;
import androidx.core.content.ContextCompat;
import unnamed.SortableFragment;
import unnamed.ThemeUtils;
import unnamed.ViewStyles;

public class DownloadsActivity extends BasePlayerActivity {

    // reads the first holder from the animator's internal list via reflection
    public static RecyclerView.ViewHolder findFirstViewHolder(RecyclerView.ItemAnimator itemAnimator) {
        try {
            // Only DefaultItemAnimator declares this field; for any other animator, or a null one,
            // the get throws, the exception is caught and null is returned.
            Field f = androidx.recyclerview.widget.DefaultItemAnimator.class.getDeclaredField("mPendingRemovals");
            f.setAccessible(true);
            ArrayList<RecyclerView.ViewHolder> mPendingRemovals = (ArrayList<RecyclerView.ViewHolder>) f.get(itemAnimator);

            // An empty list means no removal is pending, which also yields null.
            if (mPendingRemovals != null && mPendingRemovals.size() > 0) {
                return mPendingRemovals.get(0);
            }
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after recreation the fragment manager restores it under
        // the same tag.
        if (savedInstanceState == null) {
            final androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.main_container, new DownloadsFragment(), "DownloadsFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The parent's return value is kept, and the downloads items are added after the inherited
        // ones.
        final boolean result = super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.downloads, menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Context context = getApplicationContext();
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_clear_completed) {
            // Each handled item returns true; any other id is passed to the parent.
            DownloadService.removeMatching(DownloadService.finishedFilter);
        } else if (itemId == R.id.menu_download_all) {
            DownloadService.resumeAllTasks(context);
        } else if (itemId == R.id.menu_pause_all) {
            DownloadService.pauseAll();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.downloads;
    }

    public static class DownloadsFragment extends SortableFragment implements DownloadsAdapter.DownloadClickListener, DownloadService.TaskListener {
        public RecyclerView recyclerView;
        public DownloadsAdapter adapter;

        public DownloadsFragment() {
            recyclerView = null;
            adapter = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.recycler_view, container, false);

            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            return view;
        }

        @Override
        public void onDestroyView() {
            // Unregisters before the view goes away so task callbacks stop reaching this
            // fragment's adapter.
            DownloadService.removeListener(this);

            recyclerView.clearOnScrollListeners();
            // Removing the adapter recycles the bound holders, and onViewRecycled then detaches
            // each one from its task.
            recyclerView.setAdapter(null);

            recyclerView = null;
            super.onDestroyView();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final Context context = recyclerView.getContext().getApplicationContext();
            // drag up/down, swipe start/end
            final ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(3, 48) {
                // The drawables and margin are built lazily on the first draw, because they need
                // an item view's context.
                public Drawable background;
                public Drawable icon;
                public int iconMargin;

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Only the service is changed here; the adapter is moved in onTaskMoved.
                    DownloadService.moveTask(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                    DownloadsAdapter.DownloadViewHolder downloadViewHolder = (DownloadsAdapter.DownloadViewHolder) viewHolder;

                    // The flag is set before removal so the decoration can recognise this removal
                    // as a swipe on its first frame; onViewRecycled clears it.
                    downloadViewHolder.setAnimated(true);
                    DownloadService.removeTask(downloadViewHolder.getItem());
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    final int position = viewHolder.getAdapterPosition();

                    if (position == RecyclerView.NO_POSITION) {
                        // holder is no longer bound to an adapter item
                        return;
                    }

                    final View itemView = viewHolder.itemView;
                    int left, top, right, bottom;
                    int iconLeft, iconRight;

                    // A null background means the drawables have not been built yet.
                    if (background == null) {
                        background = new ColorDrawable(Color.RED);
                        Context itemContext = itemView.getContext();

                        icon = ContextCompat.getDrawable(itemContext, R.drawable.ic_clear_white_24dp);
                        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                        iconMargin = itemContext.getResources().getDimensionPixelSize(R.dimen.keyline_1);
                    }

                    final int iconWidth = icon.getIntrinsicWidth();

                    // Negative dX is a swipe toward the left: the red area runs from the right
                    // edge back by the swipe distance, and the icon sits iconMargin in from the
                    // right. Example: right 1080, dX -300, margin 16, icon 24 gives background
                    // 780..1080 and icon 1040..1064.
                    if (dX < 0) {
                        right = itemView.getRight();
                        left = right + (int) dX;
                        iconRight = right - iconMargin;
                        iconLeft = iconRight - iconWidth;
                    } else {
                        // Zero or positive dX: the red area starts at x 0 and the icon sits
                        // iconMargin from the left; at dX 0 the background is empty.
                        left = 0;
                        right = (int) dX;
                        iconLeft = iconMargin;
                        iconRight = iconLeft + iconWidth;
                    }

                    top = itemView.getTop();
                    bottom = itemView.getBottom();

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                    final int bottomTopDelta = bottom - top;
                    final int iconIntrinsicWidth = icon.getIntrinsicWidth();

                    // Centres the icon vertically, using its width as its height as well. Example:
                    // a row 72 tall with a 24-wide icon gives an offset of 24.
                    top += (bottomTopDelta - iconIntrinsicWidth) / 2;
                    icon.setBounds(iconLeft, top, iconRight, top + iconIntrinsicWidth);
                    icon.draw(c);

                    // The default drawing then moves the item view by dX over the background
                    // painted beneath it.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };
            final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            adapter = new DownloadsAdapter(this);
            // The adapter starts from the service's current list; later changes arrive through the
            // listener registered at the end of this method.
            adapter.setItems(DownloadService.getList());

            recyclerView.setAdapter(adapter);

            itemTouchHelper.attachToRecyclerView(recyclerView);

            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                // Paints a red band over the gap that opens while rows slide after a swipe
                // removal, fading from opaque to transparent over the animator's remove duration.
                public Drawable highlightDrawable = new ColorDrawable(Color.RED);
                // Null while no swipe-removal animation is being tracked; set on its first frame
                // and cleared once the animator stops.
                public Long startTime = null;

                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    float highlightAlpha = 1.0f;
                    int top = 0;
                    int bottom = 0;
                    int right = parent.getWidth();

                    final RecyclerView.ItemAnimator itemAnimator = parent.getItemAnimator();

                    // Resetting here makes the next animation run its own first-frame check.
                    if (itemAnimator == null || !itemAnimator.isRunning()) {
                        startTime = null;
                        return;
                    }

                    if (startTime == null) {
                        // first animation frame: check if this is true removal animation
                        // by searching for the item that should be removed
                        final DownloadsAdapter.DownloadViewHolder firstHolder = (DownloadsAdapter.DownloadViewHolder) findFirstViewHolder(itemAnimator);

                        if (firstHolder == null || !firstHolder.isAnimated()) {
                            // nope, this is some other removal animation
                            return;
                        } else {
                            Log.d("WTF", "weeee!");
                        }

                        startTime = System.currentTimeMillis();
                    } else {
                        // Progress is elapsed time over the remove duration, capped at 1. Example:
                        // 150 ms into a 300 ms removal gives progress 0.5 and alpha 0.5.
                        final float progress = Math.min((System.currentTimeMillis() - startTime) / (float) itemAnimator.getRemoveDuration(), 1);

                        highlightAlpha = 1 - progress;
                    }

                    // The last child moved up (negative translation) and the first child moved
                    // down (positive translation) are taken as the edges of the gap.
                    final int childCount = parent.getLayoutManager().getChildCount();
                    View topView = null;
                    View bottomView = null;

                    for (int i = 0; i < childCount; i++) {
                        final View child = parent.getLayoutManager().getChildAt(i);

                        if (child.getTranslationY() < 0) {
                            topView = child;
                        } else if (child.getTranslationY() > 0) {
                            if (bottomView == null) {
                                bottomView = child;
                            }
                        }
                    }

                    // With both edges the band spans their drawn positions; with one edge it spans
                    // from that row's drawn edge to its laid-out edge. Example: a lone bottomView
                    // with top 200 and translationY 72 gives a band from 200 to 272.
                    if (topView != null && bottomView != null) {
                        top = topView.getBottom() + (int) topView.getTranslationY();
                        bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                    } else if (topView != null) {
                        top = topView.getBottom() + (int) topView.getTranslationY();
                        bottom = topView.getBottom();
                    } else if (bottomView != null) {
                        top = bottomView.getTop();
                        bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                    }

                    highlightDrawable.setBounds(0, top, right, bottom);
                    // On the first frame the alpha is 1, giving 255, which is fully opaque.
                    highlightDrawable.setAlpha((int) (highlightAlpha * 255));
                    highlightDrawable.draw(c);

                    super.onDraw(c, parent, state);
                }
            });

            DownloadService.addListener(this);
        }

        /**
         * These three callbacks copy service changes into the adapter and arrive only while
         * registered, from the end of onViewCreated to onDestroyView.
         */
        @Override
        public void onTaskAdded(DownloadService.DownloadTask task) {
            adapter.addItem(task);
        }

        @Override
        public void onTaskRemoved(DownloadService.DownloadTask task) {
            adapter.removeItem(task);
        }

        @Override
        public void onTaskMoved(int from, int to) {
            adapter.moveItem(from, to);
        }

        @Override
        public void onDownloadSelected(DownloadService.DownloadTask task) {
            final BasePlayerActivity activity = (BasePlayerActivity) getActivity();

            if (activity == null) {
                return;
            }

            // Builds a queue of every finished task: type 1 ids are appended under
            // NGPodcastStore.Domain, type 2 under NGMediaStore.Domain, and other types are
            // skipped.
            final ArrayPlayQueue playQueue = new ArrayPlayQueue();
            // Stays 0 if the tapped task is not among the queued ones.
            int position = 0;

            for (DownloadService.DownloadTask t : DownloadService.getMatching(DownloadService.finishedFilter)) {
                final List<Long> ids = Arrays.asList(new Long[]{t.mediaId});

                switch (t.getTaskType()) {
                    case 1:
                        playQueue.appendItems(ids, NGPodcastStore.Domain.class);
                        break;
                    case 2:
                        playQueue.appendItems(ids, NGMediaStore.Domain.class);
                        break;
                    default:
                        continue;
                }

                // Compared by identity, so the tapped object must be the same one the service
                // returns. Example: when it is the third queued item, the size is 3 and the
                // position 2.
                if (t == task) {
                    position = playQueue.getSize() - 1;
                }
            }

            playQueue.setCurrentPosition(position);

            activity.playQueueWhenReady(playQueue, true);
        }
    }

    public static class DownloadsAdapter extends ItemListAdapter<DownloadService.DownloadTask, DownloadsAdapter.DownloadViewHolder> {
        public interface DownloadClickListener {
            void onDownloadSelected(DownloadService.DownloadTask task);
        }

        public DownloadClickListener listener;

        public DownloadsAdapter(DownloadClickListener listener) {
            this.listener = listener;
            // Stable ids let RecyclerView match rows across moves and removals; each id is the
            // hash code of the task's tag.
            setHasStableIds(true);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getTag().hashCode();
        }

        @Override
        public void onBindViewHolder(final DownloadViewHolder holder, int position) {
            final DownloadService.DownloadTask item = getItem(position);

            // Binding first makes the holder the task's listener; state and progress are then
            // drawn once, so the row is current before any callback arrives.
            holder.bind(item);

            holder.title.setText(item.getTitle());
            holder.onStateChanged();
            holder.onProgress();
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            final View view = layoutInflater.inflate(R.layout.list_item_download, parent, false);
            final DownloadViewHolder holder = new DownloadViewHolder(view);

            // The click listeners are set once per holder and read the holder's current item at
            // click time, so they follow any rebinding.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDownloadSelected(holder.getItem());
                    }
                }
            });

            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    holder.getItem().pause();
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    holder.getItem().resume();
                }
            });

            return holder;
        }

        @Override
        public void onViewRecycled(DownloadViewHolder holder) {
            super.onViewRecycled(holder);

            // Clears the swipe flag and detaches from the task, so a recycled holder gets no
            // callbacks from its old task.
            holder.setAnimated(false);
            holder.bind(null);
        }

        public static class DownloadViewHolder extends RecyclerView.ViewHolder implements DownloadService.TaskCallback {
            public final TextView title;
            public final TextView subtitle;
            public final ProgressBar progressBar;
            public final ImageView checkIcon;
            public final ImageButton pauseButton;
            public final ImageButton downloadButton;

            /**
             * The task this row listens to; null while the holder is recycled.
             */
            public DownloadService.DownloadTask item;
            /**
             * True after the row has been swiped away; read by the highlight decoration.
             */
            public boolean animated;

            public DownloadViewHolder(View itemView) {
                super(itemView);

                title = (TextView) itemView.findViewById(R.id.line1);
                subtitle = (TextView) itemView.findViewById(R.id.line2);
                checkIcon = (ImageView) itemView.findViewById(R.id.check);
                pauseButton = (ImageButton) itemView.findViewById(R.id.pause);
                downloadButton = (ImageButton) itemView.findViewById(R.id.download);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress);

                int overflowColor = ContextCompat.getColor(itemView.getContext(), R.color.overflow);

                for (ImageView view : new ImageView[]{checkIcon, pauseButton, downloadButton}) {
                    ViewStyles.setTint(view, overflowColor);
                }
            }

            public boolean isAnimated() {
                return animated;
            }

            public void setAnimated(boolean animated) {
                this.animated = animated;
            }

            protected DownloadService.DownloadTask getItem() {
                return item;
            }

            /**
             * The check icon shows only when finished and the progress bar only while running;
             * pause is hidden when finished, paused or failed; download shows only when paused or
             * failed. Rows are clickable only when finished, so only finished downloads reach
             * onDownloadSelected.
             */
            @Override
            public void onStateChanged() {
                if (item == null) {
                    return;
                }

                final boolean isRunning = item.isRunning();
                final boolean isFinished = item.isFinished();
                final boolean isPaused = item.isPaused();
                final boolean isFailed = item.isFailed();

                checkIcon.setVisibility(isFinished ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(isRunning ? View.VISIBLE : View.GONE);

                pauseButton.setVisibility(isFinished || isPaused || isFailed ? View.GONE : View.VISIBLE);
                downloadButton.setVisibility(isPaused || isFailed ? View.VISIBLE : View.GONE);

                if (isFailed) {
                    // A failure shows the error message in red across the whole subtitle.
                    final SpannableString message = new SpannableString(itemView.getContext().getString(R.string.download_failed, item.getError().getMessage()));

                    message.setSpan(new ForegroundColorSpan(Color.RED), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    subtitle.setText(message);
                } else {
                    CharSequence text = item.getSubtitle();
                    final String size = FormatUtils.formatSize(item.getSize());

                    // With a known size the subtitle becomes size, dot, subtitle, with the size
                    // tinted and the dot bold. Example: size "4 MB" gives len 5, a colour span
                    // over 0..4 and a bold span over 5..6, which is the dot.
                    if (size != null) {
                        int len = size.length() + 1;
                        final int color = ThemeUtils.getAttrColor(itemView.getContext(), R.attr.bitrateTextColor, Color.BLACK);
                        final SpannableString spannableText = new SpannableString(String.format("%s \u00B7 %s", size, text));

                        spannableText.setSpan(new ForegroundColorSpan(color), 0, len - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableText.setSpan(new StyleSpan(Typeface.BOLD), len, len + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text = spannableText;
                    }

                    subtitle.setText(text);
                }

                itemView.setClickable(isFinished);
            }

            @Override
            public void onProgress() {
                if (item == null) {
                    return;
                }

                float progress = item.getProgress();

                // Zero progress shows an indeterminate bar; otherwise the fraction is scaled to
                // the bar's max, and a task that is not running shows 0. Example: max 100 and
                // progress 0.25 give 25.
                progressBar.setIndeterminate(progress == 0);
                progressBar.setProgress(item.isRunning() ? (int) (progressBar.getMax() * progress) : 0);
            }

            /**
             * Binding the same task again does nothing, so the listener is never added twice;
             * otherwise the holder leaves the old task's listeners before joining the new one, and
             * null only detaches.
             */
            public void bind(DownloadService.DownloadTask item) {
                if (this.item == item) {
                    return;
                }

                if (this.item != null) {
                    this.item.removeListener(this);
                }

                this.item = item;

                if (this.item != null) {
                    this.item.addListener(this);
                }
            }
        }
    }
}

/*
 * Binds podcast episode rows from a Cursor into a list, optionally with one description header row
 * in front. When a description is set, position 0 is the header (view type 1, id
 * Integer.MAX_VALUE) and each later position is shifted down by one before it reaches the base
 * adapter. getItemCount, getItemId, getItemViewType and onBindViewHolder all apply this same
 * offset. Column indexes are resolved once per cursor in setCursorWithSort and reused for every
 * bind. Each episode row's holder listens to the download task for its item id and refreshes its
 * progress bar and buttons as that task reports changes; the listener is dropped when the row is
 * recycled or the episode is already downloaded.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valreVel.androidPlayerPro.R;

import unnamed.DimensionUtils;
import unnamed.FormatUtils;
import unnamed.PieDrawable;
import androidx.core.content.ContextCompat;
import unnamed.ViewStyles;

public class EpisodeAdapter extends BaseItemAdapter<EpisodeAdapter.EpisodeViewHolder> {
    /**
     * Holds one row's views and listens to at most one download task at a time; onStateChanged and
     * onProgress are called by that task and are also called directly in bindViewHolder so the row
     * matches the task's current state right away.
     */
    public static class EpisodeViewHolder extends ItemViewHolder implements DownloadService.TaskCallback {
        private final TextView pubDate;
        private final ImageButton downloadButton;
        private final ImageButton cancelButton;
        private final ImageButton deleteButton;
        private final ImageButton infoButton;
        private final ProgressBar progressBar;
        /**
         * Created only when the layout has a subtitle view; it is drawn to the left of the
         * subtitle to show the played fraction.
         */
        PieDrawable progressDrawable;
        /**
         * Changed only through setDownloadTask, so listener registration and removal stay paired.
         */
        DownloadService.DownloadTask downloadTask;
        /**
         * Kept from the last bind so the info button can pass it to the dialog without going back
         * to the cursor.
         */
        String synopsis;

        public EpisodeViewHolder(View itemView) {
            super(itemView);
            pubDate = itemView.findViewById(R.id.pub_date);
            downloadButton = itemView.findViewById(R.id.download);
            cancelButton = itemView.findViewById(R.id.cancel);
            deleteButton = itemView.findViewById(R.id.delete);
            infoButton = itemView.findViewById(R.id.info);
            progressBar = itemView.findViewById(R.id.progress);

            // tint overflow buttons
            int overflowColor = ContextCompat.getColor(itemView.getContext(), R.color.overflow);
            // findViewById returns null for ids the inflated layout lacks (the header uses a
            // different layout), so null buttons are skipped.
            ImageButton[] buttons = {downloadButton, cancelButton, deleteButton, infoButton};
            for(ImageButton button : buttons) {
                if(button != null) {
                    ViewStyles.setTint(button, overflowColor);
                }
            }

            if(subtitle != null) {
                // create pie progress drawable for subtitle
                progressDrawable = new PieDrawable();
                // Bounds are fixed here because setCompoundDrawables, used in bindViewHolder,
                // draws a drawable at its own bounds rather than its intrinsic size.
                final int size = 50;
                progressDrawable.setBounds(0, 0, size, size);
                progressDrawable.setColor(overflowColor);
                subtitle.setCompoundDrawablePadding(15);
            }
        }

        /**
         * Setting the same task again is a no-op, so repeated binds to one item never add a
         * duplicate listener; passing null only unregisters.
         */
        public void setDownloadTask(DownloadService.DownloadTask task) {
            if(downloadTask != task) {
                if(downloadTask != null) {
                    downloadTask.removeListener(this);
                }
                downloadTask = task;
                if(downloadTask != null) {
                    downloadTask.addListener(this);
                }
            }
        }

        @Override
        public void onStateChanged() {
            // A null task counts as neither queued nor running, which shows the download button
            // and hides the cancel button and the progress bar.
            boolean queued = downloadTask != null && downloadTask.isQueued();
            boolean running = downloadTask != null && downloadTask.isRunning();
            boolean queuedOrRunning = queued || running;
            progressBar.setVisibility(running ? View.VISIBLE : View.GONE);
            cancelButton.setVisibility(queuedOrRunning ? View.VISIBLE : View.GONE);
            downloadButton.setVisibility(queuedOrRunning ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onProgress() {
            if(downloadTask == null) return;
            float progress = downloadTask.getProgress();
            // A fraction of exactly 0 shows an indeterminate bar; otherwise the fraction is scaled
            // to the bar's max, e.g. 0.25 with max 100 gives 25, and a task that is not running
            // resets it to 0.
            progressBar.setIndeterminate(progress == 0);
            progressBar.setProgress(downloadTask.isRunning() ? (int) (progressBar.getMax() * progress) : 0);
        }
    }

    /**
     * Each index stays -1 until a cursor is set; they are looked up by column name in
     * setCursorWithSort.
     */
    private int titleIndex = -1;
    private int dateIndex = -1;
    private int durationIndex = -1;
    private int sizeIndex = -1;
    private int locationIndex = -1;
    private int positionIndex = -1;
    private int synopsisIndex = -1;
    private int typeIndex = -1;
    /**
     * Description HTML; when non-null it adds the header row at position 0.
     */
    private String description = null;

    public EpisodeAdapter(Context context, ItemListener listener) {
        super(context, listener);
    }

    @Override
    public Cursor setCursorWithSort(Cursor cursor, String sort) {
        // A null cursor keeps the previously resolved indexes.
        if(cursor != null) {
            titleIndex = cursor.getColumnIndex("FullTitle");
            dateIndex = cursor.getColumnIndex("PublicationDate");
            durationIndex = cursor.getColumnIndex("Duration");
            sizeIndex = cursor.getColumnIndex("Size");
            locationIndex = cursor.getColumnIndex("Location");
            positionIndex = cursor.getColumnIndex("LastPlayPosition");
            synopsisIndex = cursor.getColumnIndex("Synopsis");
            typeIndex = cursor.getColumnIndex("Type");
        }
        return super.setCursorWithSort(cursor, sort);
    }

    /**
     * Fills the header's title with the description, cut to about three lines with a "read more"
     * toggle when the text would take four or more lines.
     */
    private void bindDescription(final EpisodeViewHolder holder) {
        // strip HTML
        final Spanned fullText = Html.fromHtml(description);
        final String text = fullText.toString();
        Context context = holder.itemView.getContext();

        // estimate number of lines
        int width = holder.title.getWidth();
        // The title has width 0 before layout, so the large artwork size is used as the fallback
        // width.
        if(width == 0) {
            width = ArtworkUtils.ArtworkService2.getArtworkLargeSize(context);
        }
        // Line count is the text's single-line pixel width divided by the available width, e.g.
        // 2000 px over 500 px gives 4 lines.
        int lines = DimensionUtils.getTextWidth(text, holder.title.getPaint()) / width;

        // Short text gets no toggle, and the row's click listener and background are removed.
        if(lines < 4) {
            holder.itemView.setOnClickListener(null);
            holder.itemView.setBackground(null);
            holder.title.setText(fullText);
        } else {
            // show only first 3 lines
            int length = text.length() / lines;
            int space = text.indexOf(' ', length * 3);
            if(space < 0) {
                space = length * 3;
            }

            String readMore = context.getString(R.string.read_more);
            String subs = text.substring(0, space) + "...  " + readMore.toUpperCase();
            final SpannableString spannable = new SpannableString(subs);
            // The span covers the upper-cased label at the very end of the string, which is made
            // bold and accent-coloured.
            int start = subs.length() - readMore.length(), end = subs.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int color = ContextCompat.getColor(context, R.color.accent_normal);
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The tag stores the view's state across rebinds: null or TRUE means the truncated
            // text is shown, FALSE means the full text.
            Object tag = holder.title.getTag();
            holder.title.setText(tag == null || Boolean.TRUE.equals(tag) ? spannable : fullText);

            // add "read more" option
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = holder.title.getTag();
                    // With a null or TRUE tag the click shows the full text and stores FALSE; with
                    // FALSE it shows the truncated text again and stores TRUE.
                    boolean expanded = tag == null || Boolean.TRUE.equals(tag);
                    holder.title.setText(expanded ? fullText : spannable);
                    holder.title.setTag(!expanded);
                }
            });
        }
    }

    public void setDescription(String description) {
        // Compared by reference, so a new string with equal content still refreshes; a full
        // refresh is needed because adding or removing the header shifts every position.
        if(this.description != description) {
            this.description = description;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int pos) {
        // With a header, position 0 is the description and every episode position is one lower in
        // the cursor.
        if (description != null) {
            if (pos == 0) {
                bindDescription(holder);
                return;
            } else {
                --pos;
            }
        }
        super.onBindViewHolder(holder, pos);
    }

    @Override
    public void bindViewHolder(final EpisodeViewHolder holder, Cursor cursor) {
        // Base flags first; bit 1 (downloaded) and bit 8 (video) are OR-ed in further down.
        super.bindCursorFlags(holder, cursor);

        final Context context = holder.itemView.getContext().getApplicationContext();

        holder.title.setText(cursor.getString(titleIndex));
        long date = cursor.getLong(dateIndex);
        if(date != 0) {
            String dateString = DateUtils.formatDateTime(
                    context, date,
                    DateUtils.FORMAT_ABBREV_MONTH |
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
            // Upper-cases the date and puts each space-separated part on its own line.
            dateString = dateString.toUpperCase().replace(" ", "\n");
            holder.pubDate.setText(dateString);
        } else {
            holder.pubDate.setText("");
        }
        long duration = cursor.getLong(durationIndex);
        CharSequence durationString = "";
        // Under an hour shows whole minutes, e.g. 2,700,000 ms gives 45; longer durations show
        // elapsed time, e.g. 5,400,000 ms gives 5400 s, shown as 1:30:00.
        if(duration > 0) {
            if (duration < DateUtils.HOUR_IN_MILLIS) {
                durationString = context.getString(R.string.min, duration / DateUtils.MINUTE_IN_MILLIS);
            } else {
                durationString = DateUtils.formatElapsedTime(duration / DateUtils.SECOND_IN_MILLIS);
            }
        }
        String sizeString = FormatUtils.formatFileSize(cursor.getLong(sizeIndex));
        // A null size leaves only the duration; otherwise the text becomes "duration · size" and
        // spanLen points at the middle dot, e.g. a 6-character duration puts the dot at index 7,
        // which is made bold.
        if(sizeString != null) {
            int spanLen = durationString.length() + 1;
            durationString = new SpannableString(String.format("%s \u00b7 %s", durationString, sizeString));
            ((Spannable) durationString).setSpan(new StyleSpan(Typeface.BOLD), spanLen, spanLen + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.subtitle.setText(durationString);

        long position = cursor.getLong(positionIndex);
        if(position > 0) {
            // Played fraction capped at 1; a saved position with zero duration counts as fully
            // played, e.g. 600,000 ms of 2,400,000 ms gives 0.25 and level 25.
            float progress = duration == 0 ? 1 : Math.min(1, position / (float) duration);
            holder.progressDrawable.setLevel((int) (progress * 100));
            holder.subtitle.setCompoundDrawables(holder.progressDrawable, null, null, null);
        } else {
            holder.subtitle.setCompoundDrawables(null, null, null, null);
        }

        // A non-empty local location marks the episode as downloaded.
        boolean downloaded = !TextUtils.isEmpty(cursor.getString(locationIndex));
        if(downloaded) {
            // mark item as downloaded
            holder.flags |= 1;
        }
        holder.deleteButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        // Downloaded rows hide all download controls and detach from any task.
        if(downloaded) {
            holder.progressBar.setVisibility(View.GONE);
            holder.downloadButton.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
            holder.setDownloadTask(null);
        } else {
            // Otherwise the row attaches to the task for its item id, which may be null, then both
            // callbacks run at once to sync the views.
            holder.setDownloadTask(DownloadService.getTaskById(1, holder.getItemId()));
            holder.onStateChanged();
            holder.onProgress();
        }

        holder.synopsis = cursor.getString(synopsisIndex);
        String type = cursor.getString(typeIndex);
        if(type != null && type.startsWith("video/")) {
            // mark item as video
            holder.flags |= 8;
        }
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 is the header layout, which gets none of the click listeners below.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 1 ?
                R.layout.list_item_podcast_desc : R.layout.list_item_podcast_episode, parent, false);
        final EpisodeViewHolder holder = new EpisodeViewHolder(view);
        if(viewType != 1) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        // Position is passed as -1; the item is identified by id, title, thumbnail
                        // key and flags.
                        listener.onItemClick(-1, holder.getItemId(), holder.title.getText().toString(), holder.thumbnailKey, holder.flags);
                    }
                }
            });

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A task that already exists is resumed instead of starting a new download.
                    if(holder.downloadTask != null) {
                        holder.downloadTask.resume();
                        return;
                    }
                    // Each button action runs only when the listener is a PodcastEpisodesFragment;
                    // otherwise the click is ignored.
                    if(!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).downloadEpisode(holder.getItemId());
                }
            });
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).queueDownload(holder.getItemId());
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).deleteEpisode(holder.getItemId());
                }
            });
            holder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!(listener instanceof PodcastEpisodesFragment)) return;
                    ((PodcastEpisodesFragment) listener).showEpisodeDialog(
                            holder.getItemId(), holder.title.getText().toString(),
                            holder.synopsis);
                }
            });
        }
        return holder;
    }

    @Override
    public void onViewRecycled(EpisodeViewHolder holder) {
        super.onViewRecycled(holder);
        // Unregisters the holder so a recycled row stops receiving updates from its old task.
        holder.setDownloadTask(null);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        if(description != null) ++count;
        return count;
    }

    @Override
    public long getItemId(int pos) {
        if (description != null) {
            if (pos == 0) {
                // Fixed id for the header row so it keeps a stable id.
                return Integer.MAX_VALUE;
            }
            --pos;
        }
        return super.getItemId(pos);
    }

    @Override
    public int getItemViewType(int pos) {
        // view type 1 is the podcast description header
        if (description != null && pos == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public long[] getItemIds() {
        // Ids of episode rows only, read from the base adapter with no header offset; null when
        // there are none.
        int count = super.getItemCount();
        if(count == 0) {
            return null;
        }
        long[] ids = new long[count];
        for(int pos = 0; pos < ids.length; ++pos) {
            ids[pos] = super.getItemId(pos);
        }
        return ids;
    }
}

/*
 * A cursor-backed track list adapter extending TrackListAdapter: setCursorWithSort records column
 * indexes that bindViewHolder reads to fill in track number, title, artist, playing indicator and
 * artwork. With a collection media id set and the "PlayOrder" sort key, rows show a drag handle,
 * and a moved row is persisted by rewriting PlayOrder values in one content provider batch. Under
 * the duration sort, section text is a formatted duration instead of the superclass text.
 * setMediaId and setCurrentItemId rebind every row only when their value changes.
 */
package com.valreVel.cloudPlayer;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.util.ArrayList;

import unnamed.DimensionUtils;
import unnamed.TimeFormatUtils;

public class SongsAdapter extends TrackListAdapter implements DraggableItemAdapter<TrackListAdapter.TrackViewHolder> {

    /**
     * The last two entries sort by duration, descending and then ascending.
     */
    public static final String[] SORT_ORDERS = new String[] {
            NGMediaStore.Media.SORT_TITLE,
            NGMediaStore.Media.SORT_ARTIST_NAME,
            "Duration DESC",
            "Duration",
    };
    /**
     * Returned by getSortColumns: the title and artist-name sort keys.
     */
    public static final String[] PROJECTION = new String[] {
            SORT_ORDERS[0],
            SORT_ORDERS[1],
    };

    public String unknownArtist = null;

    /**
     * An index of -1 means the column was not looked up. mediaIdIndex is set only when mediaId is
     * non-null, and durationIndex only under the duration sort.
     */
    public int titleIndex = -1;
    public int artistIndex = -1;
    public int localPathIndex = -1;
    public int mediaIdIndex = -1;
    public int durationIndex = -1;
    public int trackNumberIndex = -1;
    public int artworkIndex = -1;
    public int albumArtworkIndex = -1;

    /**
     * Either null or non-negative, as setMediaId enforces. When set, rows compare their MediaId
     * column with currentItemId instead of the adapter item id.
     */
    public Long mediaId = null;
    public long currentItemId = -1;

    public Drawable defaultArtwork = null;

    public SongsAdapter(Context c_, BaseItemAdapter.ItemListener itemListener, boolean showArtwork_) {
        super(c_, itemListener, showArtwork_);
        unknownArtist = c_.getString(R.string.unknown_artist);
        if (showArtwork_) {
            // The default artwork is fetched only when artwork is shown.
            defaultArtwork = ArtworkCache.peekInstance().getDefaultAlbumArt2x();
        }
    }

    /**
     * Static accessor used by the artwork callback in bindViewHolder.
     */
    public static Drawable getDefaultArtwork(SongsAdapter adapter) {
        return adapter.defaultArtwork;
    }

    @Override
    public Cursor setCursorWithSort(Cursor cursor, String sortKey) {
        Cursor result = super.setCursorWithSort(cursor, sortKey);
        // Indexes are refreshed for each new cursor because column positions can differ between
        // queries; a null cursor leaves the old indexes in place.
        if (cursor != null) {
            titleIndex = cursor.getColumnIndex("Title");
            artistIndex = cursor.getColumnIndex("ArtistName");
            localPathIndex = cursor.getColumnIndex("LocalPath");
            locationColumn = cursor.getColumnIndex("SourceType");
            offlineColumn = cursor.getColumnIndex("Pinned");
            trackNumberIndex = cursor.getColumnIndex("TrackNumber");
            // setMediaId must be called before the cursor is set; otherwise bindViewHolder reads a
            // MediaId index that was never looked up.
            if (mediaId != null) {
                mediaIdIndex = cursor.getColumnIndex("MediaId");
            }
            if ("Duration".equals(sortColumn)) {
                durationIndex = cursor.getColumnIndex("Duration");
            }
            artworkIndex = cursor.getColumnIndex("ArtworkLocalPath");
            albumArtworkIndex = cursor.getColumnIndex("AlbumArtworkLocalPath");
        }

        return result;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(TrackViewHolder holder, int dragFlags) {
        return null;
    }

    @Override
    public boolean hasDragHandle() {
        // Dragging is offered only inside a collection sorted by PlayOrder, because onMoveItem
        // persists a move by rewriting PlayOrder and needs mediaId.
        return (mediaId != null) && (mediaId >= 0) &&
                "PlayOrder".equals(sortKey);
    }

    @Override
    public boolean onCheckCanStartDrag(TrackViewHolder holder, int pos, int x, int y) {
        View dragHandle = holder.dragHandle;
        if (dragHandle.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A drag starts only for touches left of the handle's right edge; for example, with a left
        // offset of 16 and width 48, x must be below 64.
        return (x < DimensionUtils.getLeftOffset(dragHandle) + dragHandle.getWidth());
    }

    @Override
    public void bindViewHolder(TrackViewHolder holder, final Cursor cursor) {
        super.bindViewHolder(holder, cursor);

        if ((trackNumberIndex != -1) && !cursor.isNull(trackNumberIndex)) {
            holder.trackNumber.setVisibility(View.VISIBLE);
            // Only the last three digits are shown; for example, 2005 is displayed as 5.
            int trackNumber = cursor.getInt(trackNumberIndex) % 1000;
            holder.trackNumber.setText(String.valueOf(trackNumber));
        } else {
            holder.trackNumber.setVisibility(View.GONE);
        }

        // playing indicator
        long itemId = (mediaId != null) ? cursor.getLong(mediaIdIndex) : holder.getItemId();
        holder.playIndicator.setVisibility((currentItemId == itemId) ?
                View.VISIBLE : View.GONE);

        String title = cursor.getString(titleIndex);
        String artist = cursor.getString(artistIndex);
        // The "<unknown>" artist marker is replaced by the localized unknown-artist text.
        if ("<unknown>".equals(artist)) {
            artist = unknownArtist;
        }
        boolean inLibrary = !cursor.isNull(localPathIndex);
        holder.title.setText(title);
        holder.subtitle.setText(artist);

        if (inLibrary) {
            // Bit 1 of flags marks a row whose LocalPath is not null.
            holder.flags = holder.flags | 1;
        }

        if (this.useWidthAnimation) {
            String artworkLocalPath = null;
            // Track artwork is preferred, falling back to album artwork and then to the default
            // image.
            if (!cursor.isNull(artworkIndex)) {
                artworkLocalPath = cursor.getString(artworkIndex);
            } else if (!cursor.isNull(albumArtworkIndex)) {
                artworkLocalPath = cursor.getString(albumArtworkIndex);
            }
            if (artworkLocalPath != null) {
                final String imageURI = "file://" + artworkLocalPath;
                ArtworkCache.CachedBitmapDrawable bitmap = ArtworkCache.peekInstance().getCached(imageURI, 0);
                if (bitmap != null) {
                    setThumbnail(holder, bitmap);
                } else {
                    // The position is captured so that a recycled holder does not receive another
                    // row's bitmap. Such a bitmap is released with setLoaded(false).
                    final int position = holder.getPosition();
                    holder.thumbnailTask = ArtworkCache.peekInstance().requestArtwork(imageURI, 0, new ArtworkCache.ArtworkCallback() {
                        @Override
                        public void onArtworkLoaded(ArtworkCache.CachedBitmapDrawable cachedBitmap) {
                            // A null bitmap means loading failed; the default image is set only if
                            // the holder still shows the same position.
                            if (cachedBitmap == null) {
                                if (holder.getPosition() == position) {
                                    setThumbnail(holder, getDefaultArtwork(SongsAdapter.this));
                                }
                                return;
                            }
                            if (holder.getPosition() != position) {
                                cachedBitmap.setLoaded(false);
                                return;
                            }
                            // start at 0 then fade in
                            holder.thumbnail.setAlpha(0.0f);
                            setThumbnail(holder, cachedBitmap);
                            holder.thumbnail.animate().alpha(1.0f).setDuration(100);
                        }
                    });
                }
            } else {
                setThumbnail(holder, defaultArtwork);
            }
        }
    }

    public void setMediaId(Long mediaId_) {
        Long oldId = mediaId;
        // Null or negative ids both clear the collection mode.
        if ((mediaId_ != null) && (mediaId_ >= 0)) {
            mediaId = mediaId_;
        } else {
            mediaId = null;
        }
        if (mediaId != oldId) {
            notifyDataSetChanged();
        }
    }

    public void setCurrentItemId(long playerId) {
        // Rows are rebound only when the playing id actually changes.
        if (this.currentItemId != playerId) {
            currentItemId = playerId;
            notifyDataSetChanged();
        }
    }

    @Override
    public String[] getSortColumns() {
        return PROJECTION;
    }

    @Override
    public String getSectionText(int position) {
        // Sorts other than duration use the superclass section text.
        if (!"Duration".equals(sortColumn)) {
            return super.getSectionText(position);
        }

        Cursor c = getCursor();
        if (c == null) {
            return null;
        }
        // Returns null when the position is outside the cursor.
        if (!c.moveToPosition(position)) {
            return null;
        }

        // The column value is divided by 1000 before formatting; for example, 215000 becomes 215.
        long duration = c.getLong(durationIndex) / 1000;
        String durationText = TimeFormatUtils.formatDuration(context, duration);
        return durationText;
    }

    @Override
    public boolean hasSectionText() {
        if (!"Duration".equals(sortColumn)) {
            return super.hasSectionText();
        } else {
            return true;
        }
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Any target position is accepted for a drop.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("SongsAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition +
                ")");
        // Dropping a row back in place writes nothing.
        if (fromPosition == toPosition) {
            return;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Assumes mediaId is non-null, which hasDragHandle requires before any drag can start.
        Uri membersUri = NGMediaStore.Collection.Members.getMembersUriById(mediaId);
        // The moved row's PlayOrder becomes its new position, which assumes PlayOrder matches
        // adapter positions.
        operations.add(ContentProviderOperation.newUpdate(membersUri)
                .withSelection("_id=?", new String[] {String.valueOf(getItemId(fromPosition))})
                .withValue("PlayOrder", toPosition)
                .build());

        // shift positions of surrounding items to make room
        if (toPosition > fromPosition) {
            // Moving from 2 to 5: the rows at 3, 4 and 5 get PlayOrder 2, 3 and 4, and the moved
            // row gets 5.
            for (int i = fromPosition + 1; i <= toPosition; i++) {
                operations.add(ContentProviderOperation.newUpdate(membersUri)
                        .withSelection("_id=?", new String[] {String.valueOf(getItemId(i))})
                        .withValue("PlayOrder", i - 1)
                        .build());
            }
        } else if (toPosition < fromPosition) {
            // Moving from 5 to 2: the rows at 4, 3 and 2 get PlayOrder 5, 4 and 3, and the moved
            // row gets 2.
            for (int i = fromPosition - 1; i >= toPosition; i--) {
                operations.add(ContentProviderOperation.newUpdate(membersUri)
                        .withSelection("_id=?", new String[] {String.valueOf(getItemId(i))})
                        .withValue("PlayOrder", i + 1)
                        .build());
            }
        }

        // modified marker
        operations.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection.getCollectionUriById(mediaId.longValue()))
                .withValue("DateModified", System.currentTimeMillis())
                .build());

        try {
            // All updates go in one batch; on an exception the method returns before
            // notifyItemMoved, so the view is not changed.
            context.getContentResolver().applyBatch(NGMediaStore.authority, operations);
        } catch (Exception e) {
            Log.e("SongsAdapter", "applyBatch error", e);
            return;
        }

        // The view is notified only after the batch has been applied.
        notifyItemMoved(fromPosition, toPosition);
    }
}

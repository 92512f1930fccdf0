/*
 * Lists audio tracks from the NGMediaStore provider: either all audio media, optionally narrowed
 * by album, artist, genre or composer arguments, or the members of a collection when a
 * "CollectionId" argument is set. onCreateLoader builds the selection, projection and sort order
 * from the fragment arguments, the current filter text and a download setting, then hands them to
 * a cursor loader. When the collection id is non-negative, the item adapter is wrapped for
 * drag-and-drop, and rows are identified by MediaId rather than _id when ids are gathered for
 * playback. putLongArgument calls onSortChanged only when an argument that already exists changes
 * value.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.AlbumCursorLoader;
import unnamed.EpisodeQuery;
import unnamed.ListItemFragment;
import unnamed.SortableFragment;

public class SongsFragment extends BaseItemFragment implements BaseItemAdapter.ItemListener, ListItemFragment
{
    /**
     * Set only in setupAdapter for non-negative collection ids, and released and cleared in
     * onDestroyView.
     */
    public RecyclerViewDragDropManager dragSortHelper = null;
    public RecyclerView.Adapter wrappedAdapter = null;
    /**
     * Holds a now-playing id that arrived before the adapter existed; createAdapter applies it and
     * resets it to -1, so -1 means nothing is pending.
     */
    public long pendingCollectionId = -1;
    
    /**
     * Maps a sort type to an ORDER BY clause with an optional secondary key. For example, type 2
     * with albumId 5 gives "Year DESC, TrackNumber ASC", and with albumId -1 it gives "Year DESC"
     * followed by the title sort column. Types 7, 8 and anything above 10 throw.
     */
    public static String buildSortOrder(int sortType, boolean sortReverse, long albumId)
    {
		String colName = null;
		// within an album, ties are broken by track number
		String sortOrder = "TrackNumber ASC";
		switch (sortType) {
			case 0:
				colName = NGMediaStore.Media.SORT_TITLE;
				break;
			case 1:
				colName = NGMediaStore.Media.SORT_ALBUM_NAME;
				break;
			case 2:
				colName = "Year DESC";
				break;
			case 3:
				colName = "Duration DESC";
				break;
			case 4:
				colName = "UserRating DESC";
				break;
			case 5:
				colName = "PlayCount DESC";
				break;
			case 6:
				colName = "DateAdded DESC";
				break;
			case 9:
				colName = "TrackNumber ASC";
				break;
			case 10:
				colName = "PlayOrder";
				break;
			default:
				throw new IllegalStateException("unhandled sorting value: " + sortType);
		}
		
		// Only the primary column is reversed; the secondary key keeps its direction.
		if (sortReverse) {
			colName = EpisodeQuery.reverseSortOrder(colName);
		}
		
		// With an album set and a sort other than 9, TrackNumber stays as the secondary key. Sort
		// 9 swaps it for title so that track number is not listed twice.
		if (albumId == -1 || sortType == 9)
		{
			// sort by title as secondary order, unless the primary order already decides
			if (sortType == 0 || sortType == 10) {
				sortOrder = null;
			} else {
				sortOrder = NGMediaStore.Media.SORT_TITLE;
			}
		}
		if (sortOrder != null) {
			sortOrder = colName + ", " + sortOrder;
		} else {
			sortOrder = colName;
		}
		return sortOrder;
    }

    @Override
    public int getLoaderId() {
        return 1936195715;
    }

    @Override
    public int getEmptyMessage() {
        // Any CollectionId argument, negative ones included, selects the playlist-empty message.
        Long collectionId = getLongArgumentOrNull("CollectionId");
        if (collectionId != null) {
            return R.string.playlist_is_empty;
        } else {
            return super.getEmptyMessage();
        }
    }

    @Override
    public int getSelectionPlural() {
        return R.plurals.Nsongs;
    }

    @Override
    public int defaultSortValue() {
        Long collectionId = getLongArgumentOrNull("CollectionId");
        if (collectionId != null)
        {
            // A non-negative id defaults to 10 (PlayOrder). Ids -2, -3 and -4 default to
            // DateAdded, PlayCount and UserRating, all descending. Any other negative id is logged
            // and falls through to the base default.
            if (collectionId >= 0)
                return 10;
            else if (collectionId == -2L)
                return 6;
            else if (collectionId == -3L)
                return 5;
            else if (collectionId == -4L)
                return 4;
            else
                Log.d("SongsFragment", "unhandled default sort order for collectionId=" + collectionId);
        }
        return super.defaultSortValue();
    }

    @Override
    public void onFabClicked()
    {
        playDomainIds(getItemIds(), 0, true);
    }

    @Override
    public String getPrefNameFor(String suffix)
    {
        // Order matters: only the first argument present is appended. For example, suffix "Sort"
        // with only AlbumId 12 set gives "SongsSort-AlbumId-12". AlbumGenreId and AlbumComposerId
        // are never part of the name.
        String[] selectedKeys = new String[] {
            "CollectionId",
            "AlbumId",
            "ArtistId",
            "GenreId",
            "ComposerId"
        };
        String cacheKey = String.format("Songs%s", suffix);
        for (String key : selectedKeys) {
            Long id = getLongArgumentOrNull(key);
            if (id != null) {
                // Locale.US keeps the id digits ASCII whatever the device locale.
                cacheKey += String.format(Locale.US, "-%s-%d", key, id);
                break;
            }
        }
        return cacheKey;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SongsAdapter)adapter).setMediaId(getLongArgumentOrNull("CollectionId"));
        super.onLoadFinished(loader, data);
    }

    @Override
    public void setupAdapter(Context context)
    {
        Long collectionId = getLongArgumentOrNull("CollectionId");

        if (collectionId != null && collectionId >= 0)
        {
            // playlists get a drag-and-drop wrapper around the item adapter
            adapter = createAdapter(context);
            dragSortHelper = new RecyclerViewDragDropManager();
            // The RecyclerView gets the wrapper, not the raw adapter; the drag manager is attached
            // only after the wrapped adapter is installed.
            this.wrappedAdapter = dragSortHelper.createWrappedAdapter(adapter);
            recyclerView.setAdapter(wrappedAdapter);
            dragSortHelper.attachRecyclerView(recyclerView);
        }
        else
        {
            super.setupAdapter(context);
        }
    }
    
    @Override
    public int getSortMenuResId()
    {
        return R.menu.songs_sort;
    }

    /**
     * Returns null when the adapter has no cursor, and an empty array when the cursor has no rows,
     * because moveToFirst fails. As a side effect, the adapter's cursor is left on its last row.
     */
    public Long[] getItemIds()
    {
        Long[] list;
        Cursor data = adapter.getCursor();
        if (data == null) {
            list = null;
        } else {
            list = new Long[data.getCount()];
            if (data.moveToFirst()) {
                int index = 0;
                final String colName;
                Long collectionId = getLongArgumentOrNull("CollectionId");
                // Playlist rows carry the media id in MediaId, because their _id belongs to the
                // membership row. This matches the members URI used in onCreateLoader.
                if (collectionId != null && collectionId >= 0) {
                    colName = "MediaId";
                } else {
                    colName = "_id";
                }
                int colIndex = data.getColumnIndex(colName);
                // The first row is read before moveToNext, so every row fills one slot of the
                // array, which was sized from getCount.
                while (true) {
                    list[index++] = data.getLong(colIndex);
                    if (!data.moveToNext()) {
                        break;
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void checkSortMenuItem(Menu menu)
    {
        super.checkSortMenuItem(menu);

        MenuItem sortOriginalMenuItem = menu.findItem(R.id.sort_original_menu_item);
        if (sortOriginalMenuItem != null) {
            Long id = getLongArgumentOrNull("CollectionId");
            // The original-order item is shown only for non-negative collection ids, the same case
            // that uses PlayOrder by default.
            sortOriginalMenuItem.setVisible(id != null && id >= 0);
        }
    }

    /**
     * Each put can call onSortChanged on its own if its stored value differs, so a single call may
     * trigger up to three notifications.
     */
    public void setAlbumFilter(long albumId, long albumGenreId, long albumComposerId)
    {
        putLongArgument("AlbumId", albumId);
        putLongArgument("AlbumGenreId", albumGenreId);
        putLongArgument("AlbumComposerId", albumComposerId);
    }

    public void setNowPlayingId(long id)
    {
        // Before the adapter exists, the id is parked and applied later by createAdapter.
        if (adapter != null) {
            ((SongsAdapter)adapter).setCurrentItemId(id);
        } else {
            pendingCollectionId = id;
        }
    }
    
    @Override
    public void onItemClick(int position, long id, String name, String url, int sourcetype)
    {
        BasePlayerActivity activity = (BasePlayerActivity)getActivity();
        // Returns without doing anything when the fragment is detached or checkPlaybackDataUse
        // rejects this source type.
        if (activity == null || !activity.checkPlaybackDataUse(sourcetype))
            return;

        // In pick mode, the click returns the item's media URI and title as the activity result
        // and closes the activity instead of playing.
        if (activity.isPickIntent())
        {
            Intent ret = new Intent();
            ret.putExtra(Intent.EXTRA_TITLE, name);
            ret.setData(NGMediaStore.Media.getMediaUriById(id));
            activity.setResult(Activity.RESULT_OK, ret);
            activity.finish();
        }
        else
        {
            // Plays the whole current list starting at the clicked position, so adapter positions
            // must match cursor order.
            playDomainIds(getItemIds(), position, false);
        }
    }
    
    @Override
    public SortableFragment putLongArgument(String arg, long val)
    {
        // changed is set only when the key already existed with a different value. For example,
        // putting AlbumId 5 when absent adds no callback, then 7 triggers onSortChanged, and 7
        // again does not.
        boolean changed = false;
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        } else {
            if (args.containsKey(arg)) {
                long oldval = args.getLong(arg);
                changed = oldval != val;
            }
        }
        args.putLong(arg, val);
        if (changed) onSortChanged();
        return this;
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        BaseActivity mActivity = (BaseActivity)getActivity();
        if (mActivity == null) {
            // A detached fragment gets no loader.
            return null;
        }
        Context mContext = mActivity.getApplicationContext();

        StringBuilder where = new StringBuilder();
        ArrayList<String> whereArgs = new ArrayList<String>();
        List<String> queryColumns = new ArrayList<String>();
        
        if (getArguments() == null) {
            args = new Bundle();
        }
        
        Long collectionId = getLongArgumentOrNull("CollectionId");
        // -1 is the "not set" value for each of these filters.
        long albumId = getLongArgument("AlbumId", -1);
        long artistId = getLongArgument("ArtistId", -1);
        long genreId = getLongArgument("GenreId", -1);
        long composerId = getLongArgument("ComposerId", -1);

        Uri baseUri = null;
        
        if (collectionId != null)
        {
            // Collection queries skip the Type and album/artist clauses, so where may still be
            // empty when later clauses check its length before adding " AND ".
            baseUri = NGMediaStore.Collection.Members.getMembersUriById(collectionId);
            queryColumns.add("_id");
            queryColumns.add("MediaId");
        }
        else
        {
            baseUri = NGMediaStore.Media.CONTENT_URI;
            queryColumns.add("_id");
            
            where.append("Type=?");
            whereArgs.add(String.valueOf(NGMediaStore.MediaType.Audio.getValue()));
            
            // Only one of album, artist, genre or composer applies, in that priority. An album can
            // be narrowed further by genre and composer, and it adds TrackNumber to the projection
            // for its default sort.
            if (albumId != -1) {
                where.append(" AND AlbumId=?");
                whereArgs.add(String.valueOf(albumId));
                queryColumns.add("TrackNumber");

                long albumGenreId = getLongArgument("AlbumGenreId", -1);
                if (albumGenreId != -1) {
                    where.append(" AND GenreId=?");
                    whereArgs.add(String.valueOf(albumGenreId));
                }
                long albumComposerId = getLongArgument("AlbumComposerId", -1);
                if (albumComposerId != -1) {
                    where.append(" AND ComposerId=?");
                    whereArgs.add(String.valueOf(albumComposerId));
                }
            } else if (artistId != -1) {
                where.append(" AND ArtistId=?");
                whereArgs.add(String.valueOf(artistId));
            } else if (genreId != -1) {
                where.append(" AND GenreId=?");
                whereArgs.add(String.valueOf(genreId));
            } else if (composerId != -1) {
                where.append(" AND ComposerId=?");
                whereArgs.add(String.valueOf(composerId));
            }
        }

        queryColumns.add("Title");
        queryColumns.add("ArtistName");
        queryColumns.add("LocalPath");
        queryColumns.add("SourceType");
        queryColumns.add("Pinned");
        queryColumns.add("ArtworkLocalPath");
        queryColumns.add("AlbumArtworkLocalPath");
        
        if (!TextUtils.isEmpty(filterText))
        {
            String[] filterWords = filterText.split(" ");
            // The length checks require text after the prefix. For example, "codec:" alone falls
            // to the word search below.
            if (filterWords.length == 1 && filterWords[0].length() > 6
                    && filterWords[0].startsWith("codec:"))
            {
                NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.fromName(filterWords[0].substring(6));
                if (where.length() > 0) {
                    where.append(" AND ");
                }
                where.append("AudioCodec=?");
                whereArgs.add(String.valueOf(audioCodec.getValue()));
            }
            else if (filterWords.length == 1 && filterWords[0].length() > 4
                    && filterWords[0].startsWith("src:"))
            {
                String sourceType = filterWords[0].substring(4);
                // An src: value other than cloud or local adds no clause.
                if ("cloud".equals(sourceType))
                {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("SourceType IN (" +
                            NGMediaStore.SourceType.Dropbox.getValue() + "," +
                            NGMediaStore.SourceType.OneDrive.getValue() + "," +
                            NGMediaStore.SourceType.GoogleDrive.getValue() + ")");
                }
                else if ("local".equals(sourceType))
                {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("SourceType=" + NGMediaStore.SourceType.Local.getValue());
                }
            }
            else
            {
                // Each space-separated word must appear in artist name concatenated with title.
                // For example, "beat love" yields two LIKE clauses bound to "%beat%" and "%love%".
                // Repeated spaces yield empty words, bound as "%%".
                for (int i = 0; i < filterWords.length; i++) {
                    if (where.length() > 0) {
                        where.append(" AND ");
                    }
                    where.append("ArtistName||");
                    where.append("Title LIKE ?");
                    whereArgs.add("%" + filterWords[i] + "%");
                }
            }
        }

        // Local pick mode or the downloaded-only setting limits results to rows that have a local
        // file.
        if (mActivity.isLocalPickIntent() || SettingsUtils.isDownloadedOnly(mContext)) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("LocalPath IS NOT NULL");
        }

        String selection = where.toString();
        String[] selectionArgs = null;
        // With no clauses, both selection and arguments are passed as null.
        if (selection.length() == 0) {
            selection = null;
        } else {
            selectionArgs = new String[whereArgs.size()];
            selectionArgs = whereArgs.toArray(selectionArgs);
        }
        
        String sortOrder = buildSortOrder(sortType, sortReverse, albumId);

        // Takes the primary part of the sort order. If it appears in SongsAdapter.SORT_ORDERS, its
        // bare column name, before any space, is added to the projection. For example, "Year DESC,
        // ..." adds "Year".
        String[] colNum = sortOrder.split(",");
        if (Arrays.asList(SongsAdapter.SORT_ORDERS).contains(colNum[0])) {
            queryColumns.add(colNum[0].split(" ")[0]);
        }
        
        String[] projection = new String[queryColumns.size()]; 
        projection = queryColumns.toArray(projection);

        return new AlbumCursorLoader(mContext, baseUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.songs, menu);
    }

    @Override
    public void onDestroyView()
    {
    	Log.d("SongsFragment", "onDestroyView");
        // The drag manager is released before the base teardown, and the wrapped adapter chain
        // after it; both references are cleared.
        if (dragSortHelper != null) {
            dragSortHelper.release();
            dragSortHelper = null;
        }
    	super.onDestroyView();
    	if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter);
    		wrappedAdapter = null;
    	}
    }

    @Override
    public BaseItemAdapter createAdapter(Context context) {
        // The third argument is false only when this instance is an AlbumFragment.
        SongsAdapter adapter = new SongsAdapter(context, this, !(this instanceof AlbumFragment));
        // Applies a now-playing id parked by setNowPlayingId before this adapter existed.
        if (pendingCollectionId != -1) {
            adapter.setCurrentItemId(pendingCollectionId);
            pendingCollectionId = -1;
        }
        return adapter;
    }

    @Override
    public Uri getContentUri() {
        Long collectionId = getLongArgumentOrNull("CollectionId");
        // Only non-negative ids map to the members URI here, while onCreateLoader uses the members
        // URI for any non-null collection id.
        if (collectionId != null && collectionId >= 0) {
            return NGMediaStore.Collection.Members.getMembersUriById(collectionId);
        } else {
            return NGMediaStore.Media.CONTENT_URI;
        }
    }
}

/*
 * Lets the user choose new artwork for one track, album or artist and passes the choice to
 * ArtworkService. createIntent stores an item type code (1 track, 2 album, 3 artist) and an id as
 * extras, and onCreate passes those extras to ArtworkPickerFragment as its arguments. The
 * fragment's ArtworkLoadTask gathers candidates on a background thread and posts each one as a
 * handler message, and the UI thread adds it to ArtworkAdapter's grid. A tapped tile, or an image
 * returned by the system picker, goes to setArtworkFromUri, which routes the URI by the same type
 * code and closes the activity. The title and the loaded items are kept in the saved instance
 * state, so a recreated fragment can skip loading again.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.MediaStoreUtils;
import com.valreVel.providers.NGMediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.GridSpacingItemDecoration;
import unnamed.ItemListAdapter;
import unnamed.MediaItem2;
import unnamed.PremiumUtils;
import unnamed.SortableFragment;
import unnamed.StorageLocator;

public class ArtworkPickerActivity extends BaseActivity {

    private static final String TAG = "ArtworkPickerActivity";

    /**
     * Keys shared by createIntent, setArtworkFromUri and ArtworkLoadTask. The intent extras also
     * become the fragment's arguments, so all three read the same key and value pairs.
     */
    private static final String ITEM_TYPE = "ItemType";
    private static final String ITEM_ID = "ItemId";

    //////

    public ArtworkPickerFragment pickerFragment = null;

    /**
     * One candidate image. The grid loads uri for the tile, and onArtworkPicked applies url.
     * Online album results set these to a thumbnail and a full-size address, while file and
     * embedded items set both to the same file: URI.
     */
    public static class ArtworkItem implements Parcelable {

        /**
         * writeToParcel stores each value as its int, and the Parcel constructor turns it back by
         * indexing allValues(). Every value must therefore equal its position in that array:
         * EMBEDDED 0, FILE 1, ONLINE 2.
         */
        public enum ArtworkSource {

            EMBEDDED(0),
            FILE(1),
            ONLINE(2);

            private final int value;

            ArtworkSource(final int newValue) {
                value = newValue;
            }

            public int getValue() { return value; }

            public static ArtworkSource[] allValues() {
                return new ArtworkSource[] { EMBEDDED, FILE, ONLINE };
            }
        }

        public ArtworkSource source = null;
        public String url = null;
        public String uri = null;

        public ArtworkItem(final ArtworkSource inSource) {
            source = inSource;
        }

        /**
         * Reads the fields in the order writeToParcel writes them: the source int, then url, then
         * uri. writeToParcel calls getValue() on source, so source must not be null when an item
         * is parcelled.
         */
        public ArtworkItem(final Parcel in) {
            source = ArtworkSource.allValues()[in.readInt()];
            url = in.readString();
            uri = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(source.getValue());
            parcel.writeString(url);
            parcel.writeString(uri);
        }

        /**
         * Needed so the items can be stored in and restored from the saved-state bundle as a
         * Parcelable array.
         */
        public static final Creator<ArtworkItem> CREATOR =
                new Creator<ArtworkItem>() {
                    @Override
                    public ArtworkItem createFromParcel(Parcel in) {
                        return new ArtworkItem(in);
                    }

                    @Override
                    public ArtworkItem[] newArray(int size) {
                        return new ArtworkItem[size];
                    }
                };
    }

    /**
     * Maps the content URI to a type code, and any other URI throws IllegalArgumentException. Both
     * artist URIs map to 3. Only ids[0] is sent, so ids must hold at least one element (an empty
     * array throws ArrayIndexOutOfBoundsException), and any further ids are ignored.
     */
    public static Intent createIntent(final Context context, final Uri uri, final Long[] ids) {
        int itemType = 0;

        if (NGMediaStore.Media.CONTENT_URI.equals(uri)) {
            itemType = 1; // track

        } else if (NGMediaStore.Album.CONTENT_URI.equals(uri)) {
            itemType = 2; // album

        } else if (NGMediaStore.Artist.ALBUM_ARTISTS_URI.equals(uri) || NGMediaStore.Artist.CONTENT_URI.equals(uri)) {
            itemType = 3; // artist
        }

        if (0 == itemType) {
            throw new IllegalArgumentException("uri not allowed: " + uri);
        }

        Intent intent = new Intent(context, ArtworkPickerActivity.class);

        intent.putExtra(ITEM_TYPE, itemType);
        intent.putExtra(ITEM_ID, ids[0]);

        return intent;
    }

    //////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3829 matches the one passed to startActivityForResult in
        // onOptionsItemSelected. Passing true marks the URI as a gallery pick for the premium
        // check in setArtworkFromUri.
        switch (requestCode) {

            case 3829: // image picker
                if (resultCode == RESULT_OK) {

                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    setArtworkFromUri(data.getData(), true);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by tag rather than adding a second copy. The tag must match the one used in the add
        // below.
        if (savedInstanceState != null) {
            pickerFragment = (ArtworkPickerFragment)fm.findFragmentByTag("ArtworkPickerFragment");
        }

        if (null == pickerFragment) {
            // intent is same as arguments for fragment
            Intent intent = getIntent();

            pickerFragment = new ArtworkPickerFragment();
            // The load task and setArtworkFromUri both depend on ITEM_TYPE and ITEM_ID being
            // present in these extras.
            pickerFragment.setArguments(intent.getExtras());

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.main_container, pickerFragment, "ArtworkPickerFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.artwork_picker, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int idCompletion = item.getItemId();

        // Only the photo library item is handled here; every other menu item goes to the
        // superclass.
        if (idCompletion != R.id.photo_library_menu_item) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent;

        // ACTION_OPEN_DOCUMENT does not exist below API 19, so older devices get an
        // ACTION_GET_CONTENT chooser instead.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            intent = Intent.createChooser(intent, getString(R.string.choose_image));
        }
        else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            // Filter to only show results that can be "opened", such as a
            // file (as opposed to a stream (cloud etc), which is represented by
            // CATEGORY_OPENABLE.
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Filter to show only images, using the image MIME data type.
            // If one wanted to search for ogg vorbis files, the type would be "audio/ogg".
            // To search for all documents available via installed storage providers,
            // it would be "*/*".
            intent.setType("image/*");
        }

        startActivityForResult(intent, 3829);

        // Handled
        return true;
    }

    /**
     * Called both for a gallery result and for a tapped grid tile. It rereads the type and id from
     * the activity's own intent, passes the URI string to the ArtworkService method for that type,
     * logs an event and finishes. An unknown type is only logged, and the activity stays open.
     */
    public void setArtworkFromUri(final Uri artworkUri, final boolean isFromGallery) {
        Context context = getApplicationContext();

        // The premium gate runs only when App.IS_DEBUG is true. Inside it, gallery picks and file:
        // URIs (file tiles and embedded cache copies) pass. Any other scheme opens StoreActivity
        // and returns without applying artwork, unless PremiumUtils reports premium.
        if (App.IS_DEBUG) {
            // without premium, only gallery and local artwork are allowed
            boolean isAllowed = (isFromGallery || "file".equals(artworkUri.getScheme()));

            if (!isAllowed && !(PremiumUtils.hasPremium(context))) {

                Intent intent = new Intent(context, StoreActivity.class);

                startActivity(intent);

                return;
            }
        }

        Bundle extras = getIntent().getExtras();

        long itemId = extras.getLong(ITEM_ID);

        switch (extras.getInt(ITEM_TYPE)) {

            case 1: // track
                ArtworkService.Companion.processMediaImage(context, itemId, artworkUri.toString());
                break;

            case 2: // album
                ArtworkService.Companion.processAlbumImage(context, itemId, artworkUri.toString());
                break;

            case 3: // artist
                ArtworkService.Companion.processArtistImage(context, itemId, artworkUri.toString());
                break;

            default:
                Log.d(TAG, "unhandled itemType=" + extras.getInt(ITEM_TYPE));
                return;
        }

        App.logEvent(context, "dt_artwork_picked");

        finish();
    }

    //////

    public static class ArtworkPickerFragment extends SortableFragment implements ArtworkAdapter.ArtworkAdapterListener {

        /**
         * Runs its loaders off the UI thread and reports back only through the fragment's handler:
         * 1049 sets the title and 1050 adds an item. onPostExecute posts 1052 to hide the spinner.
         * After cancel(), onCancelled runs instead, so 1052 is not posted.
         */
        public class ArtworkLoadTask extends AsyncTask<Object, Void, Void> {

            @Override
            public Void doInBackground(final Object... params) {
                // params must be (Context, Bundle) in that order, matching the execute call in
                // onActivityCreated.
                Bundle arguments = (Bundle)params[1];
                Context context = (Context)params[0];

                long itemId = arguments.getLong(ITEM_ID);
                int itemType = arguments.getInt(ITEM_TYPE);

                switch (itemType) {
                    case 1: // track
                        loadTrackArtwork(context, itemId);
                        break;

                    case 2: // album
                        loadAlbumArtwork(context, itemId);
                        break;

                    case 3: // artist
                        loadArtistArtwork(context, itemId);
                        break;

                    default:
                        Log.d(TAG, "unhandled itemType=" + itemType);
                        break;
                }

                return null;
            }

            @Override
            public void onCancelled(Void result) {
                Log.d(TAG, "onCancelled");
            }

            @Override
            public void onPostExecute(final Void Void) {
                postMessage(1052);
            }

            /**
             * Runs in order: online search, embedded pictures, then image files beside the first
             * track that resolves. Each step returns early on cancellation. For an empty or
             * "<unknown>" album or artist the online search is skipped and local artwork still loads.
             */
            public final void loadAlbumArtwork(final Context context, final long albumId) {

                // Get local album metadata
                MediaStoreUtils.Metadata metadata = MediaStoreUtils.getAlbum(context, albumId);

                if (null == metadata) {
                    return;
                }

                // The localized unknown-album string is used only for the title. The raw
                // metadata.album goes to the search, where "<unknown>" makes the search do
                // nothing.
                String albumName = "<unknown>".equals(metadata.album) ? context.getString(R.string.unknown_album) : metadata.album;

                // set the title
                postMessageWithObject(1049, albumName);

                // search for online artwork
                if (!searchAlbumOnline(context, metadata.album, metadata.albumArtist)) {
                    return;
                }

                // get album tracks
                ArrayList<Long> mediaIds = MediaStoreUtils.getMediaIdsForAlbum(context, albumId);

                if (null == mediaIds || 0 == mediaIds.size()) {
                    return;
                }

                // add embedded artwork
                // create NGMediaStore.Domain for retrieving media files
                NGMediaStore.Domain domain = new NGMediaStore.Domain(context);

                // Holds the path of the first track that resolves to a MediaItem2. That track's
                // folder is the only one scanned for image files.
                String mediaFileUri = null;

                ArrayList<MediaItem2> mediaItemList = new ArrayList<>();

                for (Long mediaId : mediaIds) {
                    MediaItem2 mediaItem = domain.getItem(mediaId);

                    if (null == mediaItem) {
                        continue;
                    }

                    if (null == mediaFileUri) {
                        mediaFileUri = mediaItem.getFilePath();
                    }

                    mediaItemList.add(mediaItem);
                }

                if (0 == mediaItemList.size()) {
                    return;
                }

                // A false return here likewise means only cancellation.
                if (!loadEmbeddedArtwork(context, mediaItemList)) {
                    return;
                }

                if (null != mediaFileUri) {
                    loadFileArtwork(mediaFileUri);
                }
            }

            /**
             * Posts the title, then up to 10 images from the Discogs artist search, then one image
             * from fetchArtistInfo. With 3 search results, 3 tiles plus the info image are posted;
             * with 12 results, the method returns after the 10th, and the info image is skipped.
             * An unknown artist gets a title only, and artists get no embedded or file artwork.
             */
            public final void loadArtistArtwork(final Context context, final long artistId) {

                // Get artist name
                String artistName = MediaStoreUtils.getArtistName(context, artistId);

                if (null == artistName) {
                    return;
                }

                boolean isUnknown = "<unknown>".equals(artistName);

                String artistTitle = (isUnknown ? context.getString(R.string.unknown_artist) : artistName);

                // set the title
                postMessageWithObject(1049, artistTitle);

                // nothing to search for an unknown artist
                if (isUnknown) {
                    return;
                }

                // search for online artwork
                ArrayList<String> urlList = ArtworkUtils.ArtworkService2.getDiscogsArtistImages(context, artistName);

                if (null != urlList && urlList.size() > 0) {
                    int count = 0;

                    for (String url : urlList) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);

                        item.url = url;
                        // uri and url are the same address, so the tile shows exactly the image
                        // that is applied when picked.
                        item.uri = url;

                        postMessageWithObject(1050, item);

                        // stop after 10 images
                        if (++count == 10) {
                            return;
                        }
                    }
                }

                // Checked once after the search loop, before the second network request.
                if (isCancelled()) {
                    return;
                }

                // add default online artwork
                ArtworkUtils.ArtworkService2.ArtistInfo artistInfo = ArtworkUtils.ArtworkService2.fetchArtistInfo(artistName);

                if (null != artistInfo && null != artistInfo.getImageUrl()) {
                    ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);

                    item.uri = artistInfo.getImageUrl();
                    item.url = artistInfo.getImageUrl();

                    postMessageWithObject(1050, item);
                }
            }

            /**
             * For one track: post the title, run the online album search, add its embedded
             * picture, then add images in its folder. If the album or album artist tag is missing,
             * the online search is skipped and local artwork still loads.
             */
            public final void loadTrackArtwork(final Context context, final long songId) {

                NGMediaStore.Domain domain = new NGMediaStore.Domain(context);

                // Get media item for song
                MediaItem2 mediaItem = domain.getItem(songId);

                if (null == mediaItem) {
                    return;
                }

                // Get track metadata
                MediaMetadataCompat metadataCompat = mediaItem.getMetadata();

                String title = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

                // set the title
                postMessageWithObject(1049, title);

                // search for album keyed artwork
                String album = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                String albumArtist = metadataCompat.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);

                // album and albumArtist come straight from the track's tags, so a track without
                // them still gets embedded and folder artwork.
                if (!searchAlbumOnline(context, album, albumArtist)) {
                    return;
                }

                // add embedded artwork
                ArrayList<MediaItem2> media = new ArrayList<>();

                // Wrapped in a one-element list so the loader shared with albums can be reused.
                media.add(mediaItem);

                // add embedded artwork
                if (!loadEmbeddedArtwork(context, media)) {
                    return;
                }

                // add file artwork
                String localFileUri = mediaItem.getFilePath();

                if (null != localFileUri) {
                    loadFileArtwork(localFileUri);
                }
            }

            /**
             * Lists image files in the directory that holds mediaFilePath and posts each one as a
             * FILE item with a file: URI. Suffix matching is case-sensitive, so "cover.jpg" is
             * listed but "COVER.JPG" is not. Tiles appear in whatever order listFiles returns. A
             * path with no parent makes new File(dir) throw, and an unreadable directory gives
             * null; in both cases nothing is posted.
             */
            public final void loadFileArtwork(final String mediaFilePath) {
                // add file artwork
                File path = new File(mediaFilePath);
                String dir = path.getParent();

                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                    }
                };

                try {
                    File file = new File(dir);
                    File[] list = file.listFiles(filter);

                    if (null != list && list.length > 0) {

                        for (File f : list) {
                            String localUrl = Uri.fromFile(f).toString();

                            ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.FILE);

                            item.uri = localUrl;
                            item.url = localUrl;

                            postMessageWithObject(1050, item);
                        }
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "error getting file artwork", ex);
                }
            }

            /**
             * Reads each item's embedded picture through its URI and headers, copies it into a new
             * randomly named file in the cache directory and posts that file as an EMBEDDED item.
             * A picture is posted only when its byte length differs from the last one posted. For
             * example, if every track of an album holds the same 50,000-byte cover, only the first
             * track adds a tile. Items with no URI, no picture or a read error are skipped.
             * Returns false only when cancelled.
             */
            public final boolean loadEmbeddedArtwork(final Context context, final ArrayList<MediaItem2> mediaItemList) {
                byte[] lastBytes = null;

                for (MediaItem2 mediaItem : mediaItemList) {
                    if (isCancelled()) {
                        return false;
                    }

                    Pair<Uri, Map<String, String>> uriAndHeaders = mediaItem.getAnyUri();

                    if (null == uriAndHeaders) {
                        continue;
                    }

                    // A new retriever is created for each item and released in finally, even when
                    // reading throws.
                    DTMediaMetadataRetriever mmr = new DTMediaMetadataRetriever();

                    try {
                        mmr.setDataSource(context, uriAndHeaders.first, uriAndHeaders.second);

                        byte[] buffer = mmr.getEmbeddedPicture();

                        // FIXME: flat comparison is no good; need something smarter
                        if (null != buffer && (null == lastBytes || lastBytes.length != buffer.length)) {
                            File file = new File(context.getCacheDir(), UUID.randomUUID().toString());

                            if (StorageLocator.copyToFile(new ByteArrayInputStream(buffer), file)) {
                                // A file: URI lets the grid load the cache copy like any other
                                // file, and it passes the file-scheme check in setArtworkFromUri.
                                String fileUri = Uri.fromFile(file).toString();

                                ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.EMBEDDED);

                                item.uri = fileUri;
                                item.url = fileUri;

                                postMessageWithObject(1050, item);

                                // Updated only after a successful copy, so a failed write does not
                                // change which length the next picture is compared with.
                                lastBytes = buffer;
                            }
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "error getting embedded artwork", ex);
                    } finally {
                        mmr.release();
                    }
                }

                if (isCancelled()) {
                    return false;
                }

                return true;
            }

            /**
             * Returns false, and the caller stops loading, when cancelled. When album or
             * albumArtist is empty or "<unknown>" it searches nothing and returns true. searchAlbumsFallback runs only if searchAlbums
             * leaves nothing after filtering by album and artist. Posts at most 8 results and
             * returns true even when none were found.
             */
            public final boolean searchAlbumOnline(final Context context, final String album, final String albumArtist) {

                if (TextUtils.isEmpty(album) || "<unknown>".equals(album)
                        || TextUtils.isEmpty(albumArtist) || "<unknown>".equals(albumArtist)) {
                    // Returns !isCancelled() rather than true, so a cancellation that happens
                    // during this call still stops the caller.
                    return !isCancelled();
                }

                // search with album
                ArrayList<ArtworkUtils.ArtworkService2.AlbumSearchResult> albumSearchResultList = ArtworkUtils.ArtworkService2.searchItunesAlbums(album);

                // A null result, an empty result, or a list emptied by filtering all lead to the
                // searchLastFmAlbums attempt below.
                if (null != albumSearchResultList) {
                    Log.d(TAG, "album search result count: " + albumSearchResultList.size());

                    if (albumSearchResultList.size() > 0) {
                        // now filter resulting list
                        albumSearchResultList = ArtworkUtils.ArtworkService2.filterAlbumResults(albumSearchResultList, album, albumArtist);
                        Log.d(TAG, "album search filtered count: " + albumSearchResultList.size());
                    }
                }

                if (isCancelled()) {
                    return false;
                }

                // try again
                if (null == albumSearchResultList || 0 == albumSearchResultList.size()) {
                    albumSearchResultList = ArtworkUtils.ArtworkService2.searchLastFmAlbums(album);

                    if (null != albumSearchResultList) {
                        Log.d(TAG, "fallback album search count: " + albumSearchResultList.size());

                        if (albumSearchResultList.size() > 0) {
                            // now filter resulting list
                            albumSearchResultList = ArtworkUtils.ArtworkService2.filterAlbumResults(albumSearchResultList, album, albumArtist);
                            Log.d(TAG, "fallback album search filtered count: " + albumSearchResultList.size());
                        }
                    }

                    if (isCancelled()) {
                        return false;
                    }
                }

                // uri gets the thumbnail shown in the grid, and url gets the full artwork applied
                // when the tile is picked. count ends the loop after 8 items, so 20 filtered
                // results post only the first 8.
                if (null != albumSearchResultList && albumSearchResultList.size() > 0) {
                    int count = 0;

                    for (ArtworkUtils.ArtworkService2.AlbumSearchResult result : albumSearchResultList) {
                        ArtworkItem item = new ArtworkItem(ArtworkItem.ArtworkSource.ONLINE);

                        item.uri = result.getArtworkThumbnailUrl();
                        item.url = result.getArtworkUrl();

                        postMessageWithObject(1050, item);

                        if (++count == 8) {
                            break;
                        }
                    }
                }

                if (isCancelled()) {
                    return false;
                }

                return true;
            }
        }

        //////

        public RecyclerView recyclerView = null;
        /**
         * Created in onViewCreated, which runs before onActivityCreated puts restored items into
         * it.
         */
        public ArtworkAdapter adapter = null;
        /**
         * Kept so onDestroyView can cancel a load that is still running.
         */
        public ArtworkLoadTask loadTask = null;
        public TextView errorView = null;
        public View progressView = null;

        /**
         * Kept so the title survives recreation through onSaveInstanceState.
         */
        public String title = null;

        /**
         * Handles the messages posted by the load task and by onActivityCreated. It returns false
         * once the fragment has no activity, so messages that arrive after detach are ignored.
         */
        @Override
        public boolean handleMessage2(final Message msg) {
            Activity activity = getActivity();
            if (activity == null) return false;

            Context context = activity.getApplicationContext();

            switch (msg.what) {
                case 1050: // artwork loaded
                    adapter.addItem((ArtworkItem)msg.obj);
                    return true;

                case 1051: // show loading
                    progressView.setVisibility(View.VISIBLE);
                    return true;

                case 1052: // hide loading
                    // Removing the pending 1051 matters when loading ends within the 100 ms delay
                    // set in onActivityCreated: the spinner is then never shown.
                    handler.removeMessages(1051);
                    progressView.setVisibility(View.GONE);
                    showEmptyState();
                    return true;

                case 1049: // set title
                    title = (String)msg.obj;
                    activity.setTitle(title);
                    return true;

                default:
                    return false;
            }
        }

        //////

        @Override
        public void onActivityCreated(Bundle inSavedInstanceState) {
            super.onActivityCreated(inSavedInstanceState);

            Activity activity = getActivity();
            Context context = activity.getApplicationContext();

            boolean execTask = true;

            if (null != inSavedInstanceState) {
                title = inSavedInstanceState.getString("Title");

                if (null != title) {
                    // set the title
                    activity.setTitle(title);
                }

                Parcelable[] parcelables = inSavedInstanceState.getParcelableArray("Items");

                if (null != parcelables) {
                    ArtworkItem[] items = new ArtworkItem[parcelables.length];
                    // Bundle returns a Parcelable[], which cannot be cast to ArtworkItem[], so the
                    // elements are copied into a typed array.
                    System.arraycopy(parcelables, 0, items, 0, parcelables.length);
                    adapter.setItems(Arrays.asList(items));
                    execTask = false;
                }
            }

            if (execTask) {
                postMessageAfter(1051, 100);
                loadTask = new ArtworkLoadTask();
                loadTask.execute(context, getArguments());

            } else {
                showEmptyState();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.recycler_view, container, false);
            recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
            errorView = (TextView) view.findViewById(R.id.load_error);
            progressView = view.findViewById(android.R.id.progress);
            return view;
        }

        /**
         * cancel(true) may interrupt the background thread. The loaders check isCancelled between
         * their steps and stop early, and onPostExecute is not called after cancellation.
         */
        @Override
        public void onDestroyView() {
            recyclerView.stopScroll();
            recyclerView.setAdapter(null);
            recyclerView = null;

            if (null != loadTask) {
                loadTask.cancel(true);
                loadTask = null;
            }

            super.onDestroyView();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            if (null != title) {
                outState.putString("Title", title);
            }

            // Items are saved only when the spinner is GONE, meaning 1052 has been handled. State
            // saved during a load has no items, so onActivityCreated starts loading again.
            if (progressView.getVisibility() == View.GONE) {
                List<ArtworkItem> items = adapter.getItems();
                outState.putParcelableArray("Items", items.toArray(new ArtworkItem[0]));
            }
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            Context context = recyclerView.getContext().getApplicationContext();
            Resources resources = context.getResources();

            // The number of columns comes from settings for the current orientation.
            int numColumns = SettingsUtils.getGridColumnsForOrientation(context);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(context, numColumns);

            int spacing = resources.getDimensionPixelSize(R.dimen.grid_spacing);

            recyclerView.addItemDecoration(new GridSpacingItemDecoration(context, spacing));
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);

            adapter = new ArtworkAdapter(this);

            recyclerView.setAdapter(adapter);
        }

        //////

        public final void showEmptyState() {

            if (adapter.getItemCount() != 0) {
                // nothing to do
                return;
            }

            errorView.setVisibility(View.VISIBLE);
            errorView.setText(R.string.no_artwork_matches);
        }

        /**
         * Applies item.url rather than the displayed item.uri, so an online album pick uses the
         * full-size artwork instead of the thumbnail. Once the fragment is detached, getActivity()
         * returns null and the pick is dropped.
         */
        @Override
        public void onArtworkPicked(ArtworkItem item) {

            ArtworkPickerActivity activity = (ArtworkPickerActivity)getActivity();

            if (null != activity) {
                Uri artworkUri = Uri.parse(item.url);

                activity.setArtworkFromUri(artworkUri, false);
            }
        }
    }

    //////

    public static class ArtworkAdapter extends ItemListAdapter<ArtworkItem, ArtworkAdapter.ArtworkViewHolder> {

        public interface ArtworkAdapterListener {
            public void onArtworkPicked(ArtworkItem item);
        }

        //////

        public ArtworkAdapterListener listener = null;

        public ArtworkAdapter(final ArtworkAdapterListener inListener) {
            listener = inListener;
        }

        //////

        @Override
        @NonNull
        public ArtworkViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.artwork_item, parent, false);

            final ArtworkViewHolder holder = new ArtworkViewHolder(v);

            // The position is read when the click happens, not when the holder is created, so this
            // one listener stays correct as the holder is rebound to other items.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onArtworkPicked(getItem(holder.getPosition()));
                    }
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull final ArtworkViewHolder holder, final int position) {
            Context context = holder.itemView.getContext().getApplicationContext();

            ArtworkItem item = getItem(position);

            // Sets only the label; the picture is loaded from item.uri below.
            switch (item.source) {
                case EMBEDDED:
                    holder.labelView.setText(R.string.embedded);
                    break;

                case FILE:
                    holder.labelView.setText(R.string.file);
                    break;

                case ONLINE:
                    holder.labelView.setText(R.string.online);
                    break;
            }

            // fit() sizes the image to the ImageView, and centerCrop() fills the view by cropping
            // whatever overflows.
            App.getPicasso(context).load(item.uri).fit().centerCrop().into(holder.imageView);
        }

        ////// ArtworkViewHolder

        public static class ArtworkViewHolder extends RecyclerView.ViewHolder {

            public final ImageView imageView;
            public final TextView labelView;

            //////

            public ArtworkViewHolder(final View itemView) {
                super(itemView);

                imageView = (ImageView)itemView.findViewById(R.id.image);
                labelView = (TextView)itemView.findViewById(R.id.text);
            }
        }

    }
}

/*
 * Edits the tags of one or more media items stored in the NGMediaStore provider. The activity
 * hosts one MetadataEditorFragment, found again by its tag after recreation. The fragment loads
 * the selected rows with a loader and merges them into one value per field, with "*" where items
 * disagree. It marks each EditText with an Integer tag for unset, clean or dirty, which
 * TagTextWatcher updates as the user types. When the activity finishes, saveChanges gathers only
 * dirty fields into ContentValues and posts a MetadataUpdateTask to the background handler, which
 * updates all selected rows in one provider call.
 */
package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.providers.NGMediaStore;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import unnamed.AlbumCursorLoader;
import unnamed.SortableFragment;

public class MetadataEditorActivity extends BaseActivity {
    // view tag states: not loaded yet, unchanged, edited by the user
    public static final Integer TAG_UNSET = 0;
    /**
     * Tags are compared with == throughout. This works because autoboxing small ints returns
     * cached Integer objects, so values restored from the saved int array in onViewCreated are the
     * same instances as these constants.
     */
    public static final Integer TAG_CLEAN = 1;
    public static final Integer TAG_DIRTY = 2;

    /**
     * finishActivity calls saveChanges on this without a null check; onCreate always sets it.
     */
    public MetadataEditorFragment editorFragment = null;

    @Override
    public int getTitleResId() {
        return R.string.save;
    }

    public static Integer getDirtyTag() {
        return TAG_DIRTY;
    }

    public static Integer getCleanTag() {
        return TAG_CLEAN;
    }

    public static Integer getUnsetTag() {
        return TAG_UNSET;
    }

    /**
     * The ids travel as a serializable array extra under "ItemIds", which the activity hands
     * unchanged to the fragment as its arguments.
     */
    public static Intent createIntent(Context context, Long[] itemIds) {
        Intent intent = new Intent(context, MetadataEditorActivity.class);
        intent.putExtra("ItemIds", itemIds);
        return intent;
    }

    @Override
    public void finishActivity() {
        Context context = getApplicationContext();
        // Changes are saved before the base class finishes the activity; the write itself runs
        // later on backgroundHandler.
        editorFragment.saveChanges(context, backgroundHandler);
        super.finishActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();

        getSupportActionBar().setHomeActionContentDescription(R.string.save);
        Drawable done = context.getResources().getDrawable(R.drawable.ic_done_white_36dp);
        getSupportActionBar().setHomeAsUpIndicator(tintDrawable(done));

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up instead of adding a second editor on top of it.
        if (savedInstanceState != null) {
            editorFragment = (MetadataEditorFragment) fragmentManager.findFragmentByTag("MetadataEditorFragment");
        }
        if (editorFragment == null) {
            Intent intent = getIntent();
            editorFragment = new MetadataEditorFragment();
            editorFragment.setArguments(intent.getExtras());
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_container, editorFragment, "MetadataEditorFragment");
            transaction.commit();
        }
    }

    /**
     * Holds the fragment weakly and forwards each finished text change to updateTagForText; if the
     * fragment is gone, the change is ignored.
     */
    public static class TagTextWatcher implements TextWatcher {
        public WeakReference<MetadataEditorFragment> fragmentRef = null;
        public EditText editText = null;

        public TagTextWatcher(MetadataEditorFragment fragment, EditText view) {
            fragmentRef = new WeakReference<>(fragment);
            editText = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            final MetadataEditorFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.updateTagForText(editText);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    public static class MetadataEditorFragment extends SortableFragment implements LoaderManager.LoaderCallbacks<Cursor> {
        public EditText titleView = null;
        public EditText artistView = null;
        public EditText albumView = null;
        public EditText albumArtistView = null;
        public EditText composerView = null;
        public EditText genreView = null;
        public EditText trackNumberView = null;
        public EditText discNumberView = null;
        public EditText yearView = null;

        public Long[] itemIds = null;

        /**
         * Only fields that have finished loading (clean or dirty) are retagged, so text set while
         * the tag is unset during onLoadFinished never counts as an edit. A field reading "*"
         * counts as clean because it stands for values that differ between items. The album artist
         * field is enabled only while the album holds a non-empty name other than "*".
         */
        public void updateTagForText(EditText view) {
            Object oldTag = view.getTag();
            if ((oldTag == getCleanTag()) || (oldTag == getDirtyTag())) {
                String text = view.getText().toString();
                final boolean clean = text.equals("*");
                view.setTag(clean ? getCleanTag() : getDirtyTag());
                if (view.getId() == R.id.album) {
                    albumArtistView.setEnabled((text.length() > 0) && !clean);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // Loading happens on a fresh start or when no tags were saved; otherwise the tags and
            // visibility restored in onViewCreated are kept and nothing is reloaded.
            if ((savedInstanceState == null) || !savedInstanceState.containsKey("ViewTags")) {
                Long[] mediaIds = getItemIds();
                if (mediaIds.length > 1) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        final Toast toast = Toast.makeText(activity.getApplicationContext(), R.string.editing_multiple_songs, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }

                // The same id is passed to destroyLoader once the data has been shown.
                getLoaderManager().initLoader(448725044, null, this);
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            final Context context = activity.getApplicationContext();

            final String[] cursorCols = new String[]{
                    "Title",
                    "ArtistName",
                    "AlbumName",
                    "AlbumArtistName",
                    "ComposerName",
                    "GenreName",
                    "TrackNumber",
                    "Year",
                    "Type",
            }; // Matches index check below onLoadFinished

            return new AlbumCursorLoader(context,
                    NGMediaStore.Media.CONTENT_URI,
                    cursorCols, getSelection(), null, null
            );
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.metadata_editor, container, false);
        }

        @Override
        public void onSaveInstanceState(Bundle out) {
            super.onSaveInstanceState(out);

            EditText[] texts = getTexts();
            // These are parallel arrays in getTexts order; onViewCreated reads them back by the
            // same index.
            final int[] tags = new int[texts.length];
            final int[] vis = new int[texts.length];

            for (int i = 0; i < tags.length; i++) {
                EditText view = texts[i];
                Object tag = view.getTag();
                // A null tag means the views were never tagged, so nothing is saved and the
                // recreated fragment loads from the provider again.
                if (tag == null) {
                    return;
                }
                tags[i] = (Integer) tag;
                vis[i] = (view.getVisibility() == View.VISIBLE ? 1 : 0);
            }

            out.putIntArray("ViewTags", tags);
            out.putIntArray("ViewViss", vis);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            titleView = view.findViewById(R.id.title);
            artistView = view.findViewById(R.id.artist);
            albumView = view.findViewById(R.id.album);
            albumArtistView = view.findViewById(R.id.album_artist);
            composerView = view.findViewById(R.id.composer);
            genreView = view.findViewById(R.id.genre);
            trackNumberView = view.findViewById(R.id.track_number);
            discNumberView = view.findViewById(R.id.disc_number);
            yearView = view.findViewById(R.id.year);

            final EditText[] texts = getTexts();
            final int[] tags = (savedInstanceState == null) ? null : savedInstanceState.getIntArray("ViewTags");
            final int[] vis = (savedInstanceState == null) ? null : savedInstanceState.getIntArray("ViewViss");
            for (int i = 0; i < texts.length; i++) {
                EditText text = texts[i];
                if (tags != null) {
                    text.setTag(tags[i]);
                }
                if (vis != null) {
                    text.setVisibility((vis[i] == 1 ? View.VISIBLE : View.GONE));
                }
                text.addTextChangedListener(new TagTextWatcher(this, text));
            }

            Long[] mediaIds = getItemIds();
            // Title, track and disc number belong to a single item, so they are hidden when
            // several items are edited together.
            if (mediaIds.length > 1) {
                titleView.setVisibility(View.GONE);
                trackNumberView.setVisibility(View.GONE);
                discNumberView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // A null, empty or unpositionable cursor leaves every tag null; updateTagForText then
            // ignores typing and saveChanges writes nothing.
            if (data == null) {
                return;
            }
            int count = data.getCount();
            if (count == 0) {
                return;
            }
            if (!data.moveToFirst()) {
                return;
            }

            final EditText[] texts = getTexts();
            for (EditText textView : texts) {
                // The tags are unset while the fields are filled below, so the watchers' calls to
                // updateTagForText leave them alone.
                textView.setTag(getUnsetTag());
            }

            boolean video = false;
            // 0: no year seen yet, -1: the items have different years
            int defaultYear = 0;
            // There is one slot per entry in cursorCols; null means no value has been seen yet.
            String[] tags = new String[6];

            final int[] cursorCols = new int[]{
                    data.getColumnIndex("Title"),
                    data.getColumnIndex("ArtistName"),
                    data.getColumnIndex("AlbumName"),
                    data.getColumnIndex("AlbumArtistName"),
                    data.getColumnIndex("ComposerName"),
                    data.getColumnIndex("GenreName")
            }; // Matches index in onCreateLoader
            int videoCol = data.getColumnIndex("Type");
            int yearCol = data.getColumnIndex("Year");

            do {
                // This is overwritten for every row, so the last row decides whether the video
                // layout is used.
                video = (data.getInt(videoCol) == NGMediaStore.MediaType.Video.getValue());

                for (int i = 0; i < cursorCols.length; i++) {
                    String value = data.getString(cursorCols[i]);
                    // Merge rule: the first non-null value is kept, and a later value that differs
                    // ignoring case turns the field into "*". For example, "Rock" then "rock"
                    // keeps "Rock", "Rock" then "Pop" gives "*", and a non-null value followed by
                    // a null also gives "*".
                    if (tags[i] == null) {
                        tags[i] = value;
                    } else if (!tags[i].equalsIgnoreCase(value)) {
                        tags[i] = "*";
                    }
                }

                // Year merge: 2001 and 2001 give 2001, and 2001 and 1999 give -1. A leading 0 is
                // skipped, so 0 then 2001 gives 2001, while 2001 then 0 gives -1.
                if (defaultYear != -1) {
                    int y = data.getInt(yearCol);
                    if (defaultYear != y) {
                        if (defaultYear == 0) {
                            defaultYear = y;
                        } else {
                            defaultYear = -1;
                        }
                    }
                }

                // TrackNumber packs disc and track as disc*1000+track, so 2005 splits into disc 2
                // and track 5; parts that are zero are left blank.
                if (count == 1) {
                    final int trackNumberCol = data.getColumnIndex("TrackNumber");
                    if (!data.isNull(trackNumberCol)) {
                        final int trackValue = data.getInt(trackNumberCol);
                        final int trackNumber = trackValue % 1000;
                        final int discNumber = trackValue / 1000;
                        if (trackNumber > 0) {
                            trackNumberView.setText(String.valueOf(trackNumber));
                        }
                        if (discNumber > 0) {
                            discNumberView.setText(String.valueOf(discNumber));
                        }
                    }
                }
            } while (data.moveToNext());

            for (int i = 0; i < tags.length; i++) {
                // The provider's "<unknown>" placeholder is shown as an empty field.
                if ("<unknown>".equals(tags[i])) {
                    tags[i] = null;
                }
            }

            titleView.setText(tags[0]);
            artistView.setText(tags[1]);
            albumView.setText(tags[2]);
            albumArtistView.setText(tags[3]);
            composerView.setText(tags[4]);
            genreView.setText(tags[5]);

            // -1 shows "*" for differing years; 0 leaves the field empty.
            if (defaultYear == -1) {
                yearView.setText("*");
            } else if (defaultYear > 0) {
                yearView.setText(String.valueOf(defaultYear));
            }

            // The album artist is editable only when all items share one non-empty album name.
            albumArtistView.setEnabled((!TextUtils.isEmpty(tags[2]) && !("*".equals(tags[2]))));

            // Fields are marked clean only after all text is set, so from here on each user edit
            // makes a field dirty.
            for (EditText textView : texts) {
                textView.setTag(getCleanTag());
            }

            if (video) {
                final View[] artistHide = new View[]{
                        artistView,
                        albumView,
                        albumArtistView,
                        composerView,
                        trackNumberView,
                        discNumberView
                };
                for (View view : artistHide) {
                    view.setVisibility(View.GONE);
                }
            }

            // Destroying the loader stops further cursor deliveries, which would run
            // onLoadFinished again and overwrite the user's edits.
            getLoaderManager().destroyLoader(448725044);
        }

        /**
         * Writes only dirty fields and resets them to clean, so a repeated save sends nothing new.
         * Text "*" is skipped, leaving each item's own value, while empty text is written as an
         * empty string.
         */
        public static void putIfChanged(ContentValues values, String key, EditText view) {
            if (view.getTag() != getDirtyTag()) {
                return;
            }

            view.setTag(getCleanTag());
            String text = view.getText().toString();
            if (!("*".equals(text))) {
                values.put(key, text);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }

        /**
         * The result is cached after the first call. The "ItemIds" argument is accepted as a
         * Long[] or as a plain Object[] of Longs, which is copied into a new Long[].
         */
        public final Long[] getItemIds() {
            if (itemIds != null) {
                return itemIds;
            }

            Serializable items = getArguments().getSerializable("ItemIds");
            if (items instanceof Long[]) {
                itemIds = (Long[]) items;
            } else {
                Object[] objects = (Object[]) items;
                itemIds = new Long[objects.length];
                for (int i = 0; i < objects.length; i++) {
                    itemIds[i] = (Long) objects[i];
                }
            }

            return itemIds;
        }

        /**
         * The order here is the index order used by the saved tag and visibility arrays.
         */
        public final EditText[] getTexts() {
            return new EditText[]{
                    titleView,
                    artistView,
                    albumView,
                    albumArtistView,
                    composerView,
                    genreView,
                    trackNumberView,
                    discNumberView,
                    yearView
            };
        }

        /**
         * Builds an id list such as "_id IN (3,7,9)": each id is followed by a comma, and
         * setLength cuts the last comma before the closing bracket.
         */
        public final String getSelection() {
            StringBuilder selectionBuffer = new StringBuilder();
            selectionBuffer.append("_id IN (");
            for (Object mId : getItemIds()) {
                selectionBuffer.append(String.valueOf(mId));
                selectionBuffer.append(",");
            }
            selectionBuffer.setLength(selectionBuffer.length() - 1);
            selectionBuffer.append(")");
            return selectionBuffer.toString();
        }

        public void saveChanges(Context context, Handler handler) {
            ContentValues values = new ContentValues();

            putIfChanged(values, "Title", titleView);
            putIfChanged(values, "ArtistName", artistView);
            putIfChanged(values, "ComposerName", composerView);
            putIfChanged(values, "GenreName", genreView);

            // Album and album artist are written as a pair. If either is dirty, both are marked
            // dirty so both current values go into the same update, each still skipped when it
            // reads "*".
            if ((albumView.getTag() == getDirtyTag()) || (albumArtistView.getTag() == getDirtyTag())) {
                albumView.setTag(getDirtyTag());
                albumArtistView.setTag(getDirtyTag());
                putIfChanged(values, "AlbumName", albumView);
                putIfChanged(values, "AlbumArtistName", albumArtistView);
            }

            // Track and disc are joined back as disc*1000+track, so track 5 and disc 2 give 2005.
            // A field that is empty or not a number adds 0, and a total of 0 writes nothing.
            if ((trackNumberView.getTag() == getDirtyTag()) || (discNumberView.getTag() == getDirtyTag())) {
                trackNumberView.setTag(getCleanTag());
                discNumberView.setTag(getCleanTag());

                int trackValue = 0;
                try {
                    trackValue += Integer.valueOf(trackNumberView.getText().toString());
                } catch (Exception e) {
                    //ignore
                }
                try {
                    trackValue += Integer.valueOf(discNumberView.getText().toString()) * 1000;
                } catch (Exception e) {
                    //ignore
                }

                if (trackValue != 0) {
                    values.put("TrackNumber", trackValue);
                }
            }

            // Only a positive year is written; "*", empty text or a non-number fails to parse and
            // is skipped.
            if (yearView.getTag() == getDirtyTag()) {
                yearView.setTag(getCleanTag());
                int numberValue = 0;
                try {
                    numberValue = Integer.valueOf(yearView.getText().toString());
                } catch (Exception e) {
                    //ignore
                }

                if (numberValue > 0) {
                    values.put("Year", numberValue);
                }
            }

            if (values.size() == 0) {
                return;
            }

            handler.post(new MetadataUpdateTask(context, getSelection(), values));
        }
    }

    /**
     * Runs on the handler's thread and applies the same values to every row matched by the
     * selection in one update call.
     */
    public static class MetadataUpdateTask implements Runnable {
        public Context context = null;
        public ContentValues values = null;
        public String where = null;

        public MetadataUpdateTask(Context context, String selection, ContentValues values) {
            this.context = context;
            this.where = selection;
            this.values = values;
        }

        @Override
        public void run() {
            try {
                context.getContentResolver().update(NGMediaStore.Media.CONTENT_URI, values, where, null);
                // The event is logged only when the update returns without throwing; any failure
                // is logged and dropped.
                App.logEvent(context, "dt_song_metadata_edited");
            } catch (Exception e) {
                Log.e("MetadataEditorActivity", "update error", e);
            }
        }
    }
}

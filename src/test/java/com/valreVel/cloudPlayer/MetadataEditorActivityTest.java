/*
 * Tests MetadataEditorActivity on songs imported through the library service, first for one song
 * and then for two. Each test binds fresh services and imports WAV files with importSong. It opens
 * the editor with openEditor, which pumps the main looper until the album field carries the clean
 * tag, edits views on the editor fragment, and calls save. The results are then read from the
 * library provider with row() and from the file itself with fileTags(). The checks therefore cover
 * both the database update and the tags written to disk.
 */
package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.valreVel.db.MediaDatabase;
import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/** The tag editor as the song list's "edit tags" opens it, for one song and for several. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MetadataEditorActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Drops the database singleton left by an earlier test before any import runs.
        MediaDatabase.setInstance(null);
    }

    /** Imports the file through the library service; returns its media id. */
    private static long importSong(Application app, File file) {
        MediaLibraryService.controller.scanUri(app, Uri.fromFile(file));
        MediaLibraryServiceTest.runServices();
        // The row is found by matching the file's path as a selection argument.
        try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"_id"},
                "LocalPath=?", new String[]{file.getPath()}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /** Opens the editor for the ids and waits for its loader to fill the fields. */
    private static ActivityController<MetadataEditorActivity> openEditor(Application app, Long[] ids) {
        ActivityController<MetadataEditorActivity> controller = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, ids)).setup();
        // The loop below compares the album view's tag with getCleanTag() by identity, so it ends
        // only once that very object has been set. A million rounds bound the wait.
        MetadataEditorActivity.MetadataEditorFragment editor = controller.get().editorFragment;
        // the loader queries on its own thread and hands the cursor to the main looper
        for (int i = 0; i < 1_000_000 && editor.albumView.getTag() != MetadataEditorActivity.getCleanTag(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return controller;
    }

    /** Saves, then lets the provider write the files' tags (two seconds after the update). */
    private static void save(ActivityController<MetadataEditorActivity> controller) {
        // finishActivity is the call that saves the edits. The services are drained before the
        // three seconds of fake time pass the provider's two-second delay, and drained again
        // afterwards.
        controller.get().finishActivity();
        MediaLibraryServiceTest.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaLibraryServiceTest.runServices();
    }

    private static String row(Application app, long id) {
        try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.getMediaUriById(id),
                new String[]{"Title", "ArtistName", "AlbumName", "GenreName"}, null, null, null)) {
            cursor.moveToFirst();
            // Joined in the order title/artist/album/genre, so a prefix check can leave the genre
            // out.
            return cursor.getString(0) + "/" + cursor.getString(1) + "/" + cursor.getString(2) + "/" + cursor.getString(3);
        }
    }

    /** The file's tags as the library's tag reader sees them (a WAV keeps its RIFF INFO chunk, no empty ID3 one). */
    private static String fileTags(Application app, File wav) throws Exception {
        DTMediaMetadataRetriever retriever = new DTMediaMetadataRetriever();
        retriever.setDataSource(app, Uri.fromFile(wav), null);
        // Only title, artist and album are read from the file; the genre is compared on the
        // library row instead.
        String tags = retriever.extractMetadata("title") + "/" + retriever.extractMetadata("artist") + "/" + retriever.extractMetadata("album");
        retriever.release();
        return tags;
    }

    @Test
    public void savingWritesTheEditedTagsToTheLibraryAndTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        File wav = writeWav(folder.newFile("song.wav"), "Blue Song", "The Painters", "Colours");
        long id = importSong(app, wav);

        ActivityController<MetadataEditorActivity> controller = openEditor(app, new Long[]{id});
        MetadataEditorActivity.MetadataEditorFragment editor = controller.get().editorFragment;
        assertEquals("Blue Song", editor.titleView.getText().toString());
        assertEquals("Colours", editor.albumView.getText().toString());

        editor.titleView.setText("Green Song");
        editor.artistView.setText("The Gardeners");
        save(controller);

        // Only the first three fields are checked here; the genre is left out of this comparison.
        assertTrue(row(app, id).startsWith("Green Song/The Gardeners/Colours/"));
        assertEquals("Green Song/The Gardeners/Colours", fileTags(app, wav));
    }

    /** With several songs, fields they differ in show "*" and stay each song's own; the edited ones go to all. */
    @Test
    public void editingSeveralSongsChangesOnlyTheEditedFieldsOfEach() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        File blue = writeWav(folder.newFile("blue.wav"), "Blue Song", "The Painters", "Colours");
        File red = writeWav(folder.newFile("red.wav"), "Red Song", "The Drawers", "Colours");
        long blueId = importSong(app, blue);
        long redId = importSong(app, red);

        ActivityController<MetadataEditorActivity> controller = openEditor(app, new Long[]{blueId, redId});
        MetadataEditorActivity.MetadataEditorFragment editor = controller.get().editorFragment;
        // The two titles differ, and the title field is hidden rather than shown as "*".
        assertEquals(View.GONE, editor.titleView.getVisibility());
        assertEquals("*", editor.artistView.getText().toString());
        // Both songs share the album Colours, so it shows as a plain value.
        assertEquals("Colours", editor.albumView.getText().toString());

        editor.albumView.setText("Shades");
        editor.genreView.setText("Jazz");
        save(controller);

        // Title and artist keep each song's own values, while the album and genre typed once go to
        // both songs.
        assertEquals("Blue Song/The Painters/Shades/Jazz", row(app, blueId));
        assertEquals("Red Song/The Drawers/Shades/Jazz", row(app, redId));
        // In red's file the title and artist survive the write while the album changes to Shades.
        assertEquals("Red Song/The Drawers/Shades", fileTags(app, red));
    }
}

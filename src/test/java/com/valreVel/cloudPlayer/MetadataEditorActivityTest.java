package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.valreVel.db.MediaDatabase;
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

/** The tag editor as the song list's "edit tags" opens it for one song. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MetadataEditorActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        MediaDatabase.setInstance(null);
    }

    @Test
    public void savingWritesTheEditedTagsToTheLibraryAndTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MediaLibraryServiceTest.bindLibraryService(app);
        File wav = writeWav(folder.newFile("song.wav"), "Blue Song", "The Painters", "Colours");
        MediaLibraryService.controller.scanUri(app, Uri.fromFile(wav));
        MediaLibraryServiceTest.runServices();
        long id;
        try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            cursor.moveToFirst();
            id = cursor.getLong(0);
        }

        ActivityController<MetadataEditorActivity> controller = Robolectric.buildActivity(MetadataEditorActivity.class,
                MetadataEditorActivity.createIntent(app, new Long[]{id})).setup();
        MetadataEditorActivity.MetadataEditorFragment editor = controller.get().editorFragment;
        // the loader queries on its own thread and hands the cursor to the main looper
        for (int i = 0; i < 1_000_000 && editor.titleView.getTag() != MetadataEditorActivity.getCleanTag(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals("Blue Song", editor.titleView.getText().toString());
        assertEquals("Colours", editor.albumView.getText().toString());

        editor.titleView.setText("Green Song");
        editor.artistView.setText("The Gardeners");
        controller.get().finishActivity();
        MediaLibraryServiceTest.runServices();
        // the provider writes the file's tags two seconds after the update
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MediaLibraryServiceTest.runServices();

        try (Cursor cursor = app.getContentResolver().query(NGMediaStore.Media.getMediaUriById(id),
                new String[]{"Title", "ArtistName", "AlbumName"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Green Song/The Gardeners/Colours", cursor.getString(0) + "/" + cursor.getString(1) + "/" + cursor.getString(2));
        }
        // the file's tags as the library's tag reader sees them (a WAV keeps its RIFF INFO chunk, no empty ID3 one)
        com.valreVel.media.DTMediaMetadataRetriever retriever = new com.valreVel.media.DTMediaMetadataRetriever();
        retriever.setDataSource(app, Uri.fromFile(wav), null);
        assertEquals("Green Song/The Gardeners/Colours", retriever.extractMetadata("title") + "/"
                + retriever.extractMetadata("artist") + "/" + retriever.extractMetadata("album"));
        retriever.release();
    }
}

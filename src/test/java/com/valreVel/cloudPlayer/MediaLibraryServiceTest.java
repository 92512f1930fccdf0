/*
 * Exercises MediaLibraryService in three ways: through its static controller, through intents with
 * the SCAN_URI, EXPORT_PLAYLISTS and SCAN_STORAGE actions, and through the media-scanner-finished
 * broadcast. Results are checked by querying the library provider. Each test gets a fresh database
 * and freshly bound library and artwork services from setUp. bindLibraryService and runServices
 * are public and static so the screen and editor tests reuse the same setup. Work is queued, so
 * after every request runServices must connect the binds and drain the worker loopers before
 * anything is asserted. tearDown drains once more before it destroys the service.
 */
package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.MediaStoreHelper;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.ProviderUtils;
import com.valreVel.providers.TestMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The library import as the app starts it: the controller's requests and the service's intent actions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaLibraryServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ContentResolver resolver;
    /**
     * Created and bound in setUp. start() delivers intents to it directly, and tearDown destroys
     * it.
     */
    private ServiceController<MediaLibraryService> service;

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        service = bindLibraryService(app);
    }

    /**
     * New library and artwork services that the app's requests bind to. Their request queues are static, so what
     * an earlier test left unconnected (Robolectric drops pending connections between tests) is cleared first.
     */
    public static ServiceController<MediaLibraryService> bindLibraryService(Application app) throws Exception {
        // Each named static field is reset by reflection before new services are built, so nothing
        // a previous test queued reaches these instances.
        clear(MediaLibraryService.class, "pendingIntents", "instance", "running");
        clear(ArtworkService.class, "pendingMessages", "instance", "bound");
        ServiceController<MediaLibraryService> service = Robolectric.buildService(MediaLibraryService.class).create();
        Intent library = new Intent(app, MediaLibraryService.class);
        // Registers this instance's binder, so a bindService call from app code with this intent
        // connects to it rather than to a new service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(library, library.getComponent(), service.get().onBind(library));
        Intent artwork = new Intent(app, ArtworkService.class);
        // The artwork service is built and bound the same way but not returned, since no test here
        // drives it directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(artwork, artwork.getComponent(),
                Robolectric.buildService(ArtworkService.class).create().get().onBind(artwork));
        return service;
    }

    private static void clear(Class<?> service, String... names) throws Exception {
        for (String name : names) {
            java.lang.reflect.Field field = service.getDeclaredField(name);
            field.setAccessible(true);
            // A boolean field cannot take null, so it is reset to false; every other named field
            // is set to null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Lets the binds connect, then the services' workers handle every queued request. */
    public static void runServices() {
        // The first main-looper idle delivers the bind connections. The worker loopers then handle
        // the queued requests, and the final main idle runs whatever they posted back to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Drains outstanding work before destroy, so nothing from this test is still queued when
        // the next test clears the statics.
        runQueued();
        service.destroy();
    }

    private void runQueued() {
        runServices();
    }

    private void start(String action, Uri data) {
        // Goes through onStartCommand as a startService call would, with flags 0 and start id 1,
        // then drains the queue so the work has finished on return.
        service.withIntent(new Intent(action, data, app, MediaLibraryService.class)).startCommand(0, 1);
        runQueued();
    }

    private List<String> query(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<>();
        // The column may be an SQL expression. The first value of each row is collected as text,
        // in the given sort order.
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, null, order)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    private List<String> titles() {
        // Joins title, artist and album into one string per song, sorted by title, so a single
        // list comparison checks every tag of every imported file.
        return query(NGMediaStore.Media.CONTENT_URI, "Title || '/' || ArtistName || '/' || AlbumName", null, "Title");
    }

    @Test
    public void scanningAFolderImportsItsTaggedFilesAndPlaylistsButNotBannedFolders() throws Exception {
        File music = folder.newFolder("Music");
        writeWav(new File(music, "one.wav"), "Blue Song", "The Painters", "Colours");
        File inner = new File(music, "Live");
        inner.mkdir();
        writeWav(new File(inner, "two.wav"), "Red Song", "The Painters", "Live");
        File banned = new File(music, "Ringtones");
        banned.mkdir();
        writeWav(new File(banned, "ring.wav"), "Ring", "Phone", "Tones");
        // The playlist names files relative to its own folder: two, then one, then a file that
        // does not exist. The members check below expects that order and no row for the missing
        // entry.
        Files.write(new File(music, "Mix.m3u").toPath(), "#EXTM3U\nLive/two.wav\none.wav\nmissing.wav\n".getBytes(StandardCharsets.UTF_8));
        // The ban is set before the scan, and that is what keeps ring.wav out of the titles.
        unnamed.AppPreferences.putStringSet(app, "banned_folders", java.util.Collections.singleton(banned.getPath()));

        MediaLibraryService.controller.scanUri(app, Uri.fromFile(music));
        runQueued();

        // Two titles rather than three: the nested Live folder is scanned, but the banned
        // Ringtones folder is not.
        assertEquals(List.of("Blue Song/The Painters/Colours", "Red Song/The Painters/Live"), titles());
        assertEquals(List.of("Mix"), query(NGMediaStore.Collection.CONTENT_URI, "Name", "Type=0", null));
        long mix = Long.parseLong(query(NGMediaStore.Collection.CONTENT_URI, "_id", "Type=0", null).get(0));
        // PlayOrder follows the file, so Red (Live/two.wav) comes before Blue.
        assertEquals(List.of("Red Song", "Blue Song"), query(NGMediaStore.Collection.Members.getMembersUriById(mix), "Title", null, "PlayOrder"));
    }

    @Test
    public void scanningOneFileShowsTheImportWhileTheRequestIsPending() throws Exception {
        File wav = writeWav(folder.newFile("song.wav"), "Blue Song", "The Painters", "Colours");

        MediaLibraryService.controller.scanUri(app, Uri.fromFile(wav));
        // Checked while the request is still queued, before the services run, and again below once
        // it has finished.
        assertTrue(MediaLibraryService.controller.isImporting());
        runQueued();

        assertFalse(MediaLibraryService.controller.isImporting());
        assertEquals(List.of("Blue Song/The Painters/Colours"), titles());
        android.app.Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The foreground notification counts done files out of the total, so one file gives "1 of
        // 1". The file name appears as the notification text.
        assertEquals("Importing music: 1 of 1 files", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("song.wav", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void exportingWritesEachPlaylistAsAnM3uFile() throws Exception {
        File wav = writeWav(folder.newFile("song.wav"), "Blue Song", "The Painters", "Colours");
        start("com.valreVel.action.SCAN_URI", Uri.fromFile(wav));
        String signature = query(NGMediaStore.Media.CONTENT_URI, "Signature", null, null).get(0);
        // The playlist refers to the song by the Signature read just above. The 1000L argument
        // plays no part in the assertions.
        com.valreVel.providers.PlaylistStore.savePlaylist(app, "Road Trip", List.of(signature), 1000L);

        start("com.valreVel.action.EXPORT_PLAYLISTS", null);

        File m3u = new File(ProviderUtils.playlistDirectory(app), "Road Trip.m3u");
        // The export writes the header and a #name line, then for each member a #filesig line
        // followed by the song's path.
        assertEquals("#EXTM3U\n#name=Road Trip\n#filesig=" + signature + "\n" + wav.getPath() + "\n",
                new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8));
    }

    /** A full scan imports the audio files that the system's media store lists, and the playlist folder's .m3u files when auto-import is on. */
    @Test
    public void scanningStorageImportsTheMediaStoreFilesAndThePlaylistFolder() throws Exception {
        TestMediaStore store = TestMediaStore.register();
        File blue = writeWav(folder.newFile("blue.wav"), "Blue Song", "The Painters", "Colours");
        // The full scan finds these files through the fake media store; no folder is scanned
        // directly here.
        store.add(blue);
        store.add(writeWav(folder.newFile("red.wav"), "Red Song", "The Painters", "Live"));
        File playlists = ProviderUtils.playlistDirectory(app);
        playlists.mkdirs();
        Files.write(new File(playlists, "Mix.m3u").toPath(), (blue.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
        unnamed.AppPreferences.putBoolean(app, "PlaylistAutoImport", true);

        start("com.valreVel.action.SCAN_STORAGE", null);

        assertEquals(List.of("Blue Song/The Painters/Colours", "Red Song/The Painters/Live"), titles());
        long mix = Long.parseLong(query(NGMediaStore.Collection.CONTENT_URI, "_id", "Name='Mix'", null).get(0));
        // Mix has one member, matched from the absolute path written in the .m3u.
        assertEquals(List.of("Blue Song"), query(NGMediaStore.Collection.Members.getMembersUriById(mix), "Title", null, "PlayOrder"));
    }

    /**
     * When the system's media scanner finishes, local storage is rescanned: new files come in, a moved file keeps its
     * entry at its new path, and a folder banned from its menu stays out.
     */
    @Test
    public void theMediaScannerFinishingRescansLocalStorage() throws Exception {
        TestMediaStore store = TestMediaStore.register();
        // a new library scans storage once on its own
        assertEquals(List.of(), titles());
        // Draining the queue lets the first scan run against an empty store, so the files added
        // afterwards come in only through scannerFinished.
        runQueued();
        File music = folder.newFolder("Music");
        File blue = writeWav(new File(music, "blue.wav"), "Blue Song", "The Painters", "Colours");
        // The store entry is kept so the move below can update its path.
        Uri blueEntry = store.add(blue);
        File ringtones = new File(music, "Ringtones");
        ringtones.mkdir();
        store.add(writeWav(new File(ringtones, "ring.wav"), "Ring", "Phone", "Tones"));
        scannerFinished(music);
        // Ring is still imported here, because no ban exists yet.
        assertEquals(List.of("Blue Song/The Painters/Colours", "Ring/Phone/Tones"), titles());

        // "ban folder" as the folder menu does it: the ban, then the folder's media go
        long ringFolder = Long.parseLong(query(NGMediaStore.Folder.CONTENT_URI, "_id", "Name='Ringtones'", null).get(0));
        // The ban goes in before the deletes. The later rescan still finds ring.wav in the store
        // but leaves it out.
        MediaStoreHelper.banFolder(app, ringFolder);
        for (Long id : MediaStoreHelper.getMediaIds(app, ringFolder, NGMediaStore.Folder.CONTENT_URI))
            resolver.delete(NGMediaStore.Media.getMediaUriById(id), null, null);
        File moved = new File(folder.newFolder("Moved"), "blue.wav");
        // The file really moves on disk, and the store entry is then pointed at the new path.
        assertTrue(blue.renameTo(moved));
        ContentValues path = new ContentValues();
        path.put("_data", moved.getPath());
        resolver.update(blueEntry, path, null, null);
        scannerFinished(music);

        assertEquals(List.of("Blue Song/The Painters/Colours"), titles());
        // Only one row remains, now at the new path: the entry moved rather than a second song
        // being added beside it.
        assertEquals(List.of(moved.getPath()), query(NGMediaStore.Media.CONTENT_URI, "LocalPath", null, null));
    }

    private void scannerFinished(File volume) {
        // The broadcast's data is the Music folder, standing for the volume the scanner finished.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(volume)));
        // the provider starts the rescan two seconds after the scanner's broadcast
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the provider's worker asks for the scan and the library service binds; then its worker imports
        runQueued();
        runQueued();
    }
}

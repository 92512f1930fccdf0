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
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.ProviderUtils;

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
import java.util.ArrayList;
import java.util.List;

/** The library import as the app starts it: the controller's requests and the service's intent actions. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MediaLibraryServiceTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private ContentResolver resolver;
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
        clear(MediaLibraryService.class, "pendingIntents", "instance", "running");
        clear(ArtworkService.class, "pendingMessages", "instance", "bound");
        ServiceController<MediaLibraryService> service = Robolectric.buildService(MediaLibraryService.class).create();
        Intent library = new Intent(app, MediaLibraryService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(library, library.getComponent(), service.get().onBind(library));
        Intent artwork = new Intent(app, ArtworkService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(artwork, artwork.getComponent(),
                Robolectric.buildService(ArtworkService.class).create().get().onBind(artwork));
        return service;
    }

    private static void clear(Class<?> service, String... names) throws Exception {
        for (String name : names) {
            java.lang.reflect.Field field = service.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /** Lets the binds connect, then the services' workers handle every queued request. */
    public static void runServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        runQueued();
        service.destroy();
    }

    private void runQueued() {
        runServices();
    }

    private void start(String action, Uri data) {
        service.withIntent(new Intent(action, data, app, MediaLibraryService.class)).startCommand(0, 1);
        runQueued();
    }

    private List<String> query(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, selection, null, order)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    private List<String> titles() {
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
        Files.write(new File(music, "Mix.m3u").toPath(), "#EXTM3U\nLive/two.wav\none.wav\nmissing.wav\n".getBytes(StandardCharsets.UTF_8));
        unnamed.AppPreferences.putStringSet(app, "banned_folders", java.util.Collections.singleton(banned.getPath()));

        MediaLibraryService.controller.scanUri(app, Uri.fromFile(music));
        runQueued();

        assertEquals(List.of("Blue Song/The Painters/Colours", "Red Song/The Painters/Live"), titles());
        assertEquals(List.of("Mix"), query(NGMediaStore.Collection.CONTENT_URI, "Name", "Type=0", null));
        long mix = Long.parseLong(query(NGMediaStore.Collection.CONTENT_URI, "_id", "Type=0", null).get(0));
        assertEquals(List.of("Red Song", "Blue Song"), query(NGMediaStore.Collection.Members.getMembersUriById(mix), "Title", null, "PlayOrder"));
    }
}

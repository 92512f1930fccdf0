package com.valreVel.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valreVel.cloudPlayer.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.StreamUtils;

/**
 * Linking OneDrive (the sign-in web view's redirect, the code traded for tokens) and the calls the
 * library import makes on the client, against the drive stand-in serving a folder on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveClientTest {
    private CloudDriveServer server;
    private File folder;
    private org.robolectric.android.controller.ServiceController<com.valreVel.cloudPlayer.MediaLibraryService> library;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("onedrive").toFile();
        new File(folder, "Music").mkdir();
        Files.write(new File(folder, "Music/a.mp3").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(folder, "Music/b.flac").toPath(), new byte[] {4, 5});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {6});
        server = new CloudDriveServer(folder);
        Application app = RuntimeEnvironment.getApplication();
        // linking asks the library service for an import
        library = com.valreVel.cloudPlayer.MediaLibraryServiceTest.bindLibraryService(app);
        AppPreferences.putString(app, "OneDriveLoginUrl", server.oneDriveLoginUrl());
        AppPreferences.putString(app, "OneDriveApiUrl", server.oneDriveApiUrl());
    }

    @After
    public void stopServer() {
        com.valreVel.cloudPlayer.MediaLibraryServiceTest.runServices();
        library.destroy();
        server.stop();
    }

    @Test
    public void linkListChangesStreamAndDelete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<OneDriveActivity> controller = Robolectric.buildActivity(OneDriveActivity.class,
                OneDriveClient.buildAuthIntent(app, 0)).setup();
        OneDriveActivity activity = controller.get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the user signs in on the page the web view shows, which redirects with a code
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        assertEquals(302, connection.getResponseCode());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, redirect);
        for (long end = System.nanoTime() + 10_000_000_000L; !activity.isFinishing() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SettingsUtils.isOneDriveLinked(app));

        OneDriveClient client = SettingsUtils.getOneDriveClient(app);
        assertEquals(folder.getName(), client.getDriveInfo().userId);
        List<String> formats = Arrays.asList("mp3", "flac");
        OneDriveClient.DeltaState state = new OneDriveClient.DeltaState();
        assertTrue(client.fetchChanges(state, formats, new ArrayList<String>()));
        assertEquals(2, state.files.size());
        OneDriveClient.DriveItem a = state.files.get(0);
        assertEquals("a.mp3", a.mName);
        assertEquals("Music", state.resolveItemId(a.parentId));
        assertFalse(state.hasNextPage());

        // the next round, from the saved token, brings only what changed
        Files.write(new File(folder, "Music/c.mp3").toPath(), new byte[] {7});
        assertTrue(new File(folder, "Music/b.flac").delete());
        OneDriveClient.DeltaState next = new OneDriveClient.DeltaState();
        next.deltaToken = state.deltaToken;
        assertTrue(client.fetchChanges(next, formats, new ArrayList<String>()));
        assertEquals(1, next.files.size());
        assertEquals("c.mp3", next.files.get(0).mName);
        assertEquals(Arrays.asList(state.files.get(1).mId), next.removedIds);

        // the content link is the redirect's target, and it serves the file
        Uri content = a.getContentUri().first;
        assertArrayEquals(new byte[] {1, 2, 3}, StreamUtils.readAll(new URL(content.toString()).openStream()));

        assertTrue(client.deleteItem(a.mId));
        assertFalse(new File(folder, "Music/a.mp3").exists());
    }
}

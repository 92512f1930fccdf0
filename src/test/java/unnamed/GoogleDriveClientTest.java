/*
 * Runs the Google Drive client against a CloudDriveServer on the local machine that serves a
 * temporary folder. Each test builds the folder and starts the server, then stores the server's
 * API URL in the app preferences so the client calls it; the server is stopped after each test.
 * The test goes through the steps in order: a listing while signed out, signing in, a first
 * changes page, a download with the returned headers, a trash, and a follow-up page resumed from
 * the saved change id.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.util.Pair;

import com.valreVel.storage.CloudDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The calls the library import makes on the Google Drive client (the changes feed, download links,
 * trash), against the drive stand-in serving a folder on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveClientTest {
    private CloudDriveServer server;
    private File folder;

    @Before
    public void startServer() throws Exception {
        // The folder holds one mp3 in a subfolder, one mp3 at the top, and one text file. This
        // lets the format filter and the root-folder lookup each be checked.
        folder = Files.createTempDirectory("googledrive").toFile();
        new File(folder, "Music").mkdir();
        Files.write(new File(folder, "Music/a.mp3").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(folder, "top.mp3").toPath(), new byte[] {4});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {5});
        server = new CloudDriveServer(folder);
        // The client reads the API URL from this preference, so it must be set before the client
        // is created.
        AppPreferences.putString(RuntimeEnvironment.getApplication(), "GoogleDriveApiUrl", server.googleDriveApiUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void changesDownloadAndTrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GoogleDriveClient client = new GoogleDriveClient(app, "user@example.com");
        List<String> formats = Arrays.asList("mp3");
        // signed out: no token, no listing
        assertFalse(client.syncChanges(new GoogleDriveClient.ChangesPage(), formats, new ArrayList<String>()));

        AuthTokenHelper.signIn("user@example.com", server.signIn());
        GoogleDriveClient.ChangesPage page = new GoogleDriveClient.ChangesPage();
        assertTrue(client.syncChanges(page, formats, new ArrayList<String>()));
        // The "mp3" filter leaves two of the three files. a.mp3 resolves to the root folder
        // "Music", and top.mp3, at the top level, resolves to null.
        assertEquals(2, page.files.size());
        GoogleDriveClient.DriveFile a = page.files.get(0);
        assertEquals("a.mp3", a.mName);
        assertEquals("Music", page.resolveRootName(a.parentId));
        assertNull(page.resolveRootName(page.files.get(1).parentId));
        assertFalse(page.hasNextPage());

        Pair<Uri, Map<String, String>> download = client.getDownloadUri(a.mId);
        HttpURLConnection connection = (HttpURLConnection) new URL(download.first.toString()).openConnection();
        // The Authorization header is copied onto the connection by hand, because it comes back
        // beside the URI rather than inside it.
        connection.setRequestProperty("Authorization", download.second.get("Authorization"));
        assertArrayEquals(new byte[] {1, 2, 3}, StreamUtils.readAll(connection.getInputStream()));

        // the next page, from the saved change id, brings the trashed file and the new one only
        assertTrue(client.trashFile(a.mId));
        assertFalse(new File(folder, "Music/a.mp3").exists());
        Files.write(new File(folder, "Music/c.mp3").toPath(), new byte[] {6});
        GoogleDriveClient.ChangesPage next = new GoogleDriveClient.ChangesPage();
        // Copying the change id over from the first page is what makes the second listing hold
        // only the changes since then.
        next.changeId = page.changeId;
        assertTrue(client.syncChanges(next, formats, new ArrayList<String>()));
        assertEquals(1, next.files.size());
        assertEquals("c.mp3", next.files.get(0).mName);
        // The trashed file appears only as its id in removedIds, while files holds just the new
        // c.mp3.
        assertEquals(Arrays.asList(a.mId), next.removedIds);
    }
}

package com.valreVel.cloudPlayer;

import static com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.CloudDriveServer;
import com.valreVel.storage.DropboxActivity;
import com.valreVel.storage.OneDriveActivity;
import com.valreVel.storage.OneDriveClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AuthTokenHelper;
import unnamed.StorageLocator;

/**
 * Cloud accounts end to end, against the drive stand-in serving a folder on 127.0.0.1: linking OneDrive imports
 * its audio into the library, a cloud track plays from the drive, keeping it offline downloads it, and
 * unlinking removes the drive's tracks; the same for Google Drive and Dropbox, each in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SessionRoute.Controller.class, SessionRoute.Transport.class, CloudLibraryTest.PlayServices.class })
public class CloudLibraryTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Application app;
    private File drive;
    private CloudDriveServer server;
    private ServiceController<MediaLibraryService> library;

    @Before
    public void setUp() throws Exception {
        MediaDatabase.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // on Wi-Fi: cloud imports and streaming may use the network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        drive = temp.newFolder("drive");
        new File(drive, "Music").mkdir();
        writeWav(new File(drive, "Music/blue.wav"), "Blue Song", "The Painters", "Colours");
        Files.write(new File(drive, "notes.txt").toPath(), new byte[] {1});
        server = new CloudDriveServer(drive);
        AppPreferences.putString(app, "OneDriveLoginUrl", server.oneDriveLoginUrl());
        AppPreferences.putString(app, "OneDriveApiUrl", server.oneDriveApiUrl());
        AppPreferences.putString(app, "GoogleDriveApiUrl", server.googleDriveApiUrl());
        AppPreferences.putString(app, "DropboxApiUrl", server.dropboxApiUrl());
        library = MediaLibraryServiceTest.bindLibraryService(app);
    }

    @After
    public void tearDown() {
        MediaLibraryServiceTest.runServices();
        library.destroy();
        server.stop();
        SettingsUtils.clearOneDrive(app);
        SettingsUtils.clearGoogleDrive(app);
        SettingsUtils.clearDropbox(app);
    }

    /** Links OneDrive as the first launch and Settings do (the sign-in page, then the token), and runs the import it asks for. */
    private Activity link() throws Exception {
        OneDriveActivity activity = Robolectric.buildActivity(OneDriveActivity.class, OneDriveClient.buildAuthIntent(app, 0)).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the user signs in on the page, which redirects with a code
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, connection.getHeaderField("Location"));
        for (long end = System.nanoTime() + 10_000_000_000L; !activity.isFinishing() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        MediaLibraryServiceTest.runServices();
        return activity;
    }

    private List<String> tracks() {
        List<String> tracks = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI,
                new String[] {"Title || '/' || ArtistName || '/' || RemoteId || '/' || SourceType"}, null, null, "Title")) {
            while (c.moveToNext()) tracks.add(c.getString(0));
        }
        return tracks;
    }

    private long mediaId(String title) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.CONTENT_URI, new String[] {"_id"}, "Title=?",
                new String[] {title}, null)) {
            assertTrue(c.moveToNext());
            return c.getLong(0);
        }
    }

    private void scanCloud() {
        // as Settings' cloud scan asks for it
        MediaLibraryService.controller.startWithSourceType(app, NGMediaStore.SourceType.OneDrive, 0);
        MediaLibraryServiceTest.runServices();
    }

    /** Linking imports the drive's audio files, not its other files; the next scan takes only the changes; deleting a track deletes its file. */
    @Test
    public void linkingImportsTheDrivesAudioAndScansTakeItsChanges() throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(link()).getResultCode());
        assertTrue(SettingsUtils.isOneDriveLinked(app));
        String oneDrive = "/" + NGMediaStore.SourceType.OneDrive.getValue();
        assertEquals(List.of("Blue Song/The Painters/Music/blue.wav" + oneDrive), tracks());

        writeWav(new File(drive, "Music/red.wav"), "Red Song", "The Painters", "Colours");
        assertTrue(new File(drive, "Music/blue.wav").delete());
        scanCloud();
        assertEquals(List.of("Red Song/The Painters/Music/red.wav" + oneDrive), tracks());

        deleteFromCloud("Red Song");
        assertFalse(new File(drive, "Music/red.wav").exists());
        assertTrue(tracks().isEmpty());
    }

    /** Loads the track into the player, running its threads in steps of 10 ms of play time until it leaves the given states. */
    private AudioPlayerService load(String title, AudioPlayerService.PlayState... loading) {
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        service.setPlayQueue(new ArrayPlayQueue(List.of(mediaId(title)), 0, NGMediaStore.Domain.class), false);
        for (int i = 0; i < 3000 && (service.playState == AudioPlayerService.PlayState.None
                || List.of(loading).contains(service.playState)); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
        return service;
    }

    /** A cloud track has no local file: the player asks the drive for its content link and plays from there. */
    @Test
    public void playingACloudTrackStreamsItFromTheDrive() throws Exception {
        link();
        AudioPlayerService service = load("Blue Song", AudioPlayerService.PlayState.Preparing, AudioPlayerService.PlayState.Buffering);
        assertEquals(AudioPlayerService.PlayState.Ready, service.playState);
        // the duration the player found in the stream: 0.5 s of audio
        assertEquals(500, service.player.getDuration(), 20);
        service.onDestroy();
    }

    /** When the drive can't be reached, the track gets no link and the player shows its error state. */
    @Test
    public void aCloudTrackWhoseDriveIsUnreachableFailsToPlay() throws Exception {
        link();
        server.stop();
        AudioPlayerService service = load("Blue Song", AudioPlayerService.PlayState.Preparing);
        assertEquals(AudioPlayerService.PlayState.Error, service.playState);
        service.onDestroy();
    }

    /** Keeping a cloud track offline downloads it from the drive and points the library at the copy. */
    @Test
    public void keepingACloudTrackOfflineDownloadsIt() throws Exception {
        link();
        keepOffline("Blue Song", "Music/blue.wav");
    }

    /** Keeps the track offline as its item menu does, runs the offline cache and checks the copy against the drive's file. */
    private void keepOffline(String title, String file) throws Exception {
        long id = mediaId(title);
        ContentValues pinned = new ContentValues();
        pinned.put("Pinned", 1);
        app.getContentResolver().update(NGMediaStore.Media.getMediaUriById(id), pinned, null, null);
        // room on the volume the offline copies go to
        ShadowStatFs.registerStats(new File(StorageLocator.getCacheDir(app), "offline"), 1000000, 1000000, 1000000);
        DownloadService.startOfflineCache(app);
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !DownloadService.class.getName().equals(started.getComponent().getClassName()))
            started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        shadowOf(service.handlerThread.getLooper()).idle();
        if (service.taskThread != null) service.taskThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();

        String localPath;
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.getMediaUriById(id), new String[] {"LocalPath"}, null, null, null)) {
            assertTrue(c.moveToNext());
            localPath = c.getString(0);
        }
        assertNotNull(localPath);
        assertArrayEquals(Files.readAllBytes(new File(drive, file).toPath()), Files.readAllBytes(new File(localPath).toPath()));
        DownloadService.getTasks().clear();
        service.onDestroy();
    }

    /** Deletes the track as its item menu does on the start screen, answering the dialog with delete. */
    private void deleteFromCloud(String title) throws Exception {
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        // the player service that the screen binds to
        AudioPlayerService player = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                player.onBind(new Intent("android.media.browse.MediaBrowserService")));
        SessionRoute.session = player.mediaSession;
        java.lang.reflect.Field connection = MediaSessionConnection.class.getDeclaredField("instance");
        connection.setAccessible(true);
        connection.set(null, null);
        BasePlayerActivity screen = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        screen.onDeleteSelection(NGMediaStore.Media.CONTENT_URI, new Long[] {mediaId(title)}, false);
        MediaLibraryServiceTest.runServices();
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("DeleteDialog");
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MediaLibraryServiceTest.runServices();
    }

    /** Unlinking forgets the account and removes the drive's tracks from the library. */
    @Test
    public void unlinkingRemovesTheDrivesTracks() throws Exception {
        link();
        assertEquals(1, tracks().size());
        // what Settings' unlink does (this product's Settings shows no cloud accounts): forget the account, then
        // ask for that source's import
        SettingsUtils.clearOneDrive(app);
        MediaLibraryService.controller.startWithSourceType(app, NGMediaStore.SourceType.OneDrive, 0);
        MediaLibraryServiceTest.runServices();
        assertFalse(SettingsUtils.isOneDriveLinked(app));
        assertTrue(tracks().isEmpty());
    }

    /** Stands in for the device's Play services, which the account picker needs. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 0;
        }
    }

    /**
     * Google Drive from the first launch: the picked account's token links it and its audio is imported; a scan
     * takes the drive's changes; a track streams from its download link and is kept offline; deleting one moves it
     * to the drive's trash; unlinking removes the drive's tracks.
     */
    @Test
    public void aGoogleDriveAccountFromTheFirstLaunch() throws Exception {
        // the account is signed in on the device
        AuthTokenHelper.signIn("user@example.com", server.signIn());
        FirstLaunchActivity first = Robolectric.buildActivity(FirstLaunchActivity.class).setup().get();
        first.findViewById(R.id.googledrive_login).performClick();
        Intent picker = shadowOf(first).getNextStartedActivityForResult().intent;
        shadowOf(first).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        for (long end = System.nanoTime() + 10_000_000_000L; !first.isFinishing() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        MediaLibraryServiceTest.runServices();
        String googleDrive = "/" + NGMediaStore.SourceType.GoogleDrive.getValue();
        assertEquals(List.of("Blue Song/The Painters/Music/blue.wav" + googleDrive), tracks());

        writeWav(new File(drive, "Music/red.wav"), "Red Song", "The Painters", "Colours");
        MediaLibraryService.controller.startWithSourceType(app, NGMediaStore.SourceType.GoogleDrive, 0);
        MediaLibraryServiceTest.runServices();
        assertEquals(List.of("Blue Song/The Painters/Music/blue.wav" + googleDrive, "Red Song/The Painters/Music/red.wav" + googleDrive), tracks());

        AudioPlayerService player = load("Red Song", AudioPlayerService.PlayState.Preparing, AudioPlayerService.PlayState.Buffering);
        assertEquals(AudioPlayerService.PlayState.Ready, player.playState);
        player.onDestroy();
        keepOffline("Red Song", "Music/red.wav");

        deleteFromCloud("Blue Song");
        assertTrue(new File(drive + ".trash", "Music/blue.wav").isFile());
        assertFalse(new File(drive, "Music/blue.wav").exists());
        assertEquals(List.of("Red Song/The Painters/Music/red.wav" + googleDrive), tracks());

        SettingsUtils.clearGoogleDrive(app);
        MediaLibraryService.controller.startWithSourceType(app, NGMediaStore.SourceType.GoogleDrive, 0);
        MediaLibraryServiceTest.runServices();
        assertTrue(tracks().isEmpty());
    }

    /**
     * Dropbox, linked on its sign-in screen (which the app opens from its "sign in again" notification): the code
     * from the sign-in page is traded for a token and the account's audio is imported; a scan takes the changes
     * after the saved cursor; a track streams from its temporary link and is kept offline; deleting one deletes it
     * from Dropbox; unlinking removes its tracks.
     */
    @Test
    public void aDropboxAccountFromItsSignIn() throws Exception {
        DropboxActivity.showAuthExpiredNotification(app);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        ActivityController<DropboxActivity> link = Robolectric.buildActivity(DropboxActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(link.get()).getNextStartedActivity()).setup();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        // the user signs in on the page, which sends the app a code
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "login/connect?" + page.getEncodedQuery()).openConnection();
        connection.setInstanceFollowRedirects(false);
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
        for (long end = System.nanoTime() + 10_000_000_000L; !auth.get().isFinishing() && System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        link.resume();
        assertTrue(link.get().isFinishing());
        MediaLibraryServiceTest.runServices();
        String dropbox = "/" + NGMediaStore.SourceType.Dropbox.getValue();
        assertEquals(List.of("Blue Song/The Painters//music/blue.wav" + dropbox), tracks());

        writeWav(new File(drive, "Music/red.wav"), "Red Song", "The Painters", "Colours");
        MediaLibraryService.controller.startWithSourceType(app, NGMediaStore.SourceType.Dropbox, 0);
        MediaLibraryServiceTest.runServices();
        assertEquals(List.of("Blue Song/The Painters//music/blue.wav" + dropbox, "Red Song/The Painters//music/red.wav" + dropbox), tracks());

        AudioPlayerService player = load("Red Song", AudioPlayerService.PlayState.Preparing, AudioPlayerService.PlayState.Buffering);
        assertEquals(AudioPlayerService.PlayState.Ready, player.playState);
        player.onDestroy();
        keepOffline("Red Song", "Music/red.wav");

        deleteFromCloud("Blue Song");
        assertFalse(new File(drive, "Music/blue.wav").exists());
        assertEquals(List.of("Red Song/The Painters//music/red.wav" + dropbox), tracks());

        SettingsUtils.clearDropbox(app);
        MediaLibraryService.controller.startWithSourceType(app, NGMediaStore.SourceType.Dropbox, 0);
        MediaLibraryServiceTest.runServices();
        assertTrue(tracks().isEmpty());
    }
}

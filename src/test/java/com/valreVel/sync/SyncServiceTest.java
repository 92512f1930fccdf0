/*
 * Runs the AirSync HTTP server inside Robolectric and drives it with real HttpURLConnection
 * requests to port 9968 on 127.0.0.1. Before each test the media library service is bound, Wi-Fi
 * is given the loopback address, and the sync service is built from the intent startSyncService
 * sent, then its handler thread is left to finish its queued work. After each test the service is
 * destroyed and its thread joined before the zeroconf singleton and the library are reset. The
 * tests cover the zeroconf advertisement, passcode login and token checks, device properties,
 * listing and download with ranges and gzip, and a sync session whose upload the library then
 * indexes.
 */
package com.valreVel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Base64;

import com.valreVel.cloudPlayer.MediaLibraryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import javax.jmdns.ServiceInfo;

import unnamed.BonjourManager;
import unnamed.StorageLocator;

/**
 * The AirSync server as the app starts it (the airsync_enabled setting calls startSyncService),
 * talked to over 127.0.0.1 with a plain HTTP client.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private Application app;
    private ServiceController<SyncService> controller;
    private SyncService service;
    /**
     * Controller for the bound media library service; stopServer destroys it last.
     */
    private ServiceController<MediaLibraryService> library;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        library = com.valreVel.cloudPlayer.MediaLibraryServiceTest.bindLibraryService(app);
        // the zeroconf advertisement binds to this machine's loopback address
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        SyncService.startSyncService(app);
        // startSyncService only records a start intent on the shadow application; the test takes
        // that same intent and builds the service from it.
        Intent start = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        service = controller.get();
        // Waits until the service's handler thread has run its queued work, so serverRunning
        // reflects the start.
        shadowOf(service.handlerThread.getLooper()).idle();
        assertTrue(service.serverRunning);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the server stops and the service's thread ends on that thread; the next test binds the port again
        HandlerThread thread = service.handlerThread;
        controller.destroy();
        // Waits at most 10 seconds for the thread to end before serverRunning is checked.
        thread.join(10000);
        assertFalse(service.serverRunning);
        // Clears the static advertiser instance so none from this test remains for the next one.
        BonjourManager.instance = null;
        library.destroy();
    }

    @Test
    public void listensAndAdvertises() throws Exception {
        // The ping route answers without a token.
        assertEquals(200, open("/ping", null).getResponseCode());

        BonjourManager zeroConf = BonjourManager.getInstance(app);
        // Lets the advertiser's thread finish its queued work before its list of registered
        // services is read.
        shadowOf(zeroConf.handlerThread.getLooper()).idle();
        assertEquals(1, zeroConf.registeredServices.size());
        ServiceInfo info = zeroConf.registeredServices.get(0);
        assertEquals("_dntp._tcp.local.", info.getType());
        // The advertised port is the one open() connects to.
        assertEquals(9968, info.getPort());
        assertEquals("1", info.getPropertyString("DNTPVersion"));
        assertEquals(Build.MODEL, info.getPropertyString("Model"));
        assertNotNull(zeroConf.jmdns);
    }

    @Test
    public void loginGivesTheTokenForThePasscodeOnly() throws Exception {
        String passcode = String.valueOf(AuthUtils.getPasscode(app));
        // Adding one gives a number that differs from the passcode.
        String wrong = String.valueOf(Integer.parseInt(passcode) + 1);
        // The password travels Base64 encoded; a request with no password at all is answered 400,
        // not 403.
        assertEquals(403, open("/auth/login?password=" + encode(wrong), null).getResponseCode());
        assertEquals(400, open("/auth/login", null).getResponseCode());

        HttpURLConnection login = open("/auth/login?password=" + encode(passcode), null);
        assertEquals(200, login.getResponseCode());
        String token = text(login);
        assertEquals(AuthUtils.getToken(app), token);

        // With no token or a wrong one the fs commands give 403; the token works both as the
        // X-valreVel-Token header and as a token query parameter.
        assertEquals(403, open("/fs/list", null).getResponseCode());
        assertEquals(403, open("/fs/list", "not" + token).getResponseCode());
        assertEquals(200, open("/fs/list", token).getResponseCode());
        assertEquals(200, open("/fs/list?token=" + Uri.encode(token), null).getResponseCode());
        // An authorised request for an unknown fs command is answered 400.
        assertEquals(400, open("/fs/nosuchcommand", token).getResponseCode());
    }

    @Test
    public void deviceCommandsGiveTheDeviceProperties() throws Exception {
        // Device properties are readable without a token; an unknown property name gives 400.
        HttpURLConnection name = open("/device/getprop?name=DeviceName", null);
        assertEquals(200, name.getResponseCode());
        assertEquals(Build.MODEL, text(name));
        assertEquals(400, open("/device/getprop?name=colour", null).getResponseCode());

        HttpURLConnection properties = open("/device/properties", null);
        assertEquals(200, properties.getResponseCode());
        String xml = text(properties);
        assertTrue(xml, xml.contains("<Property name=\"Model\">" + Build.MODEL + "</Property>"));
        assertTrue(xml, xml.contains("<Property name=\"OSName\">Android</Property>"));
    }

    @Test
    public void fileSystemCommandsListAndServeTheSyncFolder() throws Exception {
        // Lays out the sync folder: Music/song.mp3 with ten ASCII bytes and a valreVel directory,
        // which the listing names .valreVel.
        File dir = StorageLocator.getSyncDirectory(app);
        File music = new File(dir, "Music");
        music.mkdirs();
        byte[] data = "0123456789".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(music, "song.mp3").toPath(), data);
        new File(dir, "valreVel").mkdirs();
        String token = AuthUtils.getToken(app);

        String xml = text(open("/fs/list", token));
        assertTrue(xml, xml.contains("<name><![CDATA[song.mp3]]></name><size>10</size>"));
        assertTrue(xml, xml.contains("<![CDATA[.valreVel]]>"));

        // HttpURLConnection sends nothing until a response is read, so the Accept-Encoding header
        // set after open still goes out; getHeaderField then fires the request.
        HttpURLConnection gzipped = open("/fs/list", token);
        gzipped.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals("gzip", gzipped.getHeaderField("Content-Encoding"));
        // Once inflated, the gzipped body must equal the plain listing.
        assertEquals(xml, new String(readAll(new GZIPInputStream(gzipped.getInputStream())), StandardCharsets.UTF_8));

        HttpURLConnection volume = open("/fs/getprop?name=volumeid", null);
        // volumeid needs no token and is eight uppercase hex digits; totalcapacity needs one.
        assertTrue(text(volume).matches("[0-9A-F]{8}"));
        assertEquals(403, open("/fs/getprop?name=totalcapacity", null).getResponseCode());
        assertEquals(200, open("/fs/getprop?name=totalcapacity", token).getResponseCode());

        // Paths resolve inside the sync folder with or without a leading slash.
        HttpURLConnection whole = open("/fs/get?path=/Music/song.mp3", token);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, readAll(whole.getInputStream()));

        HttpURLConnection range = open("/fs/get?path=Music/song.mp3", token);
        // Range ends are inclusive: bytes=2-5 covers indices 2 to 5 of "0123456789", giving "2345"
        // with status 206; the open end in bytes=7- runs to the last byte, giving "789".
        range.setRequestProperty("Range", "bytes=2-5");
        assertEquals(206, range.getResponseCode());
        assertEquals("2345", text(range));
        HttpURLConnection tail = open("/fs/get?path=Music/song.mp3", token);
        tail.setRequestProperty("Range", "bytes=7-");
        assertEquals("789", text(tail));

        assertEquals(404, open("/fs/get?path=Music/none.mp3", token).getResponseCode());
        // A real file one level above the sync folder exists, yet ../secret is answered 404 like a
        // missing file.
        Files.write(new File(dir.getParentFile(), "secret").toPath(), data);
        assertEquals(404, open("/fs/get?path=../secret", token).getResponseCode());
    }

    @Test
    public void syncedUploadLandsInTheLibraryAndTheSyncEndsInAnAirSyncScan() throws Exception {
        String token = AuthUtils.getToken(app);
        // Starting a sync needs the token; the service then records the client's address, the
        // first broadcast is SYNC_STARTED and the status reports Syncing true.
        assertEquals(403, open("/sync/start", null).getResponseCode());
        assertEquals(200, open("/sync/start", token).getResponseCode());
        assertTrue(service.isSyncingWith("127.0.0.1"));
        assertEquals("com.valreVel.intent.action.SYNC_STARTED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(text(open("/sync/status", token)).contains("<Property name=\"Syncing\">true</Property>"));

        // The WAV written here carries the title New Track that the library query below looks up.
        byte[] audio = Files.readAllBytes(com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav(
                File.createTempFile("upload", ".wav"), "New Track", "Band", "Album").toPath());
        // The %20 in the path is decoded, so the file arrives as "new track.wav" under
        // Music/Album.
        HttpURLConnection put = open("/fs/put?path=Music/Album/new%20track.wav", token);
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(audio);
        }
        // A stored upload answers 201 and counts once in syncFileCount.
        assertEquals(201, put.getResponseCode());
        File received = new File(StorageLocator.getSyncDirectory(app), "Music/Album/new track.wav");
        assertArrayEquals(audio, Files.readAllBytes(received.toPath()));
        assertEquals(1, service.syncFileCount);
        // Runs the library services so the received file is indexed; its row is found by title and
        // holds the received path.
        runLibrary();
        try (android.database.Cursor cursor = app.getContentResolver().query(com.valreVel.providers.NGMediaStore.Media.CONTENT_URI,
                new String[]{"LocalPath"}, "Title=?", new String[]{"New Track"}, null)) {
            assertTrue(cursor.moveToNext());
            assertEquals(received.getPath(), cursor.getString(0));
        }

        // A put path leaving the sync folder is refused with 403, where fs/get gave 404; closing
        // the empty output stream sends the request with no body.
        HttpURLConnection escape = open("/fs/put?path=../outside.wav", token);
        escape.setRequestMethod("PUT");
        escape.setDoOutput(true);
        escape.getOutputStream().close();
        assertEquals(403, escape.getResponseCode());

        assertEquals(200, open("/sync/stop", token).getResponseCode());
        assertFalse(service.isSyncing());
        // A second stop, with no sync running, gives 409.
        assertEquals(409, open("/sync/stop", token).getResponseCode());
        runLibrary();
        // the AirSync scan prepares the AirSync folder that the desktop client reads
        assertTrue(new File(StorageLocator.getSyncDirectory(app), "valreVel/androidPlayer").exists());
    }

    private void runLibrary() {
        com.valreVel.cloudPlayer.MediaLibraryServiceTest.runServices();
    }

    private static String encode(String passcode) {
        // Base64 without line breaks, then URI-encoded so + and = survive in the query: passcode
        // 1234 gives MTIzNA==, sent as MTIzNA%3D%3D.
        return Uri.encode(Base64.encodeToString(passcode.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP));
    }

    private static HttpURLConnection open(String path, String token) throws IOException {
        // Only builds the connection, sets timeouts and adds the optional token header; callers
        // can still set the method, headers or output because nothing is sent until a response is
        // read.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9968" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        if (token != null)
            connection.setRequestProperty("X-valreVel-Token", token);
        return connection;
    }

    private static String text(HttpURLConnection connection) throws IOException {
        return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Reads to the end in 4 KB chunks and closes the stream, the gzip wrapper included.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}

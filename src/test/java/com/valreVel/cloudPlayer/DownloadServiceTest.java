/*
 * Runs the podcast download path against a local HTTP server. Each test subscribes to a
 * two-episode RSS feed through PodcastUpdateService, looks up an episode id in the episode store,
 * starts DownloadService as the app does, and waits on the service's worker thread. The server
 * returns the feed for any path ending in .xml and the same patterned byte array for every other
 * path. For /slow.mp3 it stalls halfway until the slowRelease latch opens. The two latches are the
 * handshake between the server thread and the test. Teardown releases any stall, stops the server
 * and empties DownloadService's task list so no task carries over.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.EpisodeQuery;
import unnamed.StorageLocator;

/** Downloading a subscribed podcast's episode through the download service, cancelling one, deleting one. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DownloadServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * 200 * 1024 = 204800 bytes; the feed declares this as both enclosure lengths, and a finished
     * download must equal it byte for byte.
     */
    private final byte[] audio = new byte[200 * 1024];
    /**
     * Counted down by the server only after the first half of slow.mp3 is flushed, so the cancel
     * test acts while the body is mid-stream.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Keeps the second half of slow.mp3 back; the cancel test opens it after cancelling, and
     * teardown opens it too.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String baseUrl;

    @Before
    public void startServer() throws Exception {
        // Fills a repeating pattern rather than zeros, so misplaced bytes fail the array
        // comparison; for example index 9 gives 9 * 31 = 279, stored as byte 23.
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31);
        // Port 0 lets the system pick a free port; the real port is read back into baseUrl once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The feed is built per request because it embeds baseUrl, which is only known after
            // start.
            byte[] body = path.endsWith(".xml") ? feed().getBytes("UTF-8") : audio;
            // Declares the full length even on the slow path, so the client expects all 204800
            // bytes and a cancel leaves the body incomplete.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    // half the episode, then wait until the test has cancelled
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    slowStarted.countDown();
                    // The wait is bounded at 10 s so the handler thread ends even if no one opens
                    // the latch.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    // Writes the rest: with 204800 bytes, offset 102400 and length 204800 - 102400
                    // = 102400.
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // room on the volume the episodes go to
        ShadowStatFs.registerStats(new File(StorageLocator.getCacheDir(context), "Podcasts"), 1000000, 1000000, 1000000);
    }

    @After
    public void stop() {
        // Opening the latch before stop(0) lets a handler still stalled in slow.mp3 finish,
        // because stop(0) does not wait for open exchanges.
        slowRelease.countDown();
        server.stop(0);
        // The task list is static on DownloadService, so a finished or cancelled task would
        // otherwise be seen by the next test.
        DownloadService.getTasks().clear();
    }

    private String feed() {
        // Two items, "Fast" and "Slow", whose enclosure URLs select the server's normal and
        // stalling paths.
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test Show</title><link>" + baseUrl + "</link>"
                + "<description>A test show</description>"
                + "<item><title>Fast</title><enclosure url=\"" + baseUrl + "fast.mp3\" length=\"" + audio.length + "\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Slow</title><enclosure url=\"" + baseUrl + "slow.mp3\" length=\"" + audio.length + "\" type=\"audio/mpeg\"/></item>"
                + "</channel></rss>";
    }

    /** Subscribes to the feed as the podcast screens do; the episode's id. */
    private long subscribeAndFind(String title) {
        Intent intent = new Intent(context, PodcastUpdateService.class).setAction("com.valreVel.podcast.subscribe")
                .putExtra("podcast_url", baseUrl + "show.xml");
        PodcastUpdateService updater = Robolectric.buildService(PodcastUpdateService.class, intent).create().startCommand(0, 1).get();
        // The update service works on its own handler thread; idling that looper runs the queued
        // subscribe work before the episode store is queried.
        shadowOf(updater.handlerThread.getLooper()).idle();
        return EpisodeQuery.queryLong(context, NGPodcastStore.Episodes.getEpisodesUri(), "_id", "Title=?", new String[]{ title }, null, -1);
    }

    /** Starts the download the way the episode list does and runs the service's command. */
    private DownloadService startDownload(long episodeId) {
        DownloadService.downloadPodcastEpisode(context, episodeId, true);
        // Under Robolectric the call only records the service intent; the test pops it, checks
        // that it targets DownloadService, and builds the service from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        // The service's command is handled on its handler thread, which is where the download gets
        // started.
        shadowOf(service.handlerThread.getLooper()).idle();
        return service;
    }

    private static void waitForWorker(DownloadService service) throws InterruptedException {
        // The download runs on a separate thread: join waits up to 20 s for it, then idling the
        // main looper runs whatever it posted there; a null thread means nothing was started.
        Thread worker = service.taskThread;
        if (worker != null) worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String location(long episodeId) {
        return EpisodeQuery.queryString(context, NGPodcastStore.Episodes.getEpisodeUri(episodeId), "Location", null, null, null, null);
    }

    @Test
    public void downloadsAnEpisodeWithProgressAndDeletesIt() throws Exception {
        long episodeId = subscribeAndFind("Fast");
        DownloadService service = startDownload(episodeId);
        waitForWorker(service);

        // The task stays listed after it finishes, so it can still be looked up by type and
        // episode id.
        DownloadService.DownloadTask task = DownloadService.getTaskById(DownloadService.DownloadTask.TYPE_PODCAST_EPISODE, episodeId);
        assertTrue(task.isFinished());
        assertEquals(1f, task.getProgress(), 0f);
        assertEquals("Fast", task.getTitle());
        // the foreground notification shows the finished progress bar
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The finished task's progress of 1f appears as 1000 in the notification's progress extra.
        assertEquals(1000, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Fast", notification.extras.getString(Notification.EXTRA_TITLE));

        // The episode's Location column holds the downloaded file's path.
        File file = new File(location(episodeId));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        // deleting the episode's download, as the episode list does
        Intent delete = new Intent(context, PodcastUpdateService.class).setAction("com.valreVel.podcast.delete_episode")
                .putExtra("episode_id", episodeId);
        // startId 2, as this is the updater's second command in this test.
        PodcastUpdateService updater = Robolectric.buildService(PodcastUpdateService.class, delete).create().startCommand(0, 2).get();
        shadowOf(updater.handlerThread.getLooper()).idle();
        assertFalse(file.exists());
        assertNull(location(episodeId));
        // Deleting the episode also removes its finished task from DownloadService's list.
        assertNull(DownloadService.getTaskById(DownloadService.DownloadTask.TYPE_PODCAST_EPISODE, episodeId));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        long episodeId = subscribeAndFind("Slow");
        DownloadService service = startDownload(episodeId);
        // Fetched before cancelling because removeTaskById drops it from the list, and its state
        // is still checked afterwards.
        DownloadService.DownloadTask task = DownloadService.getTaskById(DownloadService.DownloadTask.TYPE_PODCAST_EPISODE, episodeId);
        // Waits until the server has sent half the body, so the cancel hits a running download.
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));

        DownloadService.removeTaskById(DownloadService.DownloadTask.TYPE_PODCAST_EPISODE, episodeId);
        // Releases the server thread so the connection ends and the worker can finish.
        slowRelease.countDown();
        waitForWorker(service);

        // A cancel through removeTaskById leaves the task in the PAUSED_USER state.
        assertEquals(DownloadService.Task.PAUSED_USER, task.getState());
        assertEquals(0, DownloadService.getTaskCount());
        assertNull(location(episodeId));
        File[] files = new File(StorageLocator.getCacheDir(context), "Podcasts").listFiles();
        // listFiles returns null when the Podcasts folder was never created, so either case counts
        // as no file left.
        assertTrue(files == null || files.length == 0);
    }
}

/*
 * Runs PodcastUpdateService's subscribe action against a local HTTP server that serves files from
 * a temporary folder, and checks that the podcast store stays empty for a page that is not RSS and
 * for a path answering 404. The server starts before and stops after each test; write puts files
 * under its root, feed builds RSS text for such files, and run starts one action and waits for the
 * service's thread.
 */
package com.valreVel.podcast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.valreVel.providers.NGPodcastStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Subscribing by URL to a feed that can't be read, through the update service's action; the feeds the podcast tests serve. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PodcastUpdateServiceTest {
    private HttpServer server;
    private File webRoot;
    private String baseUrl;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        webRoot = Files.createTempDirectory("feeds").toFile();
        // Port 0 lets the system pick a free port, which is read back into baseUrl after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path starts with a slash and resolves under webRoot, so /broken.xml maps
            // to webRoot/broken.xml.
            File file = new File(webRoot, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file answers 404; a length of -1 tells HttpServer that no body follows,
            // which also happens for an existing empty file with 200.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    public static String feed(String title, String... episodes) {
        StringBuilder items = new StringBuilder();
        for (String episode : episodes) {
            items.append("<item><title>").append(episode).append("</title><description>About ").append(episode)
                    .append("</description><enclosure url=\"http://127.0.0.1/").append(episode.replace(' ', '_'))
                    .append(".mp3\" length=\"1234\" type=\"audio/mpeg\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>" + title
                + "</title><description>A test show</description><link>http://127.0.0.1/</link>" + items + "</channel></rss>";
    }

    void write(String name, String text) throws Exception {
        Files.write(new File(webRoot, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the action in the service the way the app starts it, and waits for its thread to finish. */
    void run(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1, as
        // onStartCommand receives it.
        PodcastUpdateService service = Robolectric.buildService(PodcastUpdateService.class, intent).create().startCommand(0, 1).get();
        // Work the service posted to its handler thread runs here, so assertions after run see its
        // results.
        shadowOf(service.handlerThread.getLooper()).idle();
    }

    static Intent action(String action) {
        // The action is the package prefix plus the given word, e.g.
        // com.valreVel.podcast.subscribe.
        return new Intent(RuntimeEnvironment.getApplication(), PodcastUpdateService.class).setAction("com.valreVel.podcast." + action);
    }

    List<String> rows(android.net.Uri uri, String column, String sort) {
        ArrayList<String> values = new ArrayList<>();
        // Reads the one projected column of each row as a string; a null sort leaves the order to
        // the provider.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ column }, null, null, sort)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    @Test
    public void aFeedThatCantBeReadAddsNothing() throws Exception {
        write("broken.xml", "<html>not a feed</html>");
        // An HTML page served with status 200 and a path the server answers with 404 must both
        // leave no podcast row.
        run(action("subscribe").putExtra("podcast_url", baseUrl + "broken.xml"));
        run(action("subscribe").putExtra("podcast_url", baseUrl + "missing.xml"));
        assertTrue(rows(NGPodcastStore.Podcasts.getPodcastsUri(), "FeedUrl", null).isEmpty());
    }
}

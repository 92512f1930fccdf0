/*
 * Robolectric tests that drive the podcast screens the way a user would, against feeds and audio
 * files served by a local HttpServer from a temporary folder. setUp starts that server and, only
 * for tests whose name starts with "play", creates a real player service and routes binding to it;
 * tearDown undoes both. Each test writes its files, opens screens by following the intents the
 * previous screen started, runs any services those screens started through runServices, and polls
 * the views with waitFor until the expected rows or texts appear. The two latches are shared
 * between the server's handler and the download test, so one response can be held half-sent.
 */
package com.valreVel.cloudPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.valreVel.androidPlayerPro.R;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.podcast.PodcastUpdateServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.AppPreferences;

/** The podcast screens as the drawer's Podcasts entry opens them; feeds are served on 127.0.0.1 from files the test writes. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PodcastsActivityTest.Resolver.class)
public class PodcastsActivityTest {
    /** Android's content service also tells the observers of a notified uri's descendants (podcasts/subscribed on podcasts). */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        /**
         * Runs the normal notification first, then walks the shadow's static observer list and
         * also dispatches to each observer registered under a longer uri beneath the notified one.
         * The list and its entries' "uri" and "observer" fields are private to
         * ShadowContentResolver and are read by reflection, so this depends on those field names.
         */
        @Implementation
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            super.notifyChange(uri, observer, flags);
            for (Object entry : ReflectionHelpers.<List<Object>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
                Uri registered = ReflectionHelpers.getField(entry, "uri");
                // The added "/" limits matches to real descendants: notifying .../podcasts reaches
                // .../podcasts/subscribed but not a sibling such as .../podcastsX. An observer on
                // the exact uri is left to the super call, so it is not told twice.
                if (registered.toString().startsWith(uri + "/"))
                    ReflectionHelpers.<ContentObserver>getField(entry, "observer").dispatchChange(false, registered);
            }
        }
    }

    /**
     * Counted down by the server's handler once it has sent the first half of a "Slow" file, so a
     * test can wait until that download is really under way.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the rest of a "Slow" response until the test counts it down. tearDown also counts it
     * down, so a handler still waiting is freed before the server stops.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    HttpServer server;
    File webRoot;
    /**
     * Ends with "/", so a file name can be appended directly, as in baseUrl + "show.xml".
     */
    String baseUrl;
    final Application app = RuntimeEnvironment.getApplication();

    @Rule public TestName test = new TestName();
    /**
     * Only set in "play" tests; it stays null otherwise, and tearDown checks for that before
     * destroying it.
     */
    org.robolectric.android.controller.ServiceController<AudioPlayerService> player;

    @Before
    public void setUp() throws Exception {
        ArtworkCache.getInstance(app); // the player service makes it when it starts
        // Only playUnlistenedAndAStreamedEpisode matches this prefix here, so it is the only test
        // that pays for a real player service.
        if (test.getMethodName().startsWith("play")) {
            // as in the radio screen's test: the screens connect to the running player service
            player = Robolectric.buildService(AudioPlayerService.class).create();
            // Hands the running service's media session to SessionRoute before any screen
            // connects.
            SessionRoute.session = player.get().mediaSession;
            // Any bindService call for the player component now gets the binder the service
            // returns for the media browser action, so the screens talk to this very instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioPlayerService.class),
                    player.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
            // Resets MediaSessionConnection's static instance, so a connection left over from an
            // earlier test is not reused against this test's service.
            ReflectionHelpers.setStaticField(MediaSessionConnection.class, "instance", null);
        } else {
            // the lists need no player: the screens' connection to the player service fails as on a device without it
            shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, AudioPlayerService.class));
        }
        webRoot = Files.createTempDirectory("feeds").toFile();
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        // No executor is set, so requests are handled one at a time on the server's own thread,
        // and a held "Slow" response delays the requests behind it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under the web root, so GET /show.xml reads
            // webRoot/show.xml.
            File file = new File(webRoot, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 means no body. A missing file therefore gets a bare 404, and an
            // existing but empty file gets a 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The split is by integer division: a 65536-byte Slow.wav goes out as 32768 bytes,
                // then after the release the other 32768. With an odd length such as 5, it sends 2
                // and then 3.
                if (file.getName().startsWith("Slow")) {
                    // half the file, then the rest once the test lets it go
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    slowStarted.countDown();
                    // The wait gives up after 20 seconds and then sends the rest anyway, so a test
                    // that never releases the latch cannot hang the server forever.
                    slowRelease.await(20, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        // The port is read back only after the server is bound, because port 0 was asked for.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
        // DownloadService keeps its tasks in a static list, so clearing it stops one test's
        // downloads from showing up in the next.
        DownloadService.getTasks().clear();
        if (player != null) {
            player.destroy();
            // Cleared again after destroying the service, so the next test does not inherit a
            // connection to a dead service.
            ReflectionHelpers.setStaticField(MediaSessionConnection.class, "instance", null);
        }
    }

    /**
     * Files.write truncates an existing file, which lets a test change a feed by writing it again
     * under the same name before a refresh.
     */
    File write(String name, String text) throws Exception {
        File file = new File(webRoot, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** The launcher opens the start screen; its drawer's Podcasts entry opens the podcasts screen. */
    PodcastsActivity openPodcasts() {
        // These two preferences make the launcher screen go on to the radio screen, which is the
        // screen follow() then looks for.
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        AppPreferences.putString(app, "DefaultScreen", "radio");
        // setup() takes the activity through create, start and resume with the package's own
        // launch intent, as a launcher tap would.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Activity start = follow(home, RadioActivity.class);
        ((NavigationView) start.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_podcasts, 0);
        // The drawer action only queues the start; idling lets it happen before follow() reads the
        // started intents.
        idle();
        return follow(start, PodcastsActivity.class);
    }

    /** Builds the screen of the given type that the screen started. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Each call consumes one started intent. Intents for other classes, or with no component,
        // are read past and lost to later follow() calls.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName())))
            next = shadowOf(from).getNextStartedActivity();
        // Fails with the wanted class name as its message when the screen started nothing of that
        // type.
        assertNotNull(type.getName(), next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Kept across runServices calls in a test, so queued downloads keep going to the same service
     * object; startId numbers its commands 1, 2, 3 and so on.
     */
    org.robolectric.android.controller.ServiceController<DownloadService> downloads;
    int startId;

    /** Runs the services that the screens started (their work runs on the services' own threads). */
    void runServices() {
        // Drains the queue of started services. Each intent must carry an explicit component, and
        // intents for any other service are dropped without being run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                // A fresh update service is made for each intent. Idling its handler thread's
                // looper runs the queued work before the next intent is handled.
                PodcastUpdateService service = Robolectric.buildService(PodcastUpdateService.class, intent).create().startCommand(0, 1).get();
                shadowOf(service.handlerThread.getLooper()).idle();
            } else if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                // A new download service is built only for the first download intent, or again
                // when DownloadService.instance has become null.
                if (downloads == null || DownloadService.instance == null) downloads = Robolectric.buildService(DownloadService.class, intent).create();
                downloads.withIntent(intent).startCommand(0, ++startId);
                shadowOf(downloads.get().handlerThread.getLooper()).idle();
            }
        }
        // A final idle passes the services' results on to the screens' observers and lists.
        idle();
    }

    /** Runs the loopers: the provider tells of changes 250 ms after them, and the lists query on their own threads. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        // 300 ms of the main looper's simulated clock is enough to cover the provider's delayed
        // change notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 30 seconds of real time. Each round idles the loopers and yields, so the
        // HTTP server thread and the services' threads can move on between checks.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            idle();
            Thread.yield();
        }
        // Checks the condition once more at the end and fails without a message if it still does
        // not hold.
        assertTrue(condition.getAsBoolean());
    }

    static TextView findText(View view, String text) {
        // Only a shown TextView whose whole text is equal counts, so a hidden copy or a longer
        // text such as "2 episodes (2 unlistened)" does not match "2 episodes". The search is
        // depth first and returns the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The list row that shows the text, or null. */
    static View row(Activity activity, String text) {
        // Climbs from the text's view to the RecyclerView's direct child, so callers get the whole
        // row and can look up its buttons by id.
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** The dialog fragment shown under the tag, once shown. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // Idles first so that a show() still waiting as a fragment transaction has been committed
        // before the lookup.
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    static void clickPositive(FragmentActivity activity, String tag) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that whatever the button starts has run before the test looks at the screen
        // again.
        idle();
    }

    /** Taps the item with the title in the grid menu shown under the tag. */
    static void chooseFromMenu(FragmentActivity activity, String tag, int titleRes) {
        // The grid is the first GridView found in the dialog's window. Each of its adapter items
        // is a MenuItem, matched by its title text.
        View decor = dialog(activity, tag).getDialog().getWindow().getDecorView();
        GridView grid = find(decor, GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (activity.getString(titleRes).equals(((MenuItem) grid.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks with a freshly made view for that position, since the grid may not have
                // laid out its children yet.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Fails when no item has the title, instead of the test later waiting on a screen that
        // never changes.
        throw new AssertionError(activity.getString(titleRes) + " not in the menu");
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Unlike findText, this matches hidden views too, and it returns the view itself when that
        // view already has the type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Subscribing by URL from the screen's menu lists the podcast with its episodes; an OPML file adds the feeds it names; a podcast's menu unsubscribes. */
    @Test
    public void subscribeByUrlImportOpmlAndUnsubscribe() throws Exception {
        // Three subscriptions are set up by this test: show.xml with two episodes, other.xml with
        // one, and show.xml again through the OPML file.
        write("show.xml", PodcastUpdateServiceTest.feed("The Test Show", "Episode one", "Episode two"));
        write("other.xml", PodcastUpdateServiceTest.feed("Another Show", "First"));
        PodcastsActivity activity = openPodcasts();

        shadowOf(activity).clickMenuItem(R.id.menu_subscribe_url);
        ((EditText) find(dialog(activity, "SubscribeUrlDialog").getDialog().getWindow().getDecorView(), EditText.class)).setText(baseUrl + "show.xml");
        // Confirming the dialog queues a subscription service; runServices then fetches the feed
        // from the local server.
        clickPositive(activity, "SubscribeUrlDialog");
        runServices();
        waitFor(() -> row(activity, "The Test Show") != null);
        // A fresh subscription counts every episode as unlistened: "2 episodes (2 unlistened)".
        assertNotNull(findText(row(activity, "The Test Show"), "2 episodes (2 unlistened)"));

        // the file lists a feed already subscribed and a new one
        File opml = write("list.opml", "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Feeds</title></head><body>"
                + "<outline text=\"The Test Show\" type=\"rss\" xmlUrl=\"" + baseUrl + "show.xml\"/>"
                + "<outline text=\"Another Show\" type=\"rss\" xmlUrl=\"" + baseUrl + "other.xml\"/></body></opml>");
        // The import asks for a file through ACTION_GET_CONTENT for a result, and the test answers
        // with the OPML file's uri.
        shadowOf(activity).clickMenuItem(R.id.menu_import_opml);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent subscribe = shadowOf(app).peekNextStartedService();
        // The first service started names other.xml, so show.xml, which is already subscribed, is
        // not queued ahead of it.
        assertEquals(baseUrl + "other.xml", subscribe.getStringExtra("podcast_url"));
        runServices();
        waitFor(() -> row(activity, "Another Show") != null);
        // With a count of one the text is singular: "1 episode (1 unlistened)".
        assertNotNull(findText(row(activity, "Another Show"), "1 episode (1 unlistened)"));
        // a file with nothing new says so
        shadowOf(activity).clickMenuItem(R.id.menu_import_opml);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));
        // Both feeds in the file are already subscribed now, so no service starts and the latest
        // toast is polled for the message instead.
        waitFor(() -> app.getString(R.string.import_opml_no_new_podcasts).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        // The row's overflow button opens the podcast's grid menu under the tag "PodcastMenu".
        row(activity, "Another Show").findViewById(R.id.overflow).performClick();
        chooseFromMenu(activity, "PodcastMenu", R.string.unsubscribe);
        clickPositive(activity, "UnsubscribeDialog");
        runServices();
        waitFor(() -> row(activity, "Another Show") == null);
        // Only the chosen subscription goes; the other row stays.
        assertNotNull(row(activity, "The Test Show"));
    }

    /** The list fragment of a directory screen. */
    static PodcastListFragment directoryList(FragmentActivity activity) {
        // Each directory screen puts its list in a fragment tagged "DirectoryFragment"; null if it
        // is not added yet.
        return (PodcastListFragment) activity.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
    }

    /** The directory tab lists the categories; a category lists its podcasts a page at a time, more as the list scrolls to its end; a search lists what matches. */
    @Test
    public void directoryCategoriesAndSearchInPages() throws Exception {
        StringBuilder podcasts = new StringBuilder("{\"podcasts\":[");
        // 25 entries share one genre id and get names "Art Talk 01" to "Art Talk 25" from %02d,
        // with feeds art1.xml to art25.xml. The last entry has another genre id.
        for (int i = 1; i <= 25; i++)
            podcasts.append(String.format("{\"collectionName\":\"Art Talk %02d\",\"artistName\":\"Painters\",\"feedUrl\":\"%sart%d.xml\",\"genreIds\":[\"1301\"]},", i, baseUrl, i));
        podcasts.append("{\"collectionName\":\"The Lab Hour\",\"artistName\":\"Scientists\",\"feedUrl\":\"" + baseUrl + "lab.xml\",\"genreIds\":[\"1315\"]}]}");
        // The directory is served separately from the feed server, and the preference points the
        // app at it.
        podcastdirectory.DirectoryServer directory = new podcastdirectory.DirectoryServer(write("directory.json", podcasts.toString()));
        AppPreferences.putString(app, "PodcastDirectoryUrl", directory.getBaseUrl());
        try {
            PodcastsActivity activity = openPodcasts();
            // with no subscriptions the screen opens on the directory tab
            waitFor(() -> activity.viewPager.getCurrentItem() == 1);
            waitFor(() -> row(activity, "Arts") != null);
            row(activity, "Arts").performClick();
            PodcastDirectoryActivity arts = follow(activity, PodcastDirectoryActivity.class);
            assertEquals("Arts", arts.getTitle().toString());
            PodcastListFragment list = directoryList(arts);
            // 21 items are 20 podcasts plus the loading row, so a page here is 20 of the 25
            // podcasts in the category.
            waitFor(() -> list.adapter.getItemCount() == 21); // a page, and the row that loads the next
            assertNotNull(row(arts, "Art Talk 01"));
            assertNull(row(arts, "The Lab Hour"));

            // Position 20 is the loading row; bringing it into view asks for the next page.
            list.recyclerView.scrollToPosition(20);
            waitFor(() -> ((PodcastListAdapter) list.adapter).getCountFor(true) == 25);
            list.recyclerView.scrollToPosition(25);
            waitFor(() -> list.adapter.getItemCount() == 25); // no more pages: the loading row goes
            waitFor(() -> row(arts, "Art Talk 25") != null);

            androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                    shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_item).getActionView();
            // Submitting the query starts a new directory screen. The query is lowercase while the
            // artist name is capitalised.
            search.setQuery("scientists", true);
            PodcastDirectoryActivity results = follow(activity, PodcastDirectoryActivity.class);
            waitFor(() -> row(results, "The Lab Hour") != null);
            // Only "The Lab Hour" has the artist "Scientists", so the list has that single row and
            // no loading row.
            assertEquals(1, directoryList(results).adapter.getItemCount());

            search.setQuery("nothing like this", true);
            PodcastDirectoryActivity none = follow(activity, PodcastDirectoryActivity.class);
            // The empty result text quotes the query as typed.
            waitFor(() -> findText(none.getWindow().getDecorView(), "Nothing found for \"nothing like this\"") != null);
            // Stopping the directory makes the next search fail, which should show the network
            // error text. The finally block stops it again in every case.
            directory.stop();
            search.setQuery("painters", true);
            PodcastDirectoryActivity offline = follow(activity, PodcastDirectoryActivity.class);
            waitFor(() -> findText(offline.getWindow().getDecorView(), app.getString(R.string.network_error)) != null);
        } finally {
            directory.stop();
        }
    }

    /** A directory result that names no feed (the directory gives some without one) is left out of the list. */
    @Test
    public void directorySearchLeavesOutAPodcastWithoutAFeed() throws Exception {
        // The second entry has no feedUrl; only the first should become a row.
        podcastdirectory.DirectoryServer directory = new podcastdirectory.DirectoryServer(write("directory.json",
                "{\"podcasts\":[{\"collectionName\":\"The Lab Hour\",\"artistName\":\"Scientists\",\"feedUrl\":\"" + baseUrl + "lab.xml\"},"
                + "{\"collectionName\":\"The Lab Extra\",\"artistName\":\"Scientists\"}]}"));
        AppPreferences.putString(app, "PodcastDirectoryUrl", directory.getBaseUrl());
        try {
            PodcastsActivity activity = openPodcasts();
            ((androidx.appcompat.widget.SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_item).getActionView())
                    .setQuery("scientists", true);
            PodcastDirectoryActivity results = follow(activity, PodcastDirectoryActivity.class);
            waitFor(() -> row(results, "The Lab Hour") != null);
            // A single item: the entry without a feed is dropped, not shown as an empty row.
            assertEquals(1, directoryList(results).adapter.getItemCount());
        } finally {
            directory.stop();
        }
    }

    /** A feed whose episodes (title and day of January 2024) come out in the order given. */
    String datedFeed(String... episodes) {
        // Arguments come in pairs of title and day text and must be even in number. "Alpha", "Mon,
        // 01" gives an item titled Alpha, described "About Alpha", whose pubDate starts "Mon, 01"
        // and whose enclosure is baseUrl + "Alpha.wav". With no arguments the channel has no
        // items.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < episodes.length; i += 2)
            items.append("<item><title>").append(episodes[i]).append("</title><description>About ").append(episodes[i])
                    .append("</description><pubDate>").append(episodes[i + 1]).append(" Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"")
                    .append(baseUrl).append(episodes[i]).append(".wav\" length=\"1234\" type=\"audio/wav\"/></item>");
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>The Test Show</title><description>A test show</description>"
                + "<link>" + baseUrl + "</link>" + items + "</channel></rss>";
    }

    void subscribe(String feed) {
        // Clearing the started services first means runServices runs this subscription only, not
        // intents left from earlier steps.
        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, PodcastUpdateService.class).setAction("com.valreVel.podcast.subscribe").putExtra("podcast_url", baseUrl + feed));
        runServices();
    }

    /** The titles of the episode list's rows, in order, once there are count of them. */
    static List<String> episodes(PodcastEpisodesActivity activity, int count) {
        // Only the rows the RecyclerView has laid out are counted, so the screen must be tall
        // enough for every expected row.
        RecyclerView list = activity.podcastEpisodesFragment.recyclerView;
        List<String> titles = new ArrayList<>();
        // The list is rebuilt on each poll, and the returned titles are those from the poll that
        // matched the count.
        waitFor(() -> {
            titles.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView line1 = list.getChildAt(i).findViewById(R.id.line1);
                if (line1 != null && line1.getVisibility() == View.VISIBLE) titles.add(line1.getText().toString());
            }
            return titles.size() == count;
        });
        return titles;
    }

    /** The podcast's menu marks its episodes listened; its episodes newest first, by title on request; an episode's details; hide listened; a refresh brings a new episode. */
    @Test
    public void episodesListSortsShowsDetailsHidesListenedAndRefreshes() throws Exception {
        // Beta has the later day, so it is the newer of the two episodes.
        write("show.xml", datedFeed("Alpha", "Mon, 01", "Beta", "Tue, 02"));
        subscribe("show.xml");
        PodcastsActivity podcasts = openPodcasts();
        waitFor(() -> row(podcasts, "The Test Show") != null);
        assertNotNull(findText(row(podcasts, "The Test Show"), "2 episodes (2 unlistened)"));
        row(podcasts, "The Test Show").findViewById(R.id.overflow).performClick();
        chooseFromMenu(podcasts, "PodcastMenu", R.string.mark_all_listened);
        // Once every episode is listened, the text loses its "(n unlistened)" part.
        waitFor(() -> findText(row(podcasts, "The Test Show"), "2 episodes") != null);

        row(podcasts, "The Test Show").performClick();
        PodcastEpisodesActivity activity = follow(podcasts, PodcastEpisodesActivity.class);
        // Runs any services the episodes screen started when it opened.
        runServices();
        // The default order is newest first, so Beta comes before Alpha.
        assertEquals(List.of("Beta", "Alpha"), episodes(activity, 2));
        // a listened episode's line shows a full progress pie
        assertEquals(360f, ((unnamed.PieDrawable) ((TextView) row(activity, "Beta").findViewById(R.id.line2)).getCompoundDrawables()[0]).sweepAngle, 0f);

        shadowOf(activity).clickMenuItem(R.id.sortby_menu_item);
        AlertDialog sortBy = (AlertDialog) dialog(activity, "SortByDialog").getDialog();
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < sortBy.getListView().getCount(); i++) choices.add(sortBy.getListView().getItemAtPosition(i).toString());
        // The choice is looked up by its label, so the test does not depend on where "Title" sits
        // in the list.
        int byTitle = choices.indexOf(activity.getString(R.string.title));
        sortBy.getListView().performItemClick(null, byTitle, byTitle);
        idle();
        // By title the order is alphabetical: Alpha, then Beta.
        assertEquals(List.of("Alpha", "Beta"), episodes(activity, 2));

        row(activity, "Alpha").findViewById(R.id.info).performClick();
        View sheet = dialog(activity, "EpisodeDialog").getDialog().getWindow().getDecorView();
        // The episode sheet shows the feed's description, which datedFeed writes as "About " plus
        // the title.
        assertEquals("About Alpha", ((TextView) sheet.findViewById(android.R.id.message)).getText().toString());
        dialog(activity, "EpisodeDialog").dismiss();

        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_hide_listened, 0); // the checkable item the menu shows
        // Both episodes were marked listened, so with listened ones hidden no rows are left.
        episodes(activity, 0);
        write("show.xml", datedFeed("Alpha", "Mon, 01", "Beta", "Tue, 02", "Gamma", "Wed, 03"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        runServices();
        // Gamma came in with the refresh and is unlistened, so it is the only visible row.
        assertEquals(List.of("Gamma"), episodes(activity, 1));
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_hide_listened, 0);
        // Turning the option off again brings back all three episodes.
        waitFor(() -> activity.podcastEpisodesFragment.adapter.getItemCount() == 3);
    }

    static boolean shows(View row, int id) {
        // False for a null row. The row must contain a view with that id.
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The download buttons of the episode rows, download all, cancel and delete; the Downloads screen pauses, resumes, reorders, removes and clears the finished. */
    @Test
    public void downloadsFromTheEpisodesScreenAndTheDownloadsScreen() throws Exception {
        // Gives the Podcasts cache folder a million blocks in total, free and available, so the
        // downloads see enough room.
        org.robolectric.shadows.ShadowStatFs.registerStats(new File(unnamed.StorageLocator.getCacheDir(app), "Podcasts"), 1000000, 1000000, 1000000);
        byte[] audio = new byte[64 * 1024];
        // Each file is 64 KiB of zeros, so Slow.wav goes out as two halves of 32768 bytes.
        for (String name : new String[]{"One.wav", "Two.wav", "Slow.wav"}) Files.write(new File(webRoot, name).toPath(), audio);
        // Slow has the latest day, so it is the newest episode and comes first in "download all".
        write("show.xml", datedFeed("One", "Mon, 01", "Two", "Tue, 02", "Slow", "Wed, 03"));
        subscribe("show.xml");
        PodcastsActivity podcasts = openPodcasts();
        PodcastEpisodesActivity activity = openShow(podcasts);
        runServices();
        episodes(activity, 3);

        row(activity, "One").findViewById(R.id.download).performClick();
        runServices();
        // The delete button appears only once the download has finished.
        waitFor(() -> shows(row(activity, "One"), R.id.delete));
        row(activity, "One").findViewById(R.id.delete).performClick();
        runServices();
        // After a delete the row offers the download button again and no longer shows delete.
        waitFor(() -> shows(row(activity, "One"), R.id.download) && !shows(row(activity, "One"), R.id.delete));

        // download all: newest first, so the slow one runs and holds the others back
        shadowOf(activity).clickMenuItem(R.id.menu_download_all);
        idle();
        runServices();
        // Waits on the server side: the first half of Slow.wav has been sent and the rest is being
        // held.
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
        // Slow shows its progress while Two is still waiting with a cancel button.
        waitFor(() -> shows(row(activity, "Slow"), R.id.progress) && shows(row(activity, "Two"), R.id.cancel));
        row(activity, "Two").findViewById(R.id.cancel).performClick();
        waitFor(() -> shows(row(activity, "Two"), R.id.download));

        // back on "My podcasts", the drawer now offers the downloads
        NavigationView drawer = podcasts.findViewById(R.id.navigation);
        // The drawer entry for downloads is visible because downloads are now queued.
        assertTrue(drawer.getMenu().findItem(R.id.nav_downloads).isVisible());
        drawer.getMenu().performIdentifierAction(R.id.nav_downloads, 0);
        idle();
        DownloadsActivity screen = follow(podcasts, DownloadsActivity.class);
        waitFor(() -> row(screen, "Slow") != null && row(screen, "One") != null);
        // Pausing the queued One swaps its button to download; tapping that resumes it and brings
        // the pause button back.
        row(screen, "One").findViewById(R.id.pause).performClick();
        waitFor(() -> shows(row(screen, "One"), R.id.download));
        row(screen, "One").findViewById(R.id.download).performClick();
        waitFor(() -> shows(row(screen, "One"), R.id.pause));

        // a drag of the queued one above the running one
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The drag handler is the ItemTouchHelper among the list's decorations. Its callback is
        // read from the private field mCallback by reflection.
        androidx.recyclerview.widget.ItemTouchHelper.Callback drag = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++)
            if (list.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper)
                drag = ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
        // Moving One onto Slow's holder puts it first in the service's list as well as on screen.
        drag.onMove(list, list.getChildViewHolder(row(screen, "One")), list.getChildViewHolder(row(screen, "Slow")));
        idle();
        assertEquals("One", DownloadService.getList().get(0).getTitle());
        assertEquals(List.of("One", "Slow"), List.of(((TextView) list.getChildAt(0).findViewById(R.id.line1)).getText().toString(),
                ((TextView) list.getChildAt(1).findViewById(R.id.line1)).getText().toString()));

        slowRelease.countDown();
        // Releasing the latch lets Slow finish, and One, now unblocked, finishes too; both then
        // show the check mark.
        waitFor(() -> shows(row(screen, "Slow"), R.id.check) && shows(row(screen, "One"), R.id.check));
        // A swipe towards the start removes the finished One from the list.
        drag.onSwiped(list.getChildViewHolder(row(screen, "One")), androidx.recyclerview.widget.ItemTouchHelper.START);
        waitFor(() -> row(screen, "One") == null);
        shadowOf(screen).clickMenuItem(R.id.menu_clear_completed);
        waitFor(() -> row(screen, "Slow") == null);
        // Clearing the completed downloads leaves no task at all in the service.
        assertEquals(0, DownloadService.getTaskCount());
    }

    /** A refresh of a subscribed podcast, from its screen or from "My podcasts", downloads its newest new episodes, as many as "Episodes to download" says, and none at 0. */
    @Test
    @Config(qualifiers = "h800dp") // room for the four rows
    public void aRefreshDownloadsTheNewestNewEpisodes() throws Exception {
        // The four episode files are small, 1 KiB each. The free space is registered so that
        // automatic downloads are not refused for lack of room.
        org.robolectric.shadows.ShadowStatFs.registerStats(new File(unnamed.StorageLocator.getCacheDir(app), "Podcasts"), 1000000, 1000000, 1000000);
        for (String name : new String[]{"One", "Two", "Three", "Four"}) Files.write(new File(webRoot, name + ".wav").toPath(), new byte[1024]);
        // automatic downloads wait for a network that isn't metered
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // An empty feed: the subscription starts with no episodes, so none are new to download
        // yet.
        write("show.xml", datedFeed());
        subscribe("show.xml");
        PodcastsActivity podcasts = openPodcasts();
        PodcastEpisodesActivity activity = openShow(podcasts);
        runServices();

        AppPreferences.putInt(app, "PodcastDownloadCount", 0);
        write("show.xml", datedFeed("One", "Mon, 01"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        runServices();
        episodes(activity, 1);
        // With "Episodes to download" at 0, the new episode One is listed but no download task is
        // made.
        assertEquals(0, DownloadService.getTaskCount());

        // of three new episodes, the newest two download on their own; the feed lists them out of order.
        // "My podcasts"' Refresh refreshes every subscription, also one whose next update is hours ahead
        AppPreferences.putInt(app, "PodcastDownloadCount", 2);
        // One is already known, so the new episodes are Two, Four and Three. By date Four and
        // Three are the newest two, even though Four is listed before Three.
        write("show.xml", datedFeed("One", "Mon, 01", "Two", "Tue, 02", "Four", "Thu, 04", "Three", "Wed, 03"));
        // The show is not yet due, yet the screen's Refresh still updates it.
        assertTrue(nextUpdate("show.xml") > System.currentTimeMillis());
        shadowOf(podcasts).clickMenuItem(R.id.menu_refresh);
        runServices();
        episodes(activity, 4);
        waitFor(() -> shows(row(activity, "Four"), R.id.delete) && shows(row(activity, "Three"), R.id.delete));
        assertTrue(shows(row(activity, "Two"), R.id.download) && shows(row(activity, "One"), R.id.download));
        // Exactly two tasks: only Four and Three were queued.
        assertEquals(2, DownloadService.getTaskCount());
    }

    /** Taps the show's row on "My podcasts" and follows it to the show's screen. */
    PodcastEpisodesActivity openShow(PodcastsActivity podcasts) {
        // Waits for the row first, since the list fills in from a background query.
        waitFor(() -> row(podcasts, "The Test Show") != null);
        row(podcasts, "The Test Show").performClick();
        return follow(podcasts, PodcastEpisodesActivity.class);
    }

    long nextUpdate(String feed) {
        // Reads the NextUpdate column of the podcast whose FeedUrl is the served address of the
        // feed.
        return unnamed.EpisodeQuery.queryLong(app, com.valreVel.providers.NGPodcastStore.Podcasts.getPodcastsUri(), "NextUpdate", "FeedUrl=?", new String[]{ baseUrl + feed }, null, -1);
    }

    /** The run scheduled for the earliest NextUpdate refreshes the podcasts whose NextUpdate has passed, not the others, and sets the next run. */
    @Test
    public void theScheduledRunRefreshesThePodcastsThatAreDue() throws Exception {
        // Keeps new episodes from being downloaded, so only the episode counts change.
        AppPreferences.putInt(app, "PodcastDownloadCount", 0);
        write("due.xml", PodcastUpdateServiceTest.feed("Due Show", "Old one"));
        write("later.xml", PodcastUpdateServiceTest.feed("Later Show", "Old two"));
        subscribe("due.xml");
        subscribe("later.xml");
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        // due.xml was subscribed first, so its NextUpdate is the earliest and the single alarm is
        // set for it.
        assertEquals(nextUpdate("due.xml"), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // the due show's time comes; both feeds have a new episode
        unnamed.EpisodeQuery.updateLong(app, com.valreVel.providers.NGPodcastStore.Podcasts.getPodcastsUri(), "NextUpdate", "FeedUrl=?",
                new String[]{ baseUrl + "due.xml" }, System.currentTimeMillis() - 1000);
        // The feeds change only after due.xml's NextUpdate was set a second in the past, so only
        // that show is due when the alarm fires.
        write("due.xml", PodcastUpdateServiceTest.feed("Due Show", "New one", "Old one"));
        write("later.xml", PodcastUpdateServiceTest.feed("Later Show", "New two", "Old two"));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runServices();

        PodcastsActivity podcasts = openPodcasts();
        waitFor(() -> row(podcasts, "Due Show") != null && row(podcasts, "Later Show") != null);
        assertNotNull(findText(row(podcasts, "Due Show"), "2 episodes (2 unlistened)"));
        // Later Show was not due, so it keeps its single old episode even though its feed has a
        // new one.
        assertNotNull(findText(row(podcasts, "Later Show"), "1 episode (1 unlistened)"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // After the run, the one remaining alarm points at the next due podcast, Later Show.
        assertEquals(nextUpdate("later.xml"), alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    String currentTitle() {
        // Null when the service has no queue or no current item, which waitFor polls as "not yet".
        PlayQueue queue = player.get().getPlayQueue();
        return queue == null || queue.getCurrentItem() == null ? null
                : queue.getCurrentItem().getMetadata().getString(android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    /** "My podcasts"' button plays the downloaded unlistened episodes, which count as listened once played; a tap on an episode that isn't downloaded streams it; the show screen's seek bar sets the place to play from. */
    @Test
    @Config(shadows = { SessionRoute.Controller.class, SessionRoute.Transport.class })
    public void playUnlistenedAndAStreamedEpisode() throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(new File(unnamed.StorageLocator.getCacheDir(app), "Podcasts"), 1000000, 1000000, 1000000);
        // Real WAV files, so that the player service can open and play them.
        for (String name : new String[]{"One", "Two"})
            com.valreVel.media.DTMediaMetadataRetrieverTest.writeWav(new File(webRoot, name + ".wav"), name, "The Test Show", "The Test Show");
        write("show.xml", datedFeed("One", "Mon, 01", "Two", "Tue, 02"));
        subscribe("show.xml");
        PodcastsActivity podcasts = openPodcasts();
        PodcastEpisodesActivity activity = openShow(podcasts);
        runServices();
        episodes(activity, 2);
        row(activity, "One").findViewById(R.id.download).performClick();
        runServices();
        waitFor(() -> shows(row(activity, "One"), R.id.delete));

        // The play button shows once One is downloaded and unlistened.
        waitFor(() -> podcasts.fab.getVisibility() == View.VISIBLE);
        podcasts.fab.performClick();
        waitFor(() -> "One".equals(currentTitle()));
        // The queued item is the downloaded file: its path is the episode's Location column.
        assertEquals(unnamed.EpisodeQuery.queryString(app, com.valreVel.providers.NGPodcastStore.Episodes.getEpisodesUri(), "Location", "Title=?", new String[]{"One"}, null, null),
                ((com.valreVel.providers.NGPodcastStore.PodcastTrack) player.get().getPlayQueue().getCurrentItem()).getUri().first.getPath());
        // played to its end (Robolectric's audio output takes it at once), it counts as listened
        waitFor(() -> unnamed.EpisodeQuery.queryLong(app, com.valreVel.providers.NGPodcastStore.Episodes.getEpisodesUri(), "PlayCount", "Title=?", new String[]{"One"}, null, 0) == 1);

        // on Wi-Fi, streaming needs no data-use consent
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // Two was never downloaded, so a tap on its row plays it from the server.
        row(activity, "Two").performClick();
        waitFor(() -> "Two".equals(currentTitle()));
        // The queued item's uri is the server's address for Two.wav.
        assertEquals(baseUrl + "Two.wav", ((com.valreVel.providers.NGPodcastStore.PodcastTrack) player.get().getPlayQueue().getCurrentItem()).getUri().first.toString());

        // the show's screen, opened again once it has played, shows the player; its seek bar sets the place to play from
        waitFor(() -> player.get().playState == AudioPlayerService.PlayState.Stopped);
        // A new screen with the same intent, so it shows the player in its stopped state.
        PodcastEpisodesActivity again = Robolectric.buildActivity(PodcastEpisodesActivity.class, activity.getIntent()).setup().get();
        // Waits for layout, since a drag on a zero-width seek bar would land nowhere.
        waitFor(() -> again.findViewById(R.id.time_progress).getWidth() > 0);
        PlayerSheetTest.drag(again.findViewById(R.id.time_progress), 0.6f);
        // The position is read from the service, not from the screen, so the seek bar's drag must
        // have reached the player.
        waitFor(() -> player.get().getCurrentPosition() == 300);
    }
}

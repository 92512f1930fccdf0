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
import org.junit.Test;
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
import java.util.function.BooleanSupplier;

import unnamed.AppPreferences;

/** The podcast screens as the drawer's Podcasts entry opens them; feeds are served on 127.0.0.1 from files the test writes. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PodcastsActivityTest.Resolver.class)
public class PodcastsActivityTest {
    /** Android's content service also tells the observers of a notified uri's descendants (podcasts/subscribed on podcasts). */
    @Implements(ContentResolver.class)
    public static class Resolver extends ShadowContentResolver {
        @Implementation
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            super.notifyChange(uri, observer, flags);
            for (Object entry : ReflectionHelpers.<List<Object>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
                Uri registered = ReflectionHelpers.getField(entry, "uri");
                if (registered.toString().startsWith(uri + "/"))
                    ReflectionHelpers.<ContentObserver>getField(entry, "observer").dispatchChange(false, registered);
            }
        }
    }

    HttpServer server;
    File webRoot;
    String baseUrl;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ArtworkCache.getInstance(app); // the player service makes it when it starts
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, AudioPlayerService.class));
        webRoot = Files.createTempDirectory("feeds").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(webRoot, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    File write(String name, String text) throws Exception {
        File file = new File(webRoot, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** The launcher opens the start screen; its drawer's Podcasts entry opens the podcasts screen. */
    PodcastsActivity openPodcasts() {
        AppPreferences.putBoolean(app, "FirstLaunchDisplayed", true);
        AppPreferences.putString(app, "DefaultScreen", "radio");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Activity start = follow(home, RadioActivity.class);
        ((NavigationView) start.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_podcasts, 0);
        idle();
        return follow(start, PodcastsActivity.class);
    }

    /** Builds the screen of the given type that the screen started. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName())))
            next = shadowOf(from).getNextStartedActivity();
        assertNotNull(type.getName(), next);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Runs the services that the screens started (their work runs on the services' own threads). */
    void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PodcastUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                PodcastUpdateService service = Robolectric.buildService(PodcastUpdateService.class, intent).create().startCommand(0, 1).get();
                shadowOf(service.handlerThread.getLooper()).idle();
            }
        }
        idle();
    }

    /** Runs the loopers: the provider tells of changes 250 ms after them, and the lists query on their own threads. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.yield();
        }
        assertTrue(condition.getAsBoolean());
    }

    static TextView findText(View view, String text) {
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
        View view = findText(activity.getWindow().getDecorView(), text);
        while (view != null && !(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /** The dialog fragment shown under the tag, once shown. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    static void clickPositive(FragmentActivity activity, String tag) {
        ((AlertDialog) dialog(activity, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the item with the title in the grid menu shown under the tag. */
    static void chooseFromMenu(FragmentActivity activity, String tag, int titleRes) {
        View decor = dialog(activity, tag).getDialog().getWindow().getDecorView();
        GridView grid = find(decor, GridView.class);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (activity.getString(titleRes).equals(((MenuItem) grid.getAdapter().getItem(i)).getTitle().toString())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(activity.getString(titleRes) + " not in the menu");
    }

    static <T extends View> T find(View view, Class<T> type) {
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
        write("show.xml", PodcastUpdateServiceTest.feed("The Test Show", "Episode one", "Episode two"));
        write("other.xml", PodcastUpdateServiceTest.feed("Another Show", "First"));
        PodcastsActivity activity = openPodcasts();

        shadowOf(activity).clickMenuItem(R.id.menu_subscribe_url);
        ((EditText) find(dialog(activity, "SubscribeUrlDialog").getDialog().getWindow().getDecorView(), EditText.class)).setText(baseUrl + "show.xml");
        clickPositive(activity, "SubscribeUrlDialog");
        runServices();
        waitFor(() -> row(activity, "The Test Show") != null);
        assertNotNull(findText(row(activity, "The Test Show"), "2 episodes (2 unlistened)"));

        // the file lists a feed already subscribed and a new one
        File opml = write("list.opml", "<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Feeds</title></head><body>"
                + "<outline text=\"The Test Show\" type=\"rss\" xmlUrl=\"" + baseUrl + "show.xml\"/>"
                + "<outline text=\"Another Show\" type=\"rss\" xmlUrl=\"" + baseUrl + "other.xml\"/></body></opml>");
        shadowOf(activity).clickMenuItem(R.id.menu_import_opml);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent subscribe = shadowOf(app).peekNextStartedService();
        assertEquals(baseUrl + "other.xml", subscribe.getStringExtra("podcast_url"));
        runServices();
        waitFor(() -> row(activity, "Another Show") != null);
        assertNotNull(findText(row(activity, "Another Show"), "1 episode (1 unlistened)"));

        row(activity, "Another Show").findViewById(R.id.overflow).performClick();
        chooseFromMenu(activity, "PodcastMenu", R.string.unsubscribe);
        clickPositive(activity, "UnsubscribeDialog");
        runServices();
        waitFor(() -> row(activity, "Another Show") == null);
        assertNotNull(row(activity, "The Test Show"));
    }

    /** The list fragment of a directory screen. */
    static PodcastListFragment directoryList(FragmentActivity activity) {
        return (PodcastListFragment) activity.getSupportFragmentManager().findFragmentByTag("DirectoryFragment");
    }

    /** The directory tab lists the categories; a category lists its podcasts a page at a time, more as the list scrolls to its end; a search lists what matches. */
    @Test
    public void directoryCategoriesAndSearchInPages() throws Exception {
        StringBuilder podcasts = new StringBuilder("{\"podcasts\":[");
        for (int i = 1; i <= 25; i++)
            podcasts.append(String.format("{\"collectionName\":\"Art Talk %02d\",\"artistName\":\"Painters\",\"feedUrl\":\"%sart%d.xml\",\"genreIds\":[\"1301\"]},", i, baseUrl, i));
        podcasts.append("{\"collectionName\":\"The Lab Hour\",\"artistName\":\"Scientists\",\"feedUrl\":\"" + baseUrl + "lab.xml\",\"genreIds\":[\"1315\"]}]}");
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
            waitFor(() -> list.adapter.getItemCount() == 21); // a page, and the row that loads the next
            assertNotNull(row(arts, "Art Talk 01"));
            assertNull(row(arts, "The Lab Hour"));

            list.recyclerView.scrollToPosition(20);
            waitFor(() -> ((PodcastListAdapter) list.adapter).getCountFor(true) == 25);
            list.recyclerView.scrollToPosition(25);
            waitFor(() -> list.adapter.getItemCount() == 25); // no more pages: the loading row goes
            waitFor(() -> row(arts, "Art Talk 25") != null);

            androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView)
                    shadowOf(activity).getOptionsMenu().findItem(R.id.search_menu_item).getActionView();
            search.setQuery("scientists", true);
            PodcastDirectoryActivity results = follow(activity, PodcastDirectoryActivity.class);
            waitFor(() -> row(results, "The Lab Hour") != null);
            assertEquals(1, directoryList(results).adapter.getItemCount());
        } finally {
            directory.stop();
        }
    }

    /** A feed whose episodes (title and day of January 2024) come out in the order given. */
    String datedFeed(String... episodes) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < episodes.length; i += 2)
            items.append("<item><title>").append(episodes[i]).append("</title><description>About ").append(episodes[i])
                    .append("</description><pubDate>").append(episodes[i + 1]).append(" Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"")
                    .append(baseUrl).append(episodes[i]).append(".mp3\" length=\"1234\" type=\"audio/mpeg\"/></item>");
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>The Test Show</title><description>A test show</description>"
                + "<link>" + baseUrl + "</link>" + items + "</channel></rss>";
    }

    void subscribe(String feed) {
        shadowOf(app).clearStartedServices();
        app.startService(new Intent(app, PodcastUpdateService.class).setAction("com.valreVel.podcast.subscribe").putExtra("podcast_url", baseUrl + feed));
        runServices();
    }

    /** The titles of the episode list's rows, in order, once there are count of them. */
    static List<String> episodes(PodcastEpisodesActivity activity, int count) {
        RecyclerView list = activity.podcastEpisodesFragment.recyclerView;
        List<String> titles = new ArrayList<>();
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
        write("show.xml", datedFeed("Alpha", "Mon, 01", "Beta", "Tue, 02"));
        subscribe("show.xml");
        PodcastsActivity podcasts = openPodcasts();
        waitFor(() -> row(podcasts, "The Test Show") != null);
        assertNotNull(findText(row(podcasts, "The Test Show"), "2 episodes (2 unlistened)"));
        row(podcasts, "The Test Show").findViewById(R.id.overflow).performClick();
        chooseFromMenu(podcasts, "PodcastMenu", R.string.mark_all_listened);
        waitFor(() -> findText(row(podcasts, "The Test Show"), "2 episodes") != null);

        row(podcasts, "The Test Show").performClick();
        PodcastEpisodesActivity activity = follow(podcasts, PodcastEpisodesActivity.class);
        runServices();
        assertEquals(List.of("Beta", "Alpha"), episodes(activity, 2));

        shadowOf(activity).clickMenuItem(R.id.sortby_menu_item);
        AlertDialog sortBy = (AlertDialog) dialog(activity, "SortByDialog").getDialog();
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < sortBy.getListView().getCount(); i++) choices.add(sortBy.getListView().getItemAtPosition(i).toString());
        int byTitle = choices.indexOf(activity.getString(R.string.title));
        sortBy.getListView().performItemClick(null, byTitle, byTitle);
        idle();
        assertEquals(List.of("Alpha", "Beta"), episodes(activity, 2));

        row(activity, "Alpha").findViewById(R.id.info).performClick();
        View sheet = dialog(activity, "EpisodeDialog").getDialog().getWindow().getDecorView();
        assertEquals("About Alpha", ((TextView) sheet.findViewById(android.R.id.message)).getText().toString());
        dialog(activity, "EpisodeDialog").dismiss();

        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_hide_listened, 0); // the checkable item the menu shows
        episodes(activity, 0);
        write("show.xml", datedFeed("Alpha", "Mon, 01", "Beta", "Tue, 02", "Gamma", "Wed, 03"));
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        runServices();
        assertEquals(List.of("Gamma"), episodes(activity, 1));
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_hide_listened, 0);
        waitFor(() -> activity.podcastEpisodesFragment.adapter.getItemCount() == 3);
    }
}

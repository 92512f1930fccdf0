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
}

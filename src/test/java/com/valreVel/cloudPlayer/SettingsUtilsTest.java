package com.valreVel.cloudPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.android.vending.billing.PlayStore;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import unnamed.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {
    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        PlayStore.clear();
    }

    private static DocumentReference settingsDocument(Context context) {
        return FirebaseFirestore.getInstance().collection("users").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("settings").document(context.getPackageName());
    }

    private static Map<String, Object> read(DocumentReference document) {
        return document.get().getResult().getData();
    }

    /** Settings written through SettingsUtils are read back where the app reads them. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void settingsWrittenAreReadBack() {
        App app = (App) RuntimeEnvironment.getApplication();

        // list or grid: the list screens follow the default, and a new default clears their own choices
        App.setAlbumsListView(false);
        SettingsUtils.setDefaultToListView(app, true);
        assertTrue(App.isAlbumsListView());
        assertTrue(App.appManager.getPlaylistsListMode());

        // start screen
        assertEquals("albums", SettingsUtils.getDefaultScreen(app));
        SettingsUtils.setDefaultScreen(app, "radio");
        assertEquals("radio", SettingsUtils.getDefaultScreen(app));

        // theme: the chosen name gives the style that the screens apply
        SettingsUtils.setAppTheme(app, "black");
        assertTrue(SettingsUtils.isDarkTheme(app));
        Context themed = new ContextThemeWrapper(app, SettingsUtils.getThemeStyleRes(app));
        TypedArray background = themed.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        assertEquals(0xFF000000, ((ColorDrawable) background.getDrawable(0)).getColor());
        background.recycle();

        // grid columns: the user's choice for this orientation wins over the resource
        assertEquals(2, SettingsUtils.getGridColumnsForOrientation(app));
        SettingsUtils.setGridColumns(app, 4, 6);
        assertEquals(4, SettingsUtils.getGridColumnsForOrientation(app));

        // cellular data: on a mobile network data is used only once the user allowed it
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(SettingsUtils.canUseData(app));
        SettingsUtils.setCellularDataEnabled(app, true);
        assertTrue(SettingsUtils.canUseData(app));
    }

    /**
     * Without a choice each orientation resolves the resource as if the device were held that way, however it is
     * held now; the screen labels stand in the order of the screen names.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void defaultsFollowTheResources() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(2, SettingsUtils.getGridColumnsPortrait(app));
        assertEquals(3, SettingsUtils.getGridColumnsLandscape(app));
        assertEquals(3, SettingsUtils.getGridColumnsForOrientation(app));

        String[] labels = SettingsUtils.getAvailableScreens(app);
        assertEquals(SettingsUtils.screenNames.length, labels.length);
        assertEquals("Radio", labels[Arrays.asList(SettingsUtils.screenNames).indexOf("radio")]);
        assertEquals("Videos", labels[Arrays.asList(SettingsUtils.screenNames).indexOf("videos")]);
    }

    /**
     * Cloud sync, for a signed-in user who may sync: stored remote settings are applied once (numbers narrowed to
     * int, unknown keys left out); without them the settings the user set go up, but not a false scrobble flag;
     * later changes are merged in. Signed out or unpaid, nothing is read or sent.
     */
    @Test
    public void settingsSyncWithTheSignedInUsersDocument() {
        App app = (App) RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signInAnonymously();
        Map<String, Object> remote = new HashMap<>();
        remote.put("GridColumnsP", 5L);
        remote.put("AppTheme", "red");
        remote.put("EnabledScreens", Arrays.asList("songs", "radio"));
        remote.put("UserEmail", "someone@example.com");
        settingsDocument(app).set(remote);

        SettingsUtils.syncSettings(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.contains(app, "AppTheme"));

        PlayStore.addPurchase("pro", 1L);
        SettingsUtils.syncSettings(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, SettingsUtils.getGridColumnsPortrait(app));
        assertEquals("red", SettingsUtils.getAppTheme(app));
        assertEquals(new HashSet<>(Arrays.asList("songs", "radio")), SettingsUtils.getEnabledScreens(app));
        assertNull(SettingsUtils.getUserEmail(app));

        SettingsUtils.setAppTheme(app, "blue");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("blue", read(settingsDocument(app)).get("AppTheme"));
        assertEquals(5L, read(settingsDocument(app)).get("GridColumnsP"));

        // a new user without stored settings: the local ones go up once
        FirebaseAuth.getInstance().signInAnonymously();
        AppPreferences.remove(app, "FirebaseSettingsSync");
        AppPreferences.putBoolean(app, "LastFmScrobble", false);
        SettingsUtils.syncSettings(app);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> uploaded = read(settingsDocument(app));
        assertEquals("blue", uploaded.get("AppTheme"));
        assertEquals(5, uploaded.get("GridColumnsP"));
        assertFalse(uploaded.containsKey("LastFmScrobble"));
        assertFalse(uploaded.containsKey("FlatGrid"));
    }
}

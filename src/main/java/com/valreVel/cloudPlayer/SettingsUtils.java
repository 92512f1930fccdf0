/*
 * Stores the app's settings in local preferences through AppPreferences and mirrors part of them
 * to the signed-in user's Firebase data. Setters for synced keys go through the store helpers,
 * which write locally first; pushSetting then merges that one field into a per-package Firestore
 * settings document. syncSettings does a one-time reconciliation of that document, using
 * settingTypes to decode what it reads. Cloud-storage accounts take a separate path: syncAccount
 * keeps one record per account under the user's Realtime Database accounts node. Storage clients
 * and the audio processor config are built lazily and cached in static fields, so the clear and
 * set methods that reset them affect every caller in the process.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.storage.OneDriveClient;
import com.google.android.exoplayer2.audio.SuperSoundProcessor;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.zendesk.sdk.model.access.AnonymousIdentity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AllPlayController;
import unnamed.AppPreferences;
import unnamed.CloudAccount;
import unnamed.DebugFlags;
import unnamed.GoogleDriveClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.NetworkUtils;
import unnamed.PremiumUtils;

/**
 * All members are static, so the cached clients, the sound config and settingTypes are
 * process-wide state shared by every caller rather than per instance.
 */
public class SettingsUtils {

    /**
     * Maps each cloud-synced setting key to the Java type syncSettings uses to decode and encode
     * it. Remote keys missing from this map are skipped when applying, and local keys missing from
     * it are never uploaded in bulk. Every key written through the store helpers in this class
     * appears here. A key pushed by pushSetting but absent here would still be uploaded, but never
     * applied back on another device.
     */
    public static final HashMap<String, Class> settingTypes = new HashMap<>();
    /**
     * Lazily created by getGoogleDriveClient and reset to null by clearGoogleDrive, so the next
     * call rebuilds the client from preferences.
     */
    public static GoogleDriveClient driveClient = null;
    /**
     * Cache filled by getOneDriveClient. clearOneDrive and storeOneDriveTokensFromIntent set it
     * back to null, so the next call picks up the current tokens.
     */
    public static OneDriveClient oneDriveClient = null;
    /**
     * Cache filled by getDropboxClient and reset by clearDropbox; it stays null while no usable
     * credential is stored.
     */
    public static DbxClientV2 dropboxClient = null;

    /**
     * Tied to the debug build flag. It decides both the size of screenNames and whether
     * getAvailableScreens trims its list.
     */
    public static final boolean podcastsEnabled = App.IS_DEBUG;

    /**
     * Null means not loaded yet. getSuperSoundConfig fills it from the saved JSON and
     * setSuperSoundConfig replaces it; the cache is only used when super sound is allowed.
     */
    public static SuperSoundProcessor.Config superSoundConfig = null;

    /**
     * Has one extra slot when podcasts are enabled: 10 entries in that case, 9 otherwise.
     */
    public static final String[] screenNames = new String[podcastsEnabled ? 10 : 9];
    /**
     * Parallel to screenNames: the same index gives a screen's name and its navigation item id, so
     * both arrays must stay in step.
     */
    public static final int[] screenIconIds = new int[screenNames.length];

    static {
        screenNames[0] = "albums";
        screenIconIds[0] = R.id.nav_albums;
        screenNames[1] = "artists";
        screenIconIds[1] = R.id.nav_artists;
        screenNames[2] = "playlists";
        screenIconIds[2] = R.id.nav_playlists;
        screenNames[3] = "folders";
        screenIconIds[3] = R.id.nav_folders;
        screenNames[4] = "songs";
        screenIconIds[4] = R.id.nav_songs;
        screenNames[5] = "genres";
        screenIconIds[5] = R.id.nav_genres;
        screenNames[6] = "composers";
        screenIconIds[6] = R.id.nav_composers;
        screenNames[7] = "radio";
        screenIconIds[7] = R.id.nav_radio;

        // The first eight screens have fixed slots. From here the index depends on
        // podcastsEnabled, so videos lands at 9 when podcasts are present and at 8 when they are
        // not.
        int index = 8;

        if (podcastsEnabled) {
            screenNames[index] = "podcasts";
            screenIconIds[index] = R.id.nav_podcasts;
            index++;
        }

        // Videos always fills the final slot. getEnabledScreens relies on this when it trims the
        // last entry to build the default set.
        screenNames[index] = "videos";
        screenIconIds[index] = R.id.nav_videos;


        // types for cloud sync
        settingTypes.put("DownloadArtwork", Boolean.class);
        settingTypes.put("StreamingCache", Integer.class);
        settingTypes.put("LockPlayer", Boolean.class);


        settingTypes.put("DefaultScreen", String.class);
        // Enabled screens are kept locally as a string set but in Firestore as a list. This marker
        // type makes syncSettings convert between the two forms.
        settingTypes.put("EnabledScreens", String[].class);
        settingTypes.put("AppTheme", String.class);

        settingTypes.put("GridColumnsP", Integer.class);
        settingTypes.put("GridColumnsL", Integer.class);
        settingTypes.put("PortraitLock", Boolean.class);
        settingTypes.put("DefaultToListView", Boolean.class);
        settingTypes.put("FlatGrid", Boolean.class);

        settingTypes.put("GaplessPlayback", Boolean.class);
        settingTypes.put("LoudnessNorm", Boolean.class);

        settingTypes.put("RespectAudioDucking", Boolean.class);
        settingTypes.put("RespectAudioFocus", Boolean.class);

        settingTypes.put("HeadsetAutoplay", Boolean.class);
        settingTypes.put("BluetoothAutoplay", Boolean.class);
        settingTypes.put("LastFmScrobble", Boolean.class);


        settingTypes.put("Bookmarking", Boolean.class);
        settingTypes.put("BookmarkThreshold", Integer.class);

        settingTypes.put("PodcastDownloadCount", Integer.class);
        settingTypes.put("PodcastRefreshInterval", Integer.class);
    }

    /**
     * Picks the grid column count for one orientation. An explicitly stored value wins; otherwise
     * the count comes from the grid_columns integer resource, resolved as if the screen were in
     * the requested orientation.
     */
    public static int getGridColumns(Context context, String key, boolean landscape) {
        // Used for the stored-value lookup and on devices too old to resolve the resource: 3
        // columns in landscape, 2 in portrait.
        final int defValue = landscape ? 3 : 2;
        // Presence is checked rather than relying on the default, because a stored value, for
        // example one applied from another device by syncSettings, must override the
        // resource-based count.
        if (AppPreferences.contains(context, key))
            return AppPreferences.getInt(context, key, defValue);

        // Context.createConfigurationContext only exists from API 17, so older devices fall back
        // to the fixed default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return defValue;

        Configuration configuration = context.getResources().getConfiguration();
        Configuration newContextConfig = new Configuration();
        newContextConfig.setTo(configuration);
        // Orders the dp dimensions by size so the result doesn't depend on the current rotation.
        // For a 411x731 dp screen, landscape asks for width 731 and height 411, and portrait asks
        // for the reverse.
        int sw = Math.min(configuration.screenWidthDp, configuration.screenHeightDp);
        int sh = Math.max(configuration.screenWidthDp, configuration.screenHeightDp);
        newContextConfig.screenHeightDp = landscape ? sw : sh;
        newContextConfig.screenWidthDp = landscape ? sh : sw;

        // A context built from the copied configuration makes resource lookup pick the
        // width/height-qualified value for the requested orientation without changing the real
        // configuration.
        Context newContext = context.createConfigurationContext(newContextConfig);

        return newContext.getResources().getInteger(R.integer.grid_columns);
    }

    /**
     * Returns true only when the stored config actually changed. A null config or an unchanged
     * flag leaves everything untouched and returns false.
     */
    public static boolean setEqEnabled(Context context, boolean enabled) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(context);
        if (config == null || config.isEqEnabled() == enabled) {
            return false;
        }

        // Derives the new config from the current one by passing enabled through the processor's
        // chained builder calls; the old config object itself is not modified.
        SuperSoundProcessor.Config newConfig = new SuperSoundProcessor.Config.a(config).e(enabled).a();

        // Persisting through setSuperSoundConfig also updates the cache and sends the change
        // broadcast, so listeners react without extra calls here.
        setSuperSoundConfig(context, newConfig);
        // The analytics event is sent only when the feature is switched on, not when it is
        // switched off.
        if (enabled)
            App.logEvent(context, "dt_eq_enabled");

        return true;
    }

    public static int getGridColumnsLandscape(Context context) {
        return getGridColumns(context, "GridColumnsL", true);
    }

    public static void setFlatGrid(Context context, boolean gridStyle) {
        storeBoolean(context, "FlatGrid", gridStyle);
    }

    public static int getGridColumnsPortrait(Context context) {
        return getGridColumns(context, "GridColumnsP", false);
    }

    public static void setGaplessPlayback(Context context, boolean gaplessPlayback) {
        storeBoolean(context, "GaplessPlayback", gaplessPlayback);
    }

    public static boolean isHeadsetAutoplay(Context context) {
        return AppPreferences.getBoolean(context, "HeadsetAutoplay", false);
    }

    public static void setGoogleDriveAccountName(Context context, String accountName) {
        AppPreferences.putString(context, "GoogleDriveAccountName", accountName);
    }

    /**
     * Until the key has been stored, the first call checks the listed scrobbler packages. If one
     * is installed, the setting is switched on and stored, which also pushes it to the cloud. If
     * none is installed, the key stays absent and the detection runs again on every later call.
     */
    public static boolean isLastFmScrobble(Context context) {
        if (!AppPreferences.contains(context, "LastFmScrobble")) {
            final String[] packageNames = new String[]{"fm.last.android", "com.adam.aslfms", "fr.outadev.lastfm.scrobb"};
            for (String pkg : packageNames) {
                if (DebugFlags.isPackageInstalled(context, pkg)) {
                    // Storing the value makes the key present, so the package detection won't run
                    // again for this install.
                    setLastFmScrobble(context, true);
                    return true;
                }

            }
        }

        return AppPreferences.getBoolean(context, "LastFmScrobble", false);
    }

    /**
     * The token is stored per account under googleDriveChangeTokenKey. A null token deletes the
     * entry, so getGoogleDriveChangeToken then returns null instead of a number.
     */
    public static void setGoogleDriveChangeToken(Context context, String accountId, Long pageToken) {
        String key = googleDriveChangeTokenKey(accountId);
        if (pageToken == null)
            AppPreferences.remove(context, key);
        else
            AppPreferences.putLong(context, key, pageToken);
    }

    public static boolean isDefaultToListView(Context context) {
        return AppPreferences.getBoolean(context, "DefaultToListView", false);
    }

    /**
     * Null removes only the stored user id and leaves the GoogleDriveLinked flag as it is. A
     * non-null id also marks the account linked and saves the account record to Realtime Database.
     */
    public static void setGoogleDriveUserId(Context context, String userid) {
        if (userid == null)
            AppPreferences.remove(context, "GoogleDriveUserId");
        else {
            AppPreferences.putString(context, "GoogleDriveUserId", userid);
            AppPreferences.putBoolean(context, "GoogleDriveLinked", true);
            // Type 3 is the Google Drive account type used throughout this class. With delete
            // false, the record is created or updated under the signed-in user's accounts node.
            syncAccount(new CloudAccount(3, userid), false);
        }

    }

    /**
     * When the key is unset, the default depends on storage permission. Below Android M the
     * default is true; on M and later it is true only if READ_EXTERNAL_STORAGE is already granted.
     */
    public static boolean isLocalMediaImport(Context context) {
        final boolean localMediaDefault = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        return AppPreferences.getBooleanOrDefault(context, "LocalMediaImport", localMediaDefault);
    }

    public static void setGridColumns(Context context, int portraitColumns, int landscapeColumns) {
        storeInt(context, "GridColumnsP", portraitColumns);
        storeInt(context, "GridColumnsL", landscapeColumns);
    }

    /**
     * Returns true only when the stored flag is on and the build is debug or the user is premium.
     * A stored true stays inert for non-premium release users.
     */
    public static boolean isLockPlayer(Context context) {
        return AppPreferences.getBoolean(context, "LockPlayer", false) && (App.IS_DEBUG || PremiumUtils.isPremium(context));
    }

    public static void setHeadsetAutoplay(Context context, boolean autoplay) {
        storeBoolean(context, "HeadsetAutoplay", autoplay);
    }

    /**
     * The stored flag is combined with the loudness entitlement, so losing the entitlement
     * disables the feature without clearing the preference.
     */
    public static boolean isLoudnessNorm(Context context) {
        return AppPreferences.getBoolean(context, "LoudnessNorm", false) && PremiumUtils.canUseLoudnessNorm(context);
    }

    /**
     * The local write comes first, so the setting takes effect even when cloud sync is unavailable
     * or the push fails.
     */
    public static void storeInt(Context context, String key, int value) {
        AppPreferences.putInt(context, key, value);
        pushSetting(context, key, value);
    }

    public static boolean isDownloadedOnly(Context context) {
        return AppPreferences.getBoolean(context, "DownloadedOnly", false);
    }

    public static void setLastFmScrobble(Context context, boolean scrobble) {
        storeBoolean(context, "LastFmScrobble", scrobble);
    }

    public static String getOneDriveAccountName(Context context) {
        return AppPreferences.getString(context, "OneDriveAccountName", null);
    }

    /**
     * Besides storing the global choice, it passes the albums, artists and playlists list-view
     * keys to AppPreferences.resetAll.
     */
    public static void setDefaultToListView(Context context, boolean defaultToListView) {
        storeBoolean(context, "DefaultToListView", defaultToListView);
        AppPreferences.resetAll(context, new String[]{"AlbumsListView",
                "ArtistsListView",
                "PlaylistsListView"});
    }

    public static String getOneDriveChangeToken(Context context, String accountId) {
        return AppPreferences.getString(context, oneDriveChangeTokenKey(accountId), null);
    }

    public static void setLocalMediaImport(Context context, boolean localMediaImport) {
        AppPreferences.putBoolean(context, "LocalMediaImport", localMediaImport);

    }

    /**
     * Change tokens are kept per account, so switching accounts doesn't reuse another account's
     * token.
     */
    public static String oneDriveChangeTokenKey(String accountId) {
        return "OneDriveChangeToken-" + accountId;
    }

    public static void setLockPlayer(Context context, boolean lockPlayer) {
        storeBoolean(context, "LockPlayer", lockPlayer);
    }

    /**
     * Builds the client on first use from the stored OneDrive tokens and caches it. It returns
     * null without caching while no refresh token is stored, so a later call can still succeed
     * once tokens arrive.
     */
    public static OneDriveClient getOneDriveClient(Context context) {
        if (oneDriveClient == null) {
            String refreshToken = AppPreferences.getString(context, "OneDriveRefreshToken", null);
            String accessToken = AppPreferences.getString(context, "OneDriveAccessToken", null);
            // -1 is passed when no expiry is stored; this happens, for example, after
            // storeAccount, which saves only the refresh token.
            long expires = AppPreferences.getLong(context, "OneDriveExpires", -1);
            boolean graphApi = AppPreferences.getBoolean(context, "OneDriveGraphApi", false);

            if (refreshToken != null) {
                oneDriveClient = new OneDriveClient(context, refreshToken, accessToken, expires, graphApi);
            }
        }

        return oneDriveClient;
    }

    /**
     * Stores the synced flag, then rebuilds the sound config from the current one. Every value
     * passed to the builder is 0 when the feature is off. If super sound isn't allowed, the base
     * config is a fresh default, and that result is then saved and cached by setSuperSoundConfig.
     */
    public static void setLoudnessNorm(Context context, boolean loudnessNorm) {
        storeBoolean(context, "LoudnessNorm", loudnessNorm);
        setSuperSoundConfig(context,
                new SuperSoundProcessor.Config.a(getSuperSoundConfig(context))
                        .g(loudnessNorm ? -16.0 : 0,
                                loudnessNorm ? 11.0 : 0,
                                loudnessNorm ? -1.5 : 0).a()
        );

        if (loudnessNorm)
            App.logEvent(context, "dt_loudness_enabled");
    }

    public static String getOneDriveUserId(Context context) {
        return AppPreferences.getString(context, "OneDriveUserId", null);
    }

    public static void setDownloadedOnly(Context context, boolean downloadedOnly) {
        AppPreferences.putBoolean(context, "DownloadedOnly", downloadedOnly);
    }
    public static float getPlaybackSpeed(Context context) {
        return AppPreferences.getFloat(context, "PlaybackSpeed", 1f);
    }

    public static void setOneDriveAccountName(Context context, String accountName) {
        AppPreferences.putString(context, "OneDriveAccountName", accountName);
    }

    public static boolean isPlaylistAutoImport(Context context) {
        return AppPreferences.getBoolean(context, "PlaylistAutoImport", false);
    }

    /**
     * A null value deletes the per-account entry rather than storing null, so
     * getOneDriveChangeToken returns null for both cases.
     */
    public static void setOneDriveChangeToken(Context context, String accountId, String value) {
        String key = oneDriveChangeTokenKey(accountId);
        if (value == null)
            AppPreferences.remove(context, key);
        else
            AppPreferences.putString(context, key, value);
    }

    /**
     * Defaults to 1 when nothing is stored.
     */
    public static int getPodcastDownloadCount(Context context) {
        return AppPreferences.getInt(context, "PodcastDownloadCount", 1);
    }

    /**
     * A non-null id is saved locally. The account record is synced only if a refresh token is
     * already stored, because the record sent to Realtime Database carries that token.
     */
    public static void setOneDriveUserId(Context context, String userid) {
        if (userid == null)
            AppPreferences.remove(context, "OneDriveUserId");
        else {
            AppPreferences.putString(context, "OneDriveUserId", userid);
            String refreshToken = AppPreferences.getString(context, "OneDriveRefreshToken", null);

            if (!TextUtils.isEmpty(refreshToken)) {
                CloudAccount account = new CloudAccount(2, userid);
                account.refreshToken = refreshToken;
                syncAccount(account, false);
            }
        }

    }

    /**
     * Defaults to 12 when nothing is stored.
     */
    public static int getPodcastRefreshInterval(Context context) {
        return AppPreferences.getInt(context, "PodcastRefreshInterval", 12);
    }

    public static void setPlaybackSpeed(Context context, float speed) {
        AppPreferences.putFloat(context, "PlaybackSpeed", speed);
    }

    public static boolean isPortraitLock(Context context) {
        return AppPreferences.getBoolean(context, "PortraitLock", false);
    }

    public static void setPlaylistAutoImport(Context context, boolean playlistAutoImport) {
        AppPreferences.putBoolean(context, "PlaylistAutoImport", playlistAutoImport);
    }

    public static boolean isRememberShuffle(Context context) {
        return AppPreferences.getBoolean(context, "RememberShuffle", false);
    }

    public static void setPodcastDownloadCount(Context context, int value) {
        storeInt(context, "PodcastDownloadCount", value);
    }

    public static boolean isRespectAudioDucking(Context context) {
        return AppPreferences.getBoolean(context, "RespectAudioDucking", true);
    }

    public static void setPodcastRefreshInterval(Context context, int value) {
        storeInt(context, "PodcastRefreshInterval", value);

    }

    public static boolean isRespectAudioFocus(Context context) {
        return AppPreferences.getBoolean(context, "RespectAudioFocus", true);
    }

    public static void setPortraitLock(Context context, boolean portraitLock) {
        storeBoolean(context, "PortraitLock", portraitLock);
    }

    /**
     * Returns the screen labels from the Ascreens resource array. Without podcasts, the
     * second-to-last entry is dropped and the last one is kept.
     */
    public static String[] getAvailableScreens(Context context) {
        final String[] names = context.getResources().getStringArray(R.array.Ascreens);
        if (podcastsEnabled)
            return names;
        else {
            // Example: with 10 names, newNames holds names[0..8]; the next line overwrites slot 8
            // with names[9], so names[8] disappears.
            String[] newNames = Arrays.copyOf(names, names.length - 1);
            newNames[newNames.length - 1] = names[names.length - 1];
            return newNames;
        }
    }

    public static void setRememberShuffle(Context context, boolean rememberShuffle) {
        AppPreferences.putBoolean(context, "RememberShuffle", rememberShuffle);
    }

    public static boolean isSkipSilence(Context context) {
        return AppPreferences.getBoolean(context, "SkipSilence", false);
    }

    public static void setRespectAudioDucking(Context context, boolean respectAudioDucking) {
        storeBoolean(context, "RespectAudioDucking", respectAudioDucking);
    }

    /**
     * Defaults to 100 when nothing is stored. setStreamingCache changes it and broadcasts the
     * change.
     */
    public static int getStreamingCache(Context context) {
        return AppPreferences.getInt(context, "StreamingCache", 100);
    }

    public static void setRespectAudioFocus(Context context, boolean respectAudioFocus) {
        storeBoolean(context, "RespectAudioFocus", respectAudioFocus);
    }

    /**
     * Returns true when either NetworkUtils.shouldCacheArtwork reports true or the user chose to
     * download artwork.
     */
    public static boolean shouldUseArtworkCache(Context context) {
        return NetworkUtils.shouldCacheArtwork(context) || isDownloadArtwork(context);
    }

    /**
     * Without the super sound entitlement, this returns a fresh default config on each call and
     * leaves the cache untouched, so a saved premium config survives until access returns.
     */
    public static SuperSoundProcessor.Config getSuperSoundConfig(Context context) {
        if (!PremiumUtils.canUseSuperSound(context))
            return new SuperSoundProcessor.Config.a().a();

        // Loads the saved config only once per process. Later calls return the cached object,
        // which setSuperSoundConfig keeps current.
        if (superSoundConfig == null) {
            String saved = AppPreferences.getString(context, "SuperSoundConfig", null);
            // A missing preference skips parsing. A fromJson null result, like the missing case,
            // falls back to a default-built config below.
            superSoundConfig = saved == null ? null : SuperSoundProcessor.Config.fromJson(saved);
            if (superSoundConfig == null)
                superSoundConfig = new SuperSoundProcessor.Config.a().a();

        }

        return superSoundConfig;
    }

    public static void setSkipSilence(Context context, boolean skipSilence) {
        AppPreferences.putBoolean(context, "SkipSilence", skipSilence);
    }

    /**
     * Deletes the account record from Realtime Database before clearing local data, because the
     * user id has to be read while it is still stored. DropboxUserId and the per-user cursor keys
     * are not in the removed list.
     */
    public static void clearDropbox(Context context) {
        final String userid = getDropboxUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            syncAccount(new CloudAccount(1, userid), true);
        }
        // Clears both the current credential key and the older access key/secret pair, so
        // isDropboxLinked returns false afterwards.
        AppPreferences.removeAll(context, new String[] {"DropboxCredential",
                "DropboxAccessKey", "DropboxAccessSecret",
                "DropboxAccountName"});
        // Dropping the cached client makes getDropboxClient return null until new credentials are
        // stored.
        dropboxClient = null;
    }

    public static boolean isDownloadArtwork(Context context) {
        return AppPreferences.getBoolean(context, "DownloadArtwork", false);
    }

    /**
     * The broadcast goes out after the value is stored, so receivers that read getStreamingCache
     * see the new size.
     */
    public static void setStreamingCache(Context context, int maxSize) {
        storeInt(context, "StreamingCache", maxSize);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("StreamingCacheSizeChanged"));

    }

    /**
     * Reads the user id before clearing so the matching account record can be removed from
     * Realtime Database. The GoogleDriveUserId key itself is not in the removed list.
     */
    public static void clearGoogleDrive(Context context) {
        final String userid = getGoogleDriveUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            syncAccount(new CloudAccount(3, userid), true);
        }
        // Removing GoogleDriveLinked is what isGoogleDriveLinked and getGoogleDriveClient check,
        // so the drive counts as unlinked from here on.
        AppPreferences.removeAll(context, new String[] { "GoogleDriveAccountName", "GoogleDriveLinked"});
        driveClient = null;
    }

    public static String getUserEmail(Context context) {
        return AppPreferences.getString(context, "UserEmail", null);
    }

    public static void storeString(Context context, String key, String val) {
        AppPreferences.putString(context, key, val);
        pushSetting(context, key, val);
    }

    /**
     * Deletes the remote account record first, then the tokens, expiry, API flag and account name.
     * OneDriveUserId is not among the removed keys.
     */
    public static void clearOneDrive(Context context) {
        final String userid = getOneDriveUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            syncAccount(new CloudAccount(2, userid), true);
        }
        AppPreferences.removeAll(context, new String[] {"OneDriveRefreshToken",
                "OneDriveAccessToken", "OneDriveExpires",
                "OneDriveGraphApi", "OneDriveAccountName"});
        oneDriveClient = null;

    }

    /**
     * Builds a support identity from the stored email and name. Either part is left out when it
     * isn't stored, so with neither stored the identity carries no identifiers.
     */
    public static AnonymousIdentity getAnonymousIdentity(Context context) {
        AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
        String userEmail = getUserEmail(context);
        String userName = getUserName(context);
        if (userEmail != null)
            builder.withEmailIdentifier(userEmail);
        if (userName != null)
            builder.withNameIdentifier(userName);

        return (AnonymousIdentity) builder.build();
    }

    /**
     * The set is stored locally as a set but pushed as a list. syncSettings reads that list back
     * into a HashSet through the String[] type in settingTypes.
     */
    public static void storeStringSet(Context context, String key, Set<String> values) {
        AppPreferences.putStringSet(context, key, values);
        pushSetting(context, key, Arrays.asList(values.toArray()));
    }

    /**
     * Defaults to on, but returns true only when the air sync entitlement also holds.
     */
    public static boolean isAirSyncEnabled(Context context) {
        return AppPreferences.getBoolean(context, "AirSyncEnabled", true) &&
                PremiumUtils.canUseAirSync(context);
    }

    public static String getUserName(Context context) {
        return AppPreferences.getString(context, "UserName", null);
    }

    /**
     * Writes the JSON first, then updates the cache, then broadcasts. Because of this order, a
     * receiver that calls getSuperSoundConfig in response already gets the new config.
     */
    public static void setSuperSoundConfig(Context context, SuperSoundProcessor.Config config) {
        AppPreferences.putString(context, "SuperSoundConfig", config.toJson());
        superSoundConfig = config;

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SuperSoundConfigChanged"));
    }

    /**
     * A stored choice from setAllPlaySupport takes precedence. Until one exists, support follows
     * whether any of the known companion packages is installed.
     */
    public static boolean isAllPlaySupported(Context context) {
        if (AppPreferences.contains(context, "AllPlaySupport"))
            return AppPreferences.getBoolean(context, "AllPlaySupport", false);
        else
            return isAllPlayInstalled(context);
    }

    /**
     * Returns true when any of the three providers counts as linked by its own check: stored
     * Dropbox credentials, a stored OneDrive refresh token, or the Google Drive linked flag.
     */
    public static boolean hasAnyCloudAccount(Context context) {
        return isDropboxLinked(context) || isOneDriveLinked(context) || isGoogleDriveLinked(context);
    }

    /**
     * Downloads of cloud media (offline copies) run only while a cloud account is linked.
     */
    public static boolean isDownloadEnabled(Context context) {
        return hasAnyCloudAccount(context);
    }

    public static void setDownloadArtwork(Context context, boolean downloadArtwork) {
        storeBoolean(context, "DownloadArtwork", downloadArtwork);
    }

    /**
     * Maps the stored theme name to a style resource. It returns null for any other name, so
     * callers must handle a missing style.
     */
    public static Integer getThemeStyleRes(Context context) {
        String theme = getAppTheme(context);
        if ("light".equals(theme))
            return R.style.Theme_CloudPlayer;
        if ("dark".equals(theme))
            return R.style.Theme_CloudPlayer_Dark;
        if ("black".equals(theme))
            return R.style.Theme_CloudPlayer_Black;
        if ("red".equals(theme))
            return R.style.Theme_CloudPlayer_Red;
        if ("blue".equals(theme))
            return R.style.Theme_CloudPlayer_Blue;

        return null;
    }

    /**
     * A modern serialized credential is enough on its own. The older form counts only when both
     * the access key and the secret are present.
     */
    public static boolean isDropboxLinked(Context context) {
        return AppPreferences.getString(context, "DropboxCredential", null) != null
                || (AppPreferences.getString(context, "DropboxAccessKey", null) != null
                    && AppPreferences.getString(context, "DropboxAccessSecret", null) != null);
    }

    public static void setUserEmail(Context context, String email) {
        AppPreferences.putString(context, "UserEmail", email);
    }

    /**
     * With no stored theme, debug builds default to dark and release builds to light.
     */
    public static String getAppTheme(Context context) {
        return AppPreferences.getString(context, "AppTheme", App.IS_DEBUG ? "dark" : "light");
    }

    public static boolean isGoogleDriveLinked(Context context) {
        return AppPreferences.getBoolean(context, "GoogleDriveLinked", false);
    }

    public static void setUserName(Context context, String name) {
        AppPreferences.putString(context, "UserName", name);
    }

    public static boolean isBluetoothAutoplay(Context context) {
        return AppPreferences.getBoolean(context, "BluetoothAutoplay", false);
    }

    public static boolean isOneDriveLinked(Context context) {
        return AppPreferences.getString(context, "OneDriveRefreshToken", null) != null;
    }

    /**
     * Writes a provider's account details to local preferences only; it does not call syncAccount
     * or reset the cached clients. An empty user id logs an error and writes nothing, and an
     * unknown type is ignored.
     */
    public static void storeAccount(Context context, CloudAccount account) {
        if (TextUtils.isEmpty(account.userid)) {
            Log.e("SettingsUtils", "storeAccount: null userid");
            return;
        }

        switch(account.type) {
            case 1: { // Dropbox
                final String accessToken = account.getAccessToken();
                final String refreshToken = account.getRefreshToken();
                // Dropbox needs an access token. Without one, nothing is stored and only an error
                // is logged.
                if (!TextUtils.isEmpty(accessToken)) {
                    AppPreferences.putString(context, "DropboxUserId", account.userid);
                    // With a refresh token, the credential is given an expiry 300000 ms (five
                    // minutes) after now. Without one, a credential holding only the access token
                    // is stored.
                    AppPreferences.putString(context, "DropboxCredential",
                            (TextUtils.isEmpty(refreshToken)) ? new DbxCredential(accessToken).toString() :
                                    new DbxCredential(accessToken, System.currentTimeMillis() + 300000,
                                            refreshToken, "YOUR_DROPBOX_APP_KEY").toString());
                } else {
                    Log.e("SettingsUtils", "storeAccount: missing token for Dropbox");
                }
                break;
            }

            case 2: { // OneDrive
                final String refreshToken = account.getRefreshToken();

                // Only the refresh token is required and stored. Access token and expiry are not
                // written, so getOneDriveClient uses whatever those keys already hold, or null and
                // -1.
                if (!TextUtils.isEmpty(refreshToken)) {
                    AppPreferences.putString(context, "OneDriveUserId", account.userid);
                    AppPreferences.putString(context, "OneDriveRefreshToken",
                            refreshToken);
                    // The account is marked as using the Graph API, and getOneDriveClient passes
                    // that flag to the client.
                    AppPreferences.putBoolean(context, "OneDriveGraphApi", true);
                } else {
                    Log.e("SettingsUtils", "storeAccount: missing token for OneDrive");
                }
                break;
            }

            // Google Drive needs no token here: storing the user id and setting the linked flag is
            // enough for getGoogleDriveClient.
            case 3: { // Google Drive
                AppPreferences.putString(context, "GoogleDriveUserId", account.userid);
                AppPreferences.putBoolean(context, "GoogleDriveLinked", true);
                break;
            }

        }
    }

    public static int getBookmarkThreshold(Context context) {
        return AppPreferences.getInt(context, "BookmarkThreshold", 10);
    }

    /**
     * Checks three fixed package names; the first one found installed returns true.
     */
    public static boolean isAllPlayInstalled(Context context) {
        return DebugFlags.isPackageInstalled(context, "com.qualcomm.qce.allplay.jukebox") ||
                DebugFlags.isPackageInstalled(context, "com.qualcomm.qce.allplay.radio") ||
                DebugFlags.isPackageInstalled(context, "com.alcatel.allplay.musicbox");
    }

    /**
     * Stores the serialized credential locally, then syncs the account with its access and refresh
     * tokens to Realtime Database. DropboxUserId is not written here.
     */
    public static void storeDropboxCredential(Context context, String userid, DbxCredential credential) {
        AppPreferences.putString(context, "DropboxCredential", credential.toString());

        CloudAccount account = new CloudAccount(1, userid);
        account.accessToken = credential.getAccessToken();
        account.refreshToken = credential.getRefreshToken();
        syncAccount(account, false);
    }

    public static boolean isBookmarking(Context context) {
        return AppPreferences.getBoolean(context, "Bookmarking", true);
    }

    /**
     * Only the dark and black themes count as dark; the colour themes and unknown names do not.
     */
    public static boolean isDarkTheme(Context context) {
        String theme = getAppTheme(context);
        return "dark".equals(theme) || "black".equals(theme);
    }

    /**
     * Returns false and writes nothing unless the intent carries both tokens. A missing expires
     * extra is stored as -1.
     */
    public static boolean storeOneDriveTokensFromIntent(Context context, Intent intent) {

        String refreshToken = intent.getStringExtra("refresh_token");
        String accessToken = intent.getStringExtra("access_token");
        long expires = intent.getLongExtra("expires", -1);

        if (TextUtils.isEmpty(refreshToken) || TextUtils.isEmpty(accessToken))
            return false;

        AppPreferences.putString(context, "OneDriveRefreshToken", refreshToken);
        AppPreferences.putString(context, "OneDriveAccessToken", accessToken);
        AppPreferences.putLong(context, "OneDriveExpires", expires);
        AppPreferences.putBoolean(context, "OneDriveGraphApi", true);
        // Clearing the cache makes the next getOneDriveClient call build a client with the tokens
        // just stored.
        oneDriveClient = null;

        // The account record is synced only when a user id is already known. Otherwise
        // setOneDriveUserId syncs later, once the id is set, because the refresh token is now
        // stored.
        String userid = getOneDriveUserId(context);
        if (!TextUtils.isEmpty(userid)) {
            CloudAccount account = new CloudAccount(2, userid);
            account.refreshToken = refreshToken;
            syncAccount(account, false);
        }

        return true;
    }

    public static String getDefaultScreen(Context context) {
        return AppPreferences.getString(context, "DefaultScreen", "albums");
    }

    /**
     * Reports false when the config is null. Without the super sound entitlement, it reflects the
     * default config rather than the saved one.
     */
    public static boolean isSuperSoundEqEnabled(Context context) {
        SuperSoundProcessor.Config config = getSuperSoundConfig(context);
        return config != null ? config.isEqEnabled() : false;
    }

    /**
     * One-time reconciliation with the Firestore settings document. It does nothing unless
     * settings sync is allowed, a user is signed in and the FirebaseSettingsSync flag is still
     * unset. It then reads the document asynchronously.
     */
    public static void syncSettings(Context context) {
        if (!PremiumUtils.canSyncSettings(context))
            return;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null)
            return;

        if (AppPreferences.getBoolean(context, "FirebaseSettingsSync", false))
            return;

        // The document path is users/{uid}/settings/{package name}, the same one pushSetting
        // merges into, so separate app packages keep separate settings.
        final DocumentReference docRef =
                FirebaseFirestore.getInstance().collection("users").document(firebaseUser.getUid())
                        .collection("settings").document(context.getPackageName());

        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    // The flag is set as soon as the read succeeds, before anything is applied or
                    // uploaded, so later calls return early even if the upload below fails. A
                    // failed read leaves the flag unset, so the next call tries again.
                    AppPreferences.putBoolean(context, "FirebaseSettingsSync", true);
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // remote settings exist: apply them locally
                        Map<String, Object> map = document.getData();
                        // Remote values are written straight into local preferences without
                        // pushing them back. Keys not listed in settingTypes are ignored.
                        for (String key : map.keySet()) {
                            Class valueType = settingTypes.get(key);
                            if (valueType == null)
                                continue;
                            if (valueType.equals(String.class))
                                AppPreferences.putString(context, key, (String)map.get(key));
                            else if (valueType.equals(String[].class)) {
                                // Firestore returns the uploaded list as a List, which is copied
                                // into a set because the local preference is a string set.
                                Set<String> set = new HashSet<>();
                                set.addAll((List)map.get(key));
                                AppPreferences.putStringSet(context, key, set);
                            } else if (valueType.equals(Integer.class)) {
                                // Firestore returns whole numbers as Long, so Long values are
                                // narrowed to int. Any other type is silently skipped. A stored 3
                                // arrives as Long 3 and becomes int 3.
                                Object value = map.get(key);
                                if (value instanceof Integer)
                                    AppPreferences.putInt(context, key, (Integer)value);
                                else if (value instanceof Long)
                                    AppPreferences.putInt(context, key, (int)(long)(Long)value);

                            } else if (valueType.equals(Boolean.class))
                                AppPreferences.putBoolean(context, key, (Boolean)map.get(key));
                            else if (valueType.equals(Long.class))
                                AppPreferences.putLong(context, key, (Long)map.get(key));
                        }
                    } else {
                        // no remote settings yet: upload the local ones
                        HashMap<String, Object> map = new HashMap<>();
                        // Only keys that exist locally are uploaded, so the integer defaults of 0
                        // are never actually used, and unset settings keep their per-device
                        // defaults.
                        for (String key : settingTypes.keySet()) {
                            if (!AppPreferences.contains(context, key))
                                continue;

                            Class valueType = settingTypes.get(key);
                            if (valueType.equals(String.class)) {
                                String value = AppPreferences.getString(context, key, null);
                                if (value != null)
                                    map.put(key, value);
                            } else if (valueType.equals(String[].class)) {
                                Set<String> set = AppPreferences.getStringSet(context, key, null);
                                if (set != null)
                                    map.put(key, Arrays.asList(set.toArray()));
                            } else if (valueType.equals(Integer.class))
                                map.put(key, AppPreferences.getInt(context, key, 0));
                            else if (valueType.equals(Boolean.class)) {
                                boolean value = AppPreferences.getBoolean(context, key, false);
                                // A false LastFmScrobble is not uploaded. This leaves the key
                                // unset on other devices, so isLastFmScrobble can still detect a
                                // scrobbler there.
                                if ("LastFmScrobble".equals(key) && !value)
                                    continue;
                                map.put(key, value);
                            } else if (valueType.equals(Long.class))
                                map.put(key, AppPreferences.getLong(context, key, 0));
                        }
                        // With no locally stored synced keys, no document is created. The flag is
                        // still set, so this upload is not attempted again.
                        if (map.size() > 0) {
                            docRef.set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (!task.isSuccessful())
                                        Log.e("SettingsUtils", "error saving settings", task.getException());
                                }
                            });
                        }
                    }
                } else
                    Log.e("SettingsUtils", "error getting settings", task.getException());
            }
        });
    }

    public static String getDropboxAccountName(Context context) {
        return AppPreferences.getString(context, "DropboxAccountName", null);
    }

    /**
     * Videos counts as enabled when it is in the enabled set or is the default screen, even if it
     * is missing from the set.
     */
    public static boolean isVideosScreenEnabled(Context context) {
        Set<String> enabledScreens = getEnabledScreens(context);
        String defaultScreen = SettingsUtils.getDefaultScreen(context);

        return enabledScreens.contains("videos") ||
                "videos".equals(defaultScreen);
    }

    /**
     * Creates, updates or deletes the signed-in user's record for one cloud account in Realtime
     * Database under users/{uid}/accounts. It does nothing without a signed-in user and, unlike
     * pushSetting, doesn't check the settings-sync entitlement.
     */
    public static void syncAccount(final CloudAccount accountToSync, final boolean delete) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null)
            return;

        final String uid = firebaseUser.getUid();
        final DatabaseReference accountsRef = FirebaseDatabase.getInstance().getReference()
                .child("users").child(uid).child("accounts");

        // Reads once all records of the same provider type. The user id is compared on the client,
        // because a query can order by only one child.
        accountsRef.orderByChild("type").equalTo(accountToSync.type).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("SettingsUtils", "error getting accounts", error.toException());
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String id = null;
                // Stops at the first record whose user id matches, so one existing record is
                // reused instead of adding a duplicate.
                for(DataSnapshot document : snapshot.getChildren()) {
                    CloudAccount account = document.getValue(CloudAccount.class);
                    if (account != null && !TextUtils.isEmpty(account.userid)
                            && account.userid.equals(accountToSync.userid)) {
                        // Keeps the original added date when re-saving an account that already has
                        // a record and the caller didn't set one.
                        if (!delete && accountToSync.dateAdded == null)
                            accountToSync.dateAdded = account.dateAdded;
                        id = document.getKey();
                        break;
                    }
                }

                // Deleting an account that has no remote record is a no-op, and no error is
                // logged.
                if (delete) {
                    if (id != null)
                        accountsRef.child(id).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error,
                                                   DatabaseReference ref) {
                                if (error != null)
                                    Log.e("SettingsUtils", "error removing account", error.toException());
                            }
                        });

                } else {
                    // push() creates a new unique child key locally, so a new account gets its own
                    // record.
                    if (id == null)
                        id = accountsRef.push().getKey();

                    // setValue replaces the whole child with toMap(), so fields left out of the
                    // map are dropped from the stored record.
                    accountsRef.child(id).setValue(accountToSync.toMap(), new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error,
                                               DatabaseReference ref) {
                            if (error != null)
                                Log.e("SettingsUtils", "error saving account", error.toException());
                        }
                    });
                }
            }
        });

    }

    /**
     * Builds and caches a client from stored credentials, preferring the serialized credential
     * over the older key/secret pair. It returns null and leaves the cache empty when nothing
     * usable is stored.
     */
    public static DbxClientV2 getDropboxClient(Context context) {
        if (dropboxClient == null) {
            DbxRequestConfig config = com.valreVel.storage.DropboxActivity.requestConfig(context);

            String credential = AppPreferences.getString(context, "DropboxCredential", null);
            if (credential != null) {
                try {
                    // If the stored credential can't be parsed, the error is logged and null is
                    // returned. Each later call retries the parse, because nothing is cached.
                    final DbxCredential dropboxCredential = DbxCredential.Reader.readFully(credential);
                    dropboxClient = new DbxClientV2(config, dropboxCredential);
                } catch (Exception e) {
                    Log.e("SettingsUtils", "error parsing Dropbox credential", e);
                }
            } else {
                final String accessKey = AppPreferences.getString(context, "DropboxAccessKey", null);
                final String accessSecret = AppPreferences.getString(context, "DropboxAccessSecret", null);

                if (!TextUtils.isEmpty(accessKey) && !TextUtils.isEmpty(accessSecret)) {
                    // When the stored access key equals "oauth2:", the secret is used as the
                    // access token; any other key builds the client with the literal "." as its
                    // token.
                    String accessToken = accessKey.equals("oauth2:") ? accessSecret : ".";
                    dropboxClient = new DbxClientV2(config, accessToken);
                } else
                    return null;
            }
        }

        return dropboxClient;
    }

    /**
     * Sends one setting to Firestore asynchronously. Without the sync entitlement or a signed-in
     * user it returns silently, and a failed write is only logged, so the local value and the
     * remote one can drift until the next successful write.
     */
    public static void pushSetting(Context context, String key, Object value) {
        if (!PremiumUtils.canSyncSettings(context))
            return;

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null)
            return;

        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        // A merge write replaces only this key and leaves the other settings fields in the
        // document untouched. It also creates the document if it doesn't exist yet.
        FirebaseFirestore.getInstance().collection("users").document(firebaseUser.getUid())
                .collection("settings").document(context.getPackageName()).set(map, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (!task.isSuccessful())
                            Log.e("SettingsUtils", "error saving setting", task.getException());
                    }
                });
    }

    public static String getDropboxCursor(Context context, String userid) {
        return AppPreferences.getString(context, dropboxCursorKey(userid), null);
    }

    public static void setAirSyncEnabled(Context context, boolean enabled) {
        AppPreferences.putBoolean(context, "AirSyncEnabled", enabled);

        if (enabled)
            App.logEvent(context, "dt_airsync_enabled");
    }

    /**
     * The cursor is stored per user id, so linking a different account doesn't reuse another
     * account's listing position.
     */
    public static String dropboxCursorKey(String userid) {
        return "DropboxCursor-" + userid;
    }

    /**
     * Besides storing the choice, this starts or stops AllPlayController immediately, so the
     * change applies without a restart.
     */
    public static void setAllPlaySupport(Context context, boolean enabled) {
        AppPreferences.putBoolean(context, "AllPlaySupport", enabled);
        if (enabled)
            AllPlayController.start(context);
        else
            AllPlayController.stop(context);
    }

    public static String getDropboxUserId(Context context) {
        return AppPreferences.getString(context, "DropboxUserId", null);
    }

    public static void setAppTheme(Context context, String theme) {
        storeString(context,"AppTheme", theme);
    }

    /**
     * Returns the stored set when present. Otherwise the default is every screen name, minus the
     * last one in release builds.
     */
    public static Set<String> getEnabledScreens(Context context) {
        final Set<String> enabledScreens = AppPreferences.getStringSet(context, "EnabledScreens", null);
        if (enabledScreens != null)
            return enabledScreens;

        // In a release build screenNames has 9 entries ending with videos; trimming one leaves
        // albums through radio. In a debug build all 10 entries, podcasts and videos included, are
        // enabled.
        final String[] names = Arrays.copyOf(screenNames, screenNames.length - (App.IS_DEBUG ? 0 : 1));
        return new HashSet<>(Arrays.asList(names));
    }

    public static void setBluetoothAutoplay(Context context, boolean enabled) {
        storeBoolean(context, "BluetoothAutoplay", enabled);
    }


    /**
     * A stored true takes effect only for premium users; for others the flag stays stored but the
     * method returns false.
     */
    public static boolean isFlatGrid(Context context) {
        return AppPreferences.getBoolean(context, "FlatGrid", false)
                && PremiumUtils.isPremium(context);
    }

    public static void setBookmarkThreshold(Context context, int minutes) {
        storeInt(context, "BookmarkThreshold", minutes);
    }


    /**
     * Defaults to on, but non-premium users always get false regardless of the stored value.
     */
    public static boolean isGaplessPlayback(Context context) {
        return AppPreferences.getBoolean(context, "GaplessPlayback", true)
                && PremiumUtils.isPremium(context);
    }

    public static void setBookmarking(Context context, boolean bookmarking) {
        storeBoolean(context,"Bookmarking", bookmarking);
    }

    public static String getGoogleDriveAccountName(Context context) {
        return AppPreferences.getString(context, "GoogleDriveAccountName", null);
    }

    /**
     * Same order as storeInt: the local write comes first, then the best-effort cloud push.
     */
    public static void storeBoolean(Context context, String key, boolean value) {
        AppPreferences.putBoolean(context, key, value);
        pushSetting(context, key, value);
    }

    /**
     * Returns null when no token is stored, rather than the 0 default, so callers can tell that no
     * earlier change token exists.
     */
    public static Long getGoogleDriveChangeToken(Context context, String accountId) {
        final String key = googleDriveChangeTokenKey(accountId);
        if (!AppPreferences.contains(context, key))
            return null;

        return AppPreferences.getLong(context, key, 0);
    }

    /**
     * Stores and syncs the screen name. Choosing videos notifies the media library controller each
     * time, even if videos was already enabled, and an analytics event carries the chosen name.
     */
    public static void setDefaultScreen(Context context, String screen) {
        storeString(context, "DefaultScreen", screen);
        if ("videos".equals(screen)) {
            MediaLibraryService.controller.onVideosEnabled(context);
        }
        Bundle params = new Bundle();
        params.putString("name", screen);
        App.logEventWithParams(context, "dt_default_screen_set", params);
    }

    public static String googleDriveChangeTokenKey(String accountId) {
        return "GoogleDriveChangeToken-" + accountId;
    }

    public static void setDropboxAccountName(Context context, String accountName) {
        AppPreferences.putString(context, "DropboxAccountName", accountName);
    }

    /**
     * Creates the client only while the linked flag is set and a user id is stored. After
     * clearGoogleDrive, the removed flag keeps this returning null even though the user id stays
     * stored.
     */
    public static GoogleDriveClient getGoogleDriveClient(Context context) {
        if (driveClient == null && isGoogleDriveLinked(context)) {
            String userid = AppPreferences.getString(context, "GoogleDriveUserId", null);
            if (userid != null) {
                driveClient = new GoogleDriveClient(context, userid);
            }
        }

        return driveClient;
    }

    public static void setDropboxCursor(Context context, String userid, String cursor) {
        String key = dropboxCursorKey(userid);
        if (cursor == null)
            AppPreferences.remove(context, key);
        else
            AppPreferences.putString(context, key, cursor);
    }

    public static String getGoogleDriveUserId(Context context) {
        return AppPreferences.getString(context, "GoogleDriveUserId", null);
    }

    /**
     * Null removes the key rather than storing null; unlike setGoogleDriveUserId, no account
     * record is synced here.
     */
    public static void setDropboxUserId(Context context, String userid) {
        if (userid == null)
            AppPreferences.remove(context, "DropboxUserId");
        else
            AppPreferences.putString(context, "DropboxUserId", userid);
    }

    /**
     * Uses the current configuration's orientation to choose between the landscape and portrait
     * counts.
     */
    public static int getGridColumnsForOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                getGridColumnsLandscape(context) : getGridColumnsPortrait(context);
    }

    /**
     * The old set is read before storing so the change can be detected. The media library
     * controller is told about videos only when it moves from disabled to enabled, and removing
     * videos triggers no call.
     */
    public static void setEnabledScreens(Context context, Set<String> screens) {
        Set<String> oldScreens = getEnabledScreens(context);
        storeStringSet(context, "EnabledScreens", screens);
        if (!oldScreens.contains("videos") && screens.contains("videos"))
            MediaLibraryService.controller.onVideosEnabled(context);
    }

    /**
     * Off until the user confirms it (SettingsActivity.CellularDataDialog).
     */
    public static boolean isCellularDataEnabled(Context context) {
        return AppPreferences.getBoolean(context, "CellularData", false);
    }

    public static void setCellularDataEnabled(Context context, boolean enabled) {
        AppPreferences.putBoolean(context, "CellularData", enabled);
    }

    /**
     * Network data may be used when connected on an unmetered network, or on a metered one with cellular
     * data enabled.
     */
    public static boolean canUseData(Context context) {
        // The connectivity check comes first, so with no connection neither the unmetered check
        // nor the cellular setting is consulted.
        return NetworkUtils.isConnected(context)
                && (NetworkUtils.shouldCacheArtwork(context) || isCellularDataEnabled(context));
    }
}

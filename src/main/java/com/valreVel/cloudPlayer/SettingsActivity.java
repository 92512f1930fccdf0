/*
 * Runs the app's settings screen. The activity adds one SettingsFragment, which builds the
 * preference tree from XML and prunes entries by build mode, locale, premium state and device. It
 * sends the registered entries' changes through onPreferenceChange and taps through
 * onPreferenceTreeClick. A change that needs confirmation, payment, consent or a permission is
 * first refused. It is completed later by a dialog's positive button, the store,
 * onRequestPermissionsResult or onActivityResult, each of which calls an activity method that
 * writes SettingsUtils and re-checks the switch. Cloud accounts share a Linked extra that decides
 * whether cloud scanning is offered, and slower work runs through numbered messages handled in
 * handleBillingMessage.
 */
package com.valreVel.cloudPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.preference.NumberPickerPreference;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.storage.OneDriveClient;
import com.valreVel.sync.AuthUtils;
import com.valreVel.sync.SyncService;
import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import com.google.firebase.database.DatabaseError;
import com.dropbox.core.v2.users.SpaceAllocation;
import unnamed.GoogleDriveClient;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.common.AccountPicker;
import com.dropbox.core.android.Auth;
import unnamed.FileTypes;
import unnamed.AppPreferences;
import unnamed.NumberPickerPreferenceDialog;
import unnamed.ViewUtils;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import unnamed.EpisodeQuery;
import unnamed.IoUtils;
import com.google.firebase.database.ValueEventListener;
import unnamed.DebugFlags;
import com.google.firebase.database.Query;
import com.google.android.gms.tasks.Task;
import com.dropbox.core.v2.DbxClientV2;
import unnamed.PremiumUtils;
import unnamed.TitleFormatter;
import com.google.firebase.database.DataSnapshot;
import com.dropbox.core.oauth.DbxCredential;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.DocumentSnapshot;
import unnamed.StorageLocator;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.auth.FirebaseUser;
import unnamed.NetworkUtils;
import unnamed.AlertDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SettingsActivity extends BaseActivity {
    /**
     * Confirmation dialog for a full reset. Its positive button tells listeners to reset the media
     * database, then clears the app preferences.
     */
    public static class ResetDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Activity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;

            Context context = activity.getApplicationContext();

            // The reset request goes out as a local broadcast, so only receivers registered in
            // this process see it. The activity itself does not touch the database here.
            Intent intent = new Intent("com.valreVel.action.RESET_DATABASE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // These sorting and list-view keys survive the reset, so each browse screen keeps its
            // layout choice while every other preference returns to its default.
            String[] exclude = new String[]{"AlbumsSorting","ArtistsSorting","SongsSorting","GenresSorting",
                    "ComposersSorting","AlbumsListView","ArtistsListView"};
            AppPreferences.resetExcept(context, exclude);

            App.logEvent(context, "dt_reset");
        }
    }

    /**
     * Confirmation dialog for unlinking a cloud account. The source type is read back from the
     * arguments that showUnlinkCloudStorageDialog stored under "SourceType".
     */
    public static class UnlinkCloudStorageDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Bundle args = getArguments();
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null || args == null)
                return;
            // The argument is missing if the dialog was built without it; the null check on args
            // above stops the unlink in that case.
            activity.unlinkCloudStorage((NGMediaStore.SourceType) args.getSerializable("SourceType"));
        }
    }

    /**
     * Dialog for the grid column counts. Premium users get editable pickers. Other users get an
     * upgrade layout whose positive button opens the store instead of saving.
     */
    public static class GridColumnsDialog extends AlertDialogFragment {
        @Override
        public void onDialogCreated(Dialog dialog, View view) {
            NumberPicker numberPickerP = view.findViewById(R.id.number_picker_p);
            NumberPicker numberPickerL = view.findViewById(R.id.number_picker_l);

            Context context = numberPickerP.getContext().getApplicationContext();
            boolean isEnabled = PremiumUtils.isPremium(context);

            // Portrait allows 1 to 6 columns and landscape 1 to 10. Both pickers start at the
            // stored values and are disabled without premium, so they only show the current
            // counts.
            numberPickerP.setMinValue(1);
            numberPickerP.setMaxValue(6);
            numberPickerP.setValue(SettingsUtils.getGridColumnsPortrait(context));
            numberPickerP.setEnabled(isEnabled);
            numberPickerP.clearFocus();

            numberPickerL.setMinValue(1);
            numberPickerL.setMaxValue(10);
            numberPickerL.setValue(SettingsUtils.getGridColumnsLandscape(context));
            numberPickerL.setEnabled(isEnabled);

            view.requestFocus();
        }

        @Override
        public void onPositiveClick() {
            Activity activity = getActivity();
            if (activity == null)
                return;

            Context context = activity.getApplicationContext();
            // Premium is checked again at click time, not taken from dialog creation. A purchase
            // made meanwhile lets the save go through.
            if (!PremiumUtils.isPremium(context)) {
                Intent intent = new Intent(context, StoreActivity.class);
                activity.startActivity(intent);
            } else {
                Integer p = getNumberPickerValueById(R.id.number_picker_p);
                Integer l = getNumberPickerValueById(R.id.number_picker_l);
                // getNumberPickerValueById may return null, for example when the upgrade layout
                // has no pickers. Nothing is saved then, because setGridColumns needs both values.
                if (p == null || l == null) {
                    return;
                }
                SettingsUtils.setGridColumns(context, p, l);
            }
        }
    }

    /**
     * Positive button of the playlist auto-import prompt. Only this path turns the setting on,
     * because onPreferenceChange refuses the switch until the user confirms.
     */
    public static class PlaylistAutoImportDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;
            activity.enablePlaylistAutoImport();
        }
    }

    /**
     * Takes the text the user typed in the send-logs prompt and posts it as message 1001.
     * handleBillingMessage first gathers log files for it, then sends them.
     */
    public static class SendLogsPromptDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BaseActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;
            activity.postMessageFlagged(1001, getEditTextInput(), true);
        }
    }

    /**
     * First step of sending logs: confirming the notice opens the second dialog, which asks for
     * the text to include.
     */
    public static class SendLogsDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;
            activity.showSendLogsPromptDialog();
        }
    }

    /**
     * Positive button of the cellular-data warning; enableCellularData stores the setting and
     * checks the switch that onPreferenceChange left off.
     */
    public static class CellularDataDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;
            activity.enableCellularData();
        }
    }

    /**
     * Positive button of the about dialog, labelled as legal. It opens the legal page in a browser
     * through an ACTION_VIEW intent with the browsable category.
     */
    public static class LegalDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            Activity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse("http://www.app-vendor.example/legal/"));
            activity.startActivity(intent);
        }
    }

    /**
     * Positive button of the cleanup prompt. It passes the media ids that showCleanupDialog stored
     * under "MediaIds" to message 1004, which deletes those rows in one batch.
     */
    public static class CleanupDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            BaseActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;
            ArrayList<Long> id_list = (ArrayList<Long>) getSerializableArg("MediaIds");
            activity.postToBackground(1004, id_list);
        }
    }

    /**
     * Shown after local media import is turned off. Confirming broadcasts a request to remove
     * local media; choosing keep leaves the rows in place.
     */
    public static class RemoveLocalMediaDialog extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return;
            activity.sendRemoveLocalMediaBroadcast();
        }
    }

    /**
     * Turns a log file into a content URI through the FileProvider whose authority is the package
     * name plus ".provider". The provider must be declared for that authority and cover the file's
     * directory, or getUriForFile throws.
     */
    public static Uri getLogUri(Context context, File logFile) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", logFile);
    }

    /**
     * Preference screen holding every settings entry. It owns the cloud-account refresh logic and
     * answers changes and taps by calling back into its SettingsActivity.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
        /**
         * The Dropbox account lookup in flight, if any. It is kept so a new refresh can cancel the
         * previous one before starting another.
         */
        public DropboxAccountTask dropboxTask = null;
        /**
         * Stored screen ids, paired by index with the labels from
         * SettingsUtils.getAvailableScreens. A label is found as
         * entries[screenValues.indexOf(id)].
         */
        public List<String> screenValues = null;
        /**
         * Stored theme ids, paired by index with the R.array.Athemes labels. The two must stay the
         * same length and order.
         */
        public List<String> themeValues = null;
        /**
         * Held in a field because updateCloudStorageGroup removes this entry from its category
         * when no account is linked. It can only be added back through this reference.
         */
        public Preference cloudScanPref = null;
        /**
         * Null when the AirSync passcode entry is missing from the tree; updateAirSyncPasscode
         * returns early in that case.
         */
        public Preference airsyncPasscodePref = null;

        /**
         * Static entry point used by the activity after purchases, so the GDPR entry is
         * re-evaluated with the new premium state.
         */
        public static void refreshFromContext(SettingsFragment fragment, Context context) {
            fragment.updateGdprVisibility(context);
        }

        /**
         * Builds the tree in a fixed order. It removes entries first, so later findPreference
         * calls see the pruned tree. It then attaches the change listener, fills list entries,
         * loads switch states from SettingsUtils and refreshes cloud accounts.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            Context context = activity.getApplicationContext();
            Resources res = context.getResources();

            addPreferencesFromResource(R.xml.preferences);
            PreferenceScreen ps = getPreferenceScreen();

            PreferenceCategory pc = (PreferenceCategory) findPreference("general");
            // With App.IS_DEBUG set, the cloud storage category, AllPlay and the two local-import
            // switches are removed. Otherwise the podcast and AirSync categories go. Later code
            // checks this same flag before touching entries from either set.
            if (App.IS_DEBUG) {
                ps.removePreference(findPreference("cloud_storage"));
                pc.removePreference(pc.findPreference("allplay_support"));

                PreferenceCategory pcAdvanced = (PreferenceCategory) findPreference("advanced");
                String[] localOnly = new String[] {"local_media_import","playlist_autoimport"};
                for (int i=0; i<localOnly.length; i++) {
                    Preference p = pcAdvanced.findPreference(localOnly[i]);
                    pcAdvanced.removePreference(p);
                }
            } else {
                ps.removePreference(findPreference("podcast"));
                ps.removePreference(findPreference("airsync"));

                // outside the US, remove AllPlay option
                Locale locale = ViewUtils.getLocale(context);
                // A null locale or an empty country keeps the AllPlay entry; only a known country
                // other than US removes it.
                String country = locale != null ? locale.getCountry() : null;
                if (country != null && !country.toUpperCase().equals("US"))
                    pc.removePreference(pc.findPreference("allplay_support"));
            }

            // The report entry stays only when the user has the pass and is signed in to Firebase,
            // because showTwistPassReport reads that user's data.
            if (!PremiumUtils.hasTwistPass(context) || FirebaseAuth.getInstance().getCurrentUser() == null) {
                Preference reportPref = findPreference("twistpass_report");
                if (reportPref != null) {
                    ps.removePreference(reportPref);
                }
            }

            screenValues = Arrays.asList(SettingsUtils.screenNames);
            themeValues = Arrays.asList("light","dark","black","red","blue");

            // findPreference returns null for entries removed above, so the array may hold nulls;
            // the loop below skips them.
            Preference[] preferences = new Preference[]{
                    findPreference("allplay_support"),findPreference("app_theme"),findPreference("default_screen"),findPreference("configure_nav"),
                    findPreference("storage_volume"),findPreference("banned_folders"),
                    findPreference("portrait_lock"), findPreference("listview"), findPreference("lock_player"), findPreference("cellular_data"),
                    findPreference("respect_audioducking"), findPreference("respect_audiofocus"), findPreference("lastfm_scrobble"),
                    findPreference("headset_autoplay"), findPreference("bluetooth_autoplay"),
                    findPreference("bookmarking"), findPreference("bookmark_threshold"),
                    findPreference("playlist_autoimport"),
                    findPreference("local_media_import"),
                    findPreference("airsync_enabled"),
                    findPreference("podcast_download_count"),findPreference("podcast_refresh_interval"),
                    findPreference("streaming_cache"),
                    findPreference("gapless_playback"), findPreference("loudness_norm"), findPreference("flat_grid"),
                    findPreference("remember_shuffle")
            };
            for (Preference p : preferences) {
                if (p != null)
                    p.setOnPreferenceChangeListener(this);
            }

            // Both are looked up after pruning. In the non-debug build the AirSync category is
            // gone and airsyncPasscodePref ends up null.
            cloudScanPref = findPreference("cloud_scan");
            airsyncPasscodePref = findPreference("airsync_passcode");

            {
                ListPreference lp = (ListPreference) pc.findPreference("storage_volume");
                if (lp != null) {
                    // getExternalFilesDirs exists from KitKat on and returns one directory per
                    // storage volume. Older devices get null here, which removes the choice below.
                    File[] extVols = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                            context.getExternalFilesDirs(null) : null;
                    if (extVols != null && extVols.length > 1) {
                        // remove possible null entries from array
                        ArrayList<File> list = new ArrayList<>();
                        for (int i=0; i<extVols.length; i++) {
                            if (extVols[i] != null)
                                list.add(extVols[i]);
                        }
                        extVols = list.toArray(new File[list.size()]);
                    }

                    // The choice is only useful with two or more usable volumes. If filtering out
                    // null entries leaves one, the entry is removed from the general category.
                    if (extVols != null && extVols.length > 1) {
                        String curSetting = StorageLocator.getSyncDirectory(context).getPath();
                        String sumString = String.format("%s: %s", res.getString(R.string.storage_volume_title),
                                formatStorageVolumeLabel(context,curSetting));
                        lp.setTitle(sumString);

                        String[] prefEntries = new String[extVols.length];
                        String[] prefValues = new String[extVols.length];
                        // Defaults to the first volume when the saved sync directory matches none
                        // of the listed paths.
                        int selected = 0;
                        for (int i=0; i<extVols.length; i++) {
                            String path = extVols[i].getPath();
                            prefValues[i] = path;
                            if (path.equals(curSetting))
                                selected = i;
                            prefEntries[i] = formatStorageVolumeLabel(context, path);
                        }
                        lp.setEntryValues(prefValues);
                        lp.setEntries(prefEntries);
                        lp.setValueIndex(selected);
                    } else {
                        pc.removePreference(lp);
                    }
                }
            }

            {
                MultiSelectListPreference mlp = (MultiSelectListPreference) pc.findPreference("banned_folders");
                if (mlp != null) {
                    // With no media folders known there is nothing to exclude, so the
                    // banned-folders entry is removed instead of showing an empty list.
                    if (!com.valreVel.providers.MediaFolders.hasFolders(context)) {
                        pc.removePreference(mlp);
                    } else {
                        String[] folders = com.valreVel.providers.MediaFolders.getFolders(context);
                        mlp.setEntryValues(folders);
                        mlp.setEntries(folders);
                    }
                }
            }

            // A pro user on Lollipop or later keeps the last screen in the list, marked as beta.
            // Otherwise the last element is cut from both arrays, so entries and values stay
            // paired by index.
            boolean isBeta = PremiumUtils.isProUser(context);

            String[] prefEntries = SettingsUtils.getAvailableScreens(context);
            String[] prefValues = screenValues.toArray(new String[screenValues.size()]);

            // need 5.0 for beta
            if (isBeta && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Example: with five available screens and a pro user on Lollipop or later, the
                // fifth label gets " (beta)" appended and both arrays keep five items. In any
                // other case both shrink to four.
                prefEntries[prefEntries.length - 1] = prefEntries[prefEntries.length - 1] + " (beta)";
            } else {
                prefEntries = Arrays.copyOf(prefEntries, prefEntries.length - 1);
            }

            // need 5.0 for beta
            if (!isBeta || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                prefValues = Arrays.copyOf(prefValues, prefValues.length - 1);
            }

            {
                ListPreference lp = (ListPreference) findPreference("default_screen");
                if (lp != null) {
                    // The index comes from the full screenValues list, not the trimmed arrays, so
                    // it picks the matching label as long as the saved default is not the dropped
                    // last screen.
                    int selected = screenValues.indexOf(SettingsUtils.getDefaultScreen(context));
                    String sumString = String.format("%s: %s",
                            res.getString(R.string.default_screen_title), prefEntries[selected]);
                    lp.setTitle(sumString);
                    lp.setEntryValues(prefValues);
                    lp.setEntries(prefEntries);
                    lp.setValueIndex(selected);
                }
            }

            {
                MultiSelectListPreference mlp = (MultiSelectListPreference) findPreference("configure_nav");
                if (mlp != null) {
                    mlp.setEntryValues(prefValues);
                    mlp.setEntries(prefEntries);
                    // The same trimmed entries and values feed the navigation chooser, so a screen
                    // hidden from the default-screen list cannot be enabled here either.
                    mlp.setValues(SettingsUtils.getEnabledScreens(context));
                }
            }

            {
                ListPreference lp = (ListPreference) findPreference("app_theme");
                if (lp != null) {
                    String[] entries = res.getStringArray(R.array.Athemes);
                    // The stored theme id picks both the title label and the selected index.
                    // Example: "dark" has index 1 and shows the second Athemes label.
                    int selected = themeValues.indexOf(SettingsUtils.getAppTheme(context));
                    String sumString = String.format("%s: %s",
                            res.getString(R.string.app_theme_title), entries[selected]);
                    lp.setTitle(sumString);
                    lp.setEntryValues(themeValues.toArray(new String[themeValues.size()]));
                    lp.setEntries(entries);
                    lp.setValueIndex(selected);
                }
            }

            {
                ListPreference lp = (ListPreference) findPreference("podcast_refresh_interval");
                if (lp != null) {
                    String[] entries = res.getStringArray(R.array.podcast_refresh_intervals);
                    // Refresh intervals are stored as hours and listed as strings. If the stored
                    // number is not among them, for example 3, indexOf returns -1 and no summary
                    // or selection is set.
                    String[] values = new String[]{"1","2","4","6","12","24"};
                    int refresh_interval = SettingsUtils.getPodcastRefreshInterval(context);

                    lp.setEntryValues(values);
                    lp.setEntries(entries);
                    int selected = Arrays.asList(values).indexOf(String.valueOf(refresh_interval));
                    if (selected != -1) {
                        lp.setSummary(entries[selected]);
                        lp.setValueIndex(selected);
                    }

                }
            }

            // AllPlay may have been removed above, so this switch alone is null-checked. The
            // switches after it are present in both build modes.
            TwoStatePreference tsp = (TwoStatePreference) findPreference("allplay_support");
            if (tsp != null) {
                tsp.setChecked(SettingsUtils.isAllPlaySupported(context));
            }

            tsp = (TwoStatePreference) findPreference("listview");
            tsp.setChecked(SettingsUtils.isDefaultToListView(context));

            tsp = (TwoStatePreference) findPreference("portrait_lock");
            tsp.setChecked(SettingsUtils.isPortraitLock(context));

            tsp = (TwoStatePreference) findPreference("lock_player");
            tsp.setChecked(SettingsUtils.isLockPlayer(context));

            tsp = (TwoStatePreference) findPreference("cellular_data");
            tsp.setChecked(SettingsUtils.isCellularDataEnabled(context));

            tsp = (TwoStatePreference) findPreference("respect_audioducking");
            tsp.setChecked(SettingsUtils.isRespectAudioDucking(context));

            tsp = (TwoStatePreference) findPreference("respect_audiofocus");
            tsp.setChecked(SettingsUtils.isRespectAudioFocus(context));

            tsp = (TwoStatePreference) findPreference("lastfm_scrobble");
            tsp.setChecked(SettingsUtils.isLastFmScrobble(context));

            tsp = (TwoStatePreference) findPreference("headset_autoplay");
            tsp.setChecked(SettingsUtils.isHeadsetAutoplay(context));

            tsp = (TwoStatePreference) findPreference("bluetooth_autoplay");
            tsp.setChecked(SettingsUtils.isBluetoothAutoplay(context));

            tsp = (TwoStatePreference) findPreference("gapless_playback");
            tsp.setChecked(SettingsUtils.isGaplessPlayback(context));

            tsp = (TwoStatePreference) findPreference("loudness_norm");
            tsp.setChecked(SettingsUtils.isLoudnessNorm(context));

            tsp = (TwoStatePreference) findPreference("flat_grid");
            tsp.setChecked(SettingsUtils.isFlatGrid(context));

            tsp = (TwoStatePreference) findPreference("remember_shuffle");
            tsp.setChecked(SettingsUtils.isRememberShuffle(context));

            // Only the debug build keeps AirSync. The passcode title and the Wi-Fi address summary
            // are filled here; with no Wi-Fi address the summary says Wi-Fi is not connected.
            if (App.IS_DEBUG) {
                tsp = (TwoStatePreference) findPreference("airsync_enabled");
                tsp.setChecked(SettingsUtils.isAirSyncEnabled(context));

                updateAirSyncPasscode(context);

                {
                    InetAddress ip_address = NetworkUtils.getWifiIpAddress(context);
                    Preference p = findPreference("airsync_ipaddr");
                    if (ip_address != null) {
                        p.setSummary(ip_address.getHostAddress());
                    } else {
                        p.setSummary(R.string.wifi_not_connected);
                    }
                }
            } else {
                // Playlist auto-import only applies to imported local media. Its switch is
                // disabled whenever local import is off, and setLocalMediaImport keeps the two in
                // step later.
                boolean lmsEnabled = SettingsUtils.isLocalMediaImport(context);

                tsp = (TwoStatePreference) findPreference("local_media_import");
                tsp.setChecked(lmsEnabled);

                tsp = (TwoStatePreference) findPreference("playlist_autoimport");
                if (tsp != null) {
                    tsp.setChecked(SettingsUtils.isPlaylistAutoImport(context));
                    tsp.setEnabled(lmsEnabled);
                }
            }

            {
                // The threshold picker follows the bookmarking switch: disabled while bookmarking
                // is off, and re-enabled from onPreferenceChange when it is turned on.
                boolean bookmarkingEnabled = SettingsUtils.isBookmarking(context);

                tsp = (TwoStatePreference) findPreference("bookmarking");
                tsp.setChecked(bookmarkingEnabled);

                NumberPickerPreference npp = (NumberPickerPreference) findPreference("bookmark_threshold");
                if (npp != null) {
                    int bookmarkThreshold = SettingsUtils.getBookmarkThreshold(context);
                    npp.setTitle(res.getString(R.string.bookmark_threshold_named, bookmarkThreshold));
                    npp.setValue(bookmarkThreshold);
                    npp.setEnabled(bookmarkingEnabled);
                }
            }

            {
                // The summary uses a plural resource so one episode and several episodes read
                // correctly. The same text is rebuilt in onPreferenceChange when the count
                // changes.
                NumberPickerPreference npp = (NumberPickerPreference) findPreference("podcast_download_count");
                if (npp != null) {
                    int playlistDownloadCount = SettingsUtils.getPodcastDownloadCount(context);
                    npp.setSummary(res.getQuantityString(R.plurals.Nepisodes, playlistDownloadCount, playlistDownloadCount));
                    npp.setValue(playlistDownloadCount);
                }
            }

            {
                NumberPickerPreference npp = (NumberPickerPreference) findPreference("streaming_cache");
                if (npp != null) {
                    int streamingCache = SettingsUtils.getStreamingCache(context);
                    npp.setTitle(res.getString(R.string.streaming_cache_title, streamingCache));
                    npp.setValue(streamingCache);
                }
            }

            // The account updaters dereference the three account entries, which live in the cloud
            // storage category. That category is removed in the debug build, so they only run
            // outside it.
            if (!App.IS_DEBUG) {
                updateDropboxAccount(context);
                updateOneDriveAccount(context);
                updateGoogleDriveAccount(context);
            }

            {
                // The reset title includes the app name that the activity loaded in onCreate
                // before adding this fragment.
                Preference p = findPreference("reset");
                p.setTitle(context.getString(R.string.reset_title, SettingsActivity.getAppName(activity)));
            }

            // Only top-level categories are retitled. Entries nested inside categories keep their
            // XML titles.
            for (int i=0; i<ps.getPreferenceCount(); i++) {
                Preference p = ps.getPreference(i);
                if (p instanceof PreferenceCategory)
                    p.setTitle(TitleFormatter.format(context, p.getTitle()));
            }

            // Runs last so the GDPR entry is removed after the advanced category has been filled.
            updateGdprVisibility(context);
        }

        /**
         * Builds a volume label from the path and its total size. A path containing "0/", as in
         * /storage/emulated/0/..., is labelled internal; any other path is labelled external. Size
         * is the capacity in bytes divided by 1024³ and rounded by %.0f, so 64 × 1024³ bytes shows
         * as "64 GB".
         */
        public static String formatStorageVolumeLabel(Context context, String volPath) {
            String typeLabel = context.getString(volPath.indexOf("0/") != -1 ? R.string.storage_volume_internal : R.string.storage_volume_external);
            final long GIGABYTE = 1024 * 1024 * 1024;
            // The float cast keeps the fraction, so 31.9 GB rounds to 32 in the format instead of
            // being cut down by integer division.
            float totalGb = FileTypes.getTotalCapacity(volPath) / (float) GIGABYTE;
            return String.format("%s (%.0f GB)", typeLabel, totalGb);
        }

        /**
         * Returning true lets the preference store and show newValue. Returning false keeps the
         * old state. Gated features rely on this: they return false, then a dialog, the store or a
         * permission callback turns the setting on later through an activity method.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SettingsActivity activity = (SettingsActivity) getActivity();
            // Without an activity there is no way to show dialogs or the store, so the change is
            // refused.
            if (activity == null)
                return false;

            Context context = activity.getApplicationContext();
            Resources res = context.getResources();

            String key = preference.getKey();
            if ("airsync_enabled".equals(key)) {
                boolean enabled = (Boolean)newValue;
                // Turning AirSync on without the AirSync purchase opens the store and refuses.
                // Turning it off is always allowed and stops the sync service.
                if (enabled && !PremiumUtils.hasAirSync(context)) {
                    StoreActivity.COMPANION.open(activity);
                    return false;
                }

                SettingsUtils.setAirSyncEnabled(context, enabled);
                if (enabled) {
                    SyncService.startSyncService(context);
                } else {
                    SyncService.stopSyncService(context);
                }
            } else if ("playlist_autoimport".equals(key)) {
                // Enabling is deferred to PlaylistAutoImportDialog; only disabling is written
                // directly here.
                boolean enabled = (Boolean)newValue;
                if (enabled) {
                    activity.showPlaylistAutoImportDialog();
                    return false;
                }
                SettingsUtils.setPlaylistAutoImport(context, enabled);
            } else if ("local_media_import".equals(key)) {
                boolean enabled = (Boolean)newValue;
                // requestStoragePermission returns false when the permission is not held yet. The
                // switch stays off, and a grant later arrives in onRequestPermissionsResult, which
                // calls setLocalMediaImport(true).
                if (enabled && !activity.requestStoragePermission(327303732)) {
                    return false;
                }
                activity.setLocalMediaImport(enabled);
            } else if ("allplay_support".equals(key)) {
                SettingsUtils.setAllPlaySupport(context,(Boolean) newValue);
            } else if ("cellular_data".equals(key)) {
                // Enabling cellular data needs the warning dialog first; enableCellularData stores
                // it and checks the switch if the user accepts.
                boolean enabled = (Boolean)newValue;
                if (enabled) {
                    activity.showCellularDataDialog();
                    return false;
                }
                SettingsUtils.setCellularDataEnabled(context, enabled);
            } else if ("portrait_lock".equals(key)) {
                SettingsUtils.setPortraitLock(context, (Boolean) newValue);
            } else if ("listview".equals(key)) {
                SettingsUtils.setDefaultToListView(context, (Boolean) newValue);
            } else if ("lock_player".equals(key)) {
                boolean enabled = (Boolean)newValue;
                // The debug build skips the premium check for the player lock. Disabling never
                // needs premium.
                if (!App.IS_DEBUG && enabled && !PremiumUtils.isPremium(context)) {
                    StoreActivity.COMPANION.open(activity);
                    return false;
                }
                SettingsUtils.setLockPlayer(context, enabled);
            } else if ("respect_audioducking".equals(key)) {
                SettingsUtils.setRespectAudioDucking(context, (Boolean) newValue);
            } else if ("respect_audiofocus".equals(key)) {
                SettingsUtils.setRespectAudioFocus(context, (Boolean) newValue);
            } else if ("lastfm_scrobble".equals(key)) {
                boolean enabled = (Boolean)newValue;
                SettingsUtils.setLastFmScrobble(context, enabled);
                // Turning scrobbling off also sends the stop event to the player service, if its
                // component is known, so a track in progress is not left open.
                if (!enabled) {
                    ComponentName serviceComponent = AudioPlayerService.getServiceComponent(context);
                    if (serviceComponent != null) {
                        // re-send a 'stop' event
                        Intent stopIntent = new Intent("com.android.music.playbackcomplete");
                        stopIntent.setComponent(serviceComponent);
                        context.sendBroadcast(stopIntent);
                    }
                }
            } else if ("headset_autoplay".equals(key)) {
                SettingsUtils.setHeadsetAutoplay(context, (Boolean) newValue);
            } else if ("bluetooth_autoplay".equals(key)) {
                SettingsUtils.setBluetoothAutoplay(context, (Boolean) newValue);
            } else if ("bookmarking".equals(key)) {
                boolean enabled = (Boolean)newValue;
                SettingsUtils.setBookmarking(context, enabled);
                // The threshold is only meaningful while bookmarking is on, so its picker is
                // enabled and disabled with the switch.
                Preference p = findPreference("bookmark_threshold");
                p.setEnabled(enabled);
            } else if ("bookmark_threshold".equals(key)) {
                int bookmarkThreshold = (Integer) newValue;
                SettingsUtils.setBookmarkThreshold(context, bookmarkThreshold);
                preference.setTitle(res.getString(R.string.bookmark_threshold_named,bookmarkThreshold));
            } else if ("app_theme".equals(key)) {
                // Choosing the current theme again changes nothing and skips the recreate.
                if (!SettingsUtils.getAppTheme(context).equals(newValue)) {
                    // Light and dark are free. Any other theme needs premium, and the refused
                    // choice leaves the previous theme selected.
                    if (!"light".equals(newValue) && !"dark".equals(newValue) && !PremiumUtils.isPremium(context)) {
                        StoreActivity.COMPANION.open(activity);
                        return false;
                    }

                    String[] themes = res.getStringArray(R.array.Athemes);
                    String theme = (String) newValue;
                    SettingsUtils.setAppTheme(context,theme);
                    // The title label comes from the Athemes array at the theme's position in
                    // themeValues. Example: "black" has index 2 and shows the third label.
                    String entry = themes[themeValues.indexOf(theme)];
                    preference.setTitle(res.getString(R.string.app_theme_title) + ": " + entry);

                    // The theme only applies to new views, so the activity is recreated. onCreate
                    // then finds the existing fragment by tag instead of adding a second one.
                    activity.recreate();
                }
            } else if ("default_screen".equals(key)) {
                // The label array here is not trimmed, but indexOf on the full screenValues list
                // gives the same position for every screen offered in the list.
                String[] entries = SettingsUtils.getAvailableScreens(context);
                String screen = (String)newValue;
                SettingsUtils.setDefaultScreen(context, screen);
                String entry = entries[screenValues.indexOf(screen)];
                preference.setTitle(res.getString(R.string.default_screen_title) + ": " + entry);
            } else if ("configure_nav".equals(key)) {
                Set<String> navItems = (Set<String>) newValue;
                SettingsUtils.setEnabledScreens(context, navItems);
            } else if ("storage_volume".equals(key)) {
                // The title is rebuilt from the chosen path instead of the entry text, so it shows
                // the capacity measured now.
                String newVolPath = (String) newValue;
                String entry = formatStorageVolumeLabel(context, newVolPath);
                StorageLocator.setStorageDir(context, new File(newVolPath));
                preference.setTitle(res.getString(R.string.storage_volume_title) + ": " + entry);

                // In the debug build a storage move also posts message 1002, which prepares the
                // AirSync database and restarts syncing if it is enabled.
                if (App.IS_DEBUG) {
                    activity.postMessageFlagged(1002, null, true);
                }
            } else if ("banned_folders".equals(key)) {
                Set<String> folders = (Set<String>) newValue;
                // An empty selection is saved and rescanned too, which unbans every folder. After
                // saving, the preference is removed once no folders are left to
                // list, and the local rescan starts. The cloud rescan runs only with linked cloud
                // storage and data-use consent.
                if (folders != null) {
                    com.valreVel.providers.MediaFolders.setBannedFolders(context, folders);

                    if (!com.valreVel.providers.MediaFolders.hasFolders(context)) {
                        ((PreferenceCategory)findPreference("general")).removePreference(preference);
                    }

                    MediaLibraryService.Companion mls = MediaLibraryService.controller;
                    mls.startWithAction(context);

                    if (SettingsUtils.hasAnyCloudAccount(context) && SettingsUtils.canUseData(context))
                        mls.startWithSourceType(context, null, mls.getArtworkAuthorityOrVersion());
                }
            } else if ("podcast_download_count".equals(key)) {
                // The picker yields an Integer, which is stored and turned into a plural summary,
                // so a value of 1 reads differently from 5.
                int playlistDownloadCount = (Integer)newValue;
                SettingsUtils.setPodcastDownloadCount(context, playlistDownloadCount);
                preference.setSummary(res.getQuantityString(R.plurals.Nepisodes, playlistDownloadCount, playlistDownloadCount));
            } else if ("podcast_refresh_interval".equals(key)) {
                String str = (String)newValue;
                // Values are stored as ints but listed as strings. Example: "12" is stored as 12
                // and finds index 4, whose label becomes the summary.
                SettingsUtils.setPodcastRefreshInterval(context, Integer.valueOf(str));
                String[] entries = res.getStringArray(R.array.podcast_refresh_intervals);
                List<String> values = Arrays.asList("1","2","4","6","12","24");
                int selected = values.indexOf(str);
                if (selected != -1)
                    preference.setSummary(entries[selected]);
            } else if ("streaming_cache".equals(key)) {
                int streamingCache = (Integer) newValue;
                SettingsUtils.setStreamingCache(context, streamingCache);
                preference.setTitle(context.getString(R.string.streaming_cache_title, streamingCache));
            } else if ("gapless_playback".equals(key)) {
                boolean enabled = (Boolean)newValue;
                if (enabled && !PremiumUtils.isPremium(context)) {
                    StoreActivity.COMPANION.open(activity);
                    return false;
                }
                SettingsUtils.setGaplessPlayback(context, enabled);
            } else if ("loudness_norm".equals(key)) {
                boolean enabled = (Boolean)newValue;
                // Without the loudness purchase, a purchase flow is started instead.
                // onPurchasesHandled later re-reads the setting and checks the switch if it turned
                // on.
                if (enabled && !PremiumUtils.hasLoudnessNormalization(context)) {
                    activity.queryInAppSku(App.IS_DEBUG ? "loudness_normalization" : PremiumUtils.DEFAULT_SKU);
                    return false;
                }
                SettingsUtils.setLoudnessNorm(context, enabled);
            } else if ("flat_grid".equals(key)) {
                boolean enabled = (Boolean)newValue;
                if (enabled && !PremiumUtils.isPremium(context)) {
                    StoreActivity.COMPANION.open(activity);
                    return false;
                }
                SettingsUtils.setFlatGrid(context, enabled);
            } else if ("remember_shuffle".equals(key)) {
                SettingsUtils.setRememberShuffle(context, (Boolean) newValue);
            } else {
                Log.d("SettingsActivity", "onPreferenceChange unknown: " + key);
            }

            // Unknown keys are only logged and still accepted, so their stored value changes
            // without any side effect here.
            return true;
        }

        /**
         * The GDPR entry is removed for pro users, and for users whom the consent SDK does not
         * place in or possibly in the EEA. For everyone else it stays so showConsentForm can be
         * reached.
         */
        public final void updateGdprVisibility(Context context) {
            if (PremiumUtils.isProUser(context) || !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                PreferenceCategory pc = (PreferenceCategory) findPreference("advanced");
                Preference p = findPreference("gdpr");
                if (pc != null && p != null)
                    pc.removePreference(p);
            }
        }

        /**
         * NumberPickerPreference has no built-in dialog, so this opens
         * NumberPickerPreferenceDialog for it. Setting this fragment as target lets the dialog
         * hand the picked value back. Other preference types use the default dialogs.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            NumberPickerPreferenceDialog dialogFragment = null;

            if (preference instanceof NumberPickerPreference) {
                dialogFragment = NumberPickerPreferenceDialog.newInstance(preference.getKey());
            }

            if (dialogFragment != null) {
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        /**
         * Returns true for handled keys. Any other key returns false so the default click handling
         * runs, such as opening list dialogs.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            String key = preference.getKey();
            SettingsActivity activity = (SettingsActivity) getActivity();
            if (activity == null)
                return false;

            Context context = activity.getApplicationContext();
            Bundle extras = preference.getExtras();
            if ("dropbox_account".equals(key)) {
                // The Linked extra is written by the update*Account methods. A tap either asks to
                // unlink the account or starts linking it.
                boolean linked = extras.getBoolean("Linked", false);
                if (linked) {
                    activity.showUnlinkCloudStorageDialog(NGMediaStore.SourceType.Dropbox);
                } else {
                    activity.linkDropbox();
                }
            } else if ("onedrive_account".equals(key)) {
                boolean linked = extras.getBoolean("Linked", false);
                if (linked) {
                    activity.showUnlinkCloudStorageDialog(NGMediaStore.SourceType.OneDrive);
                } else {
                    activity.linkOneDrive();
                }
            } else if ("googledrive_account".equals(key)) {
                boolean linked = extras.getBoolean("Linked", false);
                if (linked) {
                    activity.showUnlinkCloudStorageDialog(NGMediaStore.SourceType.GoogleDrive);
                } else {
                    activity.linkGoogleDrive();
                }
            } else if ("cloud_scan".equals(key)) {
                // A cloud scan needs data-use consent. Without it, checkDataUseConsent shows the
                // explanation and nothing is scanned.
                if (activity.checkDataUseConsent(context)) {
                    MediaLibraryService.Companion mls = MediaLibraryService.controller;
                    mls.startWithSourceType(context, null, mls.getArtworkAuthorityOrVersion());
                    Toast toast = Toast.makeText(context, R.string.cloud_scanning, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else if ("scan_folder".equals(key)) {
                // The folder scan needs storage read access. If it is not held yet,
                // onRequestPermissionsResult opens the chooser once the permission is granted.
                if (!activity.requestStoragePermission(327303733))
                    return false;
                activity.openDirectoryChooser();
            } else if ("airsync_passcode".equals(key)) {
                // Clearing the stored credentials makes a new passcode. The title is refreshed at
                // once to show it.
                AuthUtils.clearCredentials(context);
                updateAirSyncPasscode(context);
            } else if ("grid_columns".equals(key)) {
                SettingsActivity.showGridColumnsDialogFrom(activity);
            } else if ("cleanup".equals(key)) {
                // Cleanup starts with message 1003 carrying no list. handleBillingMessage finds
                // the rows whose files are gone and posts them back to show the prompt.
                activity.postToBackground(1003);
            } else if ("reset".equals(key)) {
                activity.showResetDialog();
            } else if ("send_logs".equals(key)) {
                activity.showSendLogsDialog();
            } else if ("about".equals(key)) {
                activity.showAboutDialog();
            } else if ("community".equals(key)) {
                DebugFlags.openCommunity(activity);
            } else if ("rating".equals(key)) {
                DebugFlags.openRatingPage(activity);
            } else if ("twistpass_report".equals(key)) {
                activity.showTwistPassReport();
            } else if ("gdpr".equals(key)) {
                activity.showConsentForm(true);
            } else if ("extract_artwork".equals(key)) {
                ArtworkService.Companion.extractMissingArtwork(context);
            } else {
                return false;
            }

            return true;
        }

        /**
         * Fetches the Dropbox account name and storage use with the given client. The blocking
         * calls run in doInBackground; the title is updated in onPostExecute.
         */
        public class DropboxAccountTask extends AsyncTask<DbxClientV2, Void, Pair<FullAccount,SpaceUsage>> {
            @Override
            public Pair<FullAccount, SpaceUsage> doInBackground(DbxClientV2... params) {
                // At most two attempts. Any exception, network or auth, is logged and retried
                // once, and after the second failure null is returned.
                int attempt = 0;
                while (attempt < 2) {
                    try {
                        FullAccount account = params[0].users().getCurrentAccount();
                        SpaceUsage usage = params[0].users().getSpaceUsage();
                        return new Pair<>(account, usage);
                    } catch (Exception e) {
                        Log.e("SettingsActivity","error getting dropbox account",e);
                        attempt++;
                    }
                }
                return null;
            }

            @Override
            public void onPostExecute(Pair<FullAccount, SpaceUsage> result) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                // The result is skipped when the fragment has lost its activity or both attempts
                // failed. The title then keeps the last saved account name.
                if (activity == null || result == null || result.first == null)
                    return;

                // The quota comes from whichever allocation the account has, individual or team.
                // It stays 0 when usage is missing or neither kind applies, which shows as "0 GB".
                long quota = 0;
                if (result.second != null) {
                    SpaceAllocation sa = result.second.getAllocation();
                    if (sa.isIndividual()) {
                        quota = sa.getIndividualValue().getAllocated();
                    } else if (sa.isTeam()) {
                        quota = sa.getTeamValue().getAllocated();
                    }
                }
                Context context = activity.getApplicationContext();
                Preference linkPref = findPreference("dropbox_account");
                // The same "name (N GB)" format as the other drives: the allocated bytes are
                // divided by 1024³ and rounded. The text is also saved so the next visit shows it
                // before the fetch completes.
                String sumString = String.format("%s (%.0f GB)", result.first.getName().getDisplayName(), quota / 1.0737418E09F);
                SettingsUtils.setDropboxAccountName(context, sumString);
                linkPref.setTitle(sumString);
            }
        }

        /**
         * Reads whether a Dropbox client exists and reflects that in the entry. When linked, it
         * shows the saved name at once and starts a fresh account lookup, then re-evaluates
         * whether cloud scanning is offered.
         */
        public void updateDropboxAccount(Context context) {
            DbxClientV2 dbxClient = SettingsUtils.getDropboxClient(context);
            boolean linked = dbxClient != null;

            // reflect current link status
            Preference linkPref = findPreference("dropbox_account");
            // The extras bundle belongs to the preference, so this flag is what
            // onPreferenceTreeClick and updateCloudStorageGroup read later.
            linkPref.getExtras().putBoolean("Linked", linked);
            linkPref.setTitle(R.string.dropbox);
            linkPref.setSummary(linked ? R.string.dropbox_remove : R.string.dropbox_add);
            if (linked) {
                // update to last seen dropbox account name
                String accountName = SettingsUtils.getDropboxAccountName(context);
                if (accountName != null)
                    linkPref.setTitle(accountName);

                // A lookup already running is cancelled so only the newest one updates the title.
                if (dropboxTask != null)
                    dropboxTask.cancel(true);

                // fetch dropbox account
                dropboxTask = new DropboxAccountTask();
                dropboxTask.execute(dbxClient);
            }
            // Runs for both outcomes, so unlinking the last account also hides cloud scanning.
            updateCloudStorageGroup();
        }

        /**
         * Shows the cloud-scan entry only while at least one of the three accounts carries
         * Linked=true. All three account entries and the cloud storage category must exist, which
         * holds outside the debug build.
         */
        public final void updateCloudStorageGroup()
        {
            boolean anyLinked = findPreference("dropbox_account").getExtras().getBoolean("Linked", false)
                    || findPreference("onedrive_account").getExtras().getBoolean("Linked", false)
                    || findPreference("googledrive_account").getExtras().getBoolean("Linked", false);
            PreferenceCategory pc = (PreferenceCategory) findPreference("cloud_storage");
            // Removing an entry that is already absent, or adding one that is present, is what
            // happens on repeated refreshes. The decision depends only on the Linked flags.
            if (!anyLinked) {
                pc.removePreference(cloudScanPref);
            } else {
                pc.addPreference(cloudScanPref);
            }
        }

        /**
         * Same flow as Dropbox, but the drive info comes from an asynchronous callback on the
         * OneDrive client instead of a task owned by this fragment.
         */
        public void updateOneDriveAccount(final Context context) {
            boolean linked = SettingsUtils.isOneDriveLinked(context);

            // reflect current link status
            Preference linkPref = findPreference("onedrive_account");
            linkPref.getExtras().putBoolean("Linked", linked);
            linkPref.setTitle(R.string.onedrive);
            linkPref.setSummary(linked ? R.string.onedrive_remove : R.string.onedrive_add);
            if (linked) {
                // update to last seen onedrive account name
                String accountName = SettingsUtils.getOneDriveAccountName(context);
                if (accountName != null)
                    linkPref.setTitle(accountName);

                // fetch onedrive info
                final Preference pref = linkPref;
                SettingsUtils.getOneDriveClient(context).fetchDriveInfo(new OneDriveClient.DriveInfoCallback() {
                    @Override
                    public void onFailure() {
                        Log.e("SettingsActivity","error getting onedrive info");
                    }

                    @Override
                    public void onSuccess(OneDriveClient.DriveInfo driveInfo) {
                        String sumString = String.format("%s (%.0f GB)",
                                driveInfo.displayName, driveInfo.totalSpace / 1.0737418E09F);
                        SettingsUtils.setOneDriveAccountName(context, sumString);
                        pref.setTitle(sumString);
                    }
                });
            }
            // Called at once after starting the fetch, since the Linked flag is already set; the
            // callback only changes the title.
            updateCloudStorageGroup();
        }

        /**
         * Same flow as the other drives, using the Google Drive client's about request for the
         * account name and total quota.
         */
        public void updateGoogleDriveAccount(final Context context) {
            boolean linked = SettingsUtils.isGoogleDriveLinked(context);

            // reflect current link status
            Preference linkPref = findPreference("googledrive_account");
            linkPref.getExtras().putBoolean("Linked", linked);
            linkPref.setTitle(R.string.googledrive);
            linkPref.setSummary(linked ? R.string.googledrive_remove : R.string.googledrive_add);
            if (linked) {
                // update to last seen google drive account name
                String accountName = SettingsUtils.getGoogleDriveAccountName(context);
                if (accountName != null)
                    linkPref.setTitle(accountName);

                // fetch google drive account
                GoogleDriveClient drive = SettingsUtils.getGoogleDriveClient(context);
                drive.fetchAbout(new GoogleDriveClient.AboutCallback() {
                    @Override
                    public void onFailure() {
                        Log.e("SettingsActivity","error getting google drive about");
                    }

                    @Override
                    public void onSuccess(GoogleDriveClient.DriveAbout about) {
                        // The entry is looked up again when the callback fires, not captured
                        // beforehand.
                        Preference pref = findPreference("googledrive_account");
                        String sumString = String.format("%s (%.0f GB)",
                                about.name, about.quotaBytesTotal / 1.0737418E09F);
                        SettingsUtils.setGoogleDriveAccountName(context, sumString);
                        pref.setTitle(sumString);
                    }
                });
            }
            updateCloudStorageGroup();
        }

        /**
         * The passcode entry is enabled only when AirSync was purchased. Its title is the passcode
         * formatted into the airsync_passcode_title resource.
         */
        public final void updateAirSyncPasscode(Context context) {
            if (airsyncPasscodePref == null)
                return;

            airsyncPasscodePref.setEnabled(PremiumUtils.hasAirSync(context));

            int passcode = AuthUtils.getPasscode(context);
            String sumString = String.format(getString(R.string.airsync_passcode_title), passcode);
            airsyncPasscodePref.setTitle(sumString);
        }

        /**
         * In the debug build the AirSync entry's enabled state is re-read on every resume, so
         * returning from the store after a purchase unlocks it without rebuilding the screen.
         */
        @Override
        public void onResume() {
            super.onResume();

            if (App.IS_DEBUG) {
                // refresh AirSync options
                Activity activity = getActivity();
                if (activity != null) {
                    Context context = activity.getApplicationContext();
                    airsyncPasscodePref.setEnabled(PremiumUtils.hasAirSync(context));
                }
            }
        }
    }

    /**
     * Static accessors to activity fields, used from the fragment and from anonymous callbacks.
     */
    public static String getAppName(SettingsActivity activity) {
        return activity.appName;
    }

    public static void showGridColumnsDialogFrom(SettingsActivity activity) {
        activity.showGridColumnsDialog();
    }

    public static String getAuthAccount(SettingsActivity activity) {
        return activity.authAccount;
    }

    public static SettingsFragment getSettingsFragment(SettingsActivity activity) {
        return activity.settingsFragment;
    }

    /**
     * The single settings fragment, either added in onCreate or found again by tag after
     * recreation. Dialog callbacks and activity results reach the preferences through it.
     */
    public SettingsFragment settingsFragment = null;

    /**
     * Set just before the Dropbox OAuth screen opens. onResume reads and clears it, so a returning
     * resume checks for a new credential exactly once.
     */
    public boolean dropboxAuthPending = false;

    /**
     * Loaded in onCreate before the fragment is added, because onCreatePreferences and the reset
     * and about dialogs format it into their text.
     */
    public String appName = null;
    // google drive
    public String authAccount = null;

    @Override
    public int getTitleResId() {
        return R.string.settings;
    }

    /**
     * On a fresh start the fragment is added under the "SettingsFragment" tag. On re-creation the
     * saved one is looked up by that tag, so the container never holds two copies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appName = getApplicationContext().getString(R.string.app_name);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null)
            settingsFragment = (SettingsFragment) fm.findFragmentByTag("SettingsFragment");
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.main_container, settingsFragment, "SettingsFragment");
            ft.commit();
        }
    }

    /**
     * Called after purchases are processed. The loudness switch and the GDPR entry both depend on
     * what was bought, so they are refreshed here.
     */
    @Override
    public void onPurchasesHandled() {
        super.onPurchasesHandled();

        if (settingsFragment != null) {
            Context context = getApplicationContext();
            SettingsFragment f = settingsFragment;

            // update loudness norm when SKU purchased
            TwoStatePreference tsp = (TwoStatePreference) f.findPreference("loudness_norm");
            tsp.setChecked(SettingsUtils.isLoudnessNorm(context));

            // update gdpr option
            SettingsFragment.refreshFromContext(settingsFragment, context);
        }
    }

    /**
     * Sent when the user confirms removing local media after turning import off. It is a local
     * broadcast, received only inside this process.
     */
    public void sendRemoveLocalMediaBroadcast() {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.valreVel.action.REMOVE_LOCAL_MEDIA");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Completes the deferred enable from the auto-import dialog. The setting is written first,
     * then the switch is checked to match, since onPreferenceChange returned false earlier.
     */
    public void enablePlaylistAutoImport() {
        Context context = getApplicationContext();

        // enable after user dismisses dialog
        SettingsUtils.setPlaylistAutoImport(context, true);

        // update button
        TwoStatePreference tsp = (TwoStatePreference) settingsFragment.findPreference("playlist_autoimport");
        tsp.setChecked(true);
    }

    /**
     * Completes the deferred cellular-data enable in the same two steps: store the setting, then
     * check the switch left off by onPreferenceChange.
     */
    public void enableCellularData() {
        Context context = getApplicationContext();

        // enable after user dismisses dialog
        SettingsUtils.setCellularDataEnabled(context, true);

        // update button
        TwoStatePreference tsp = (TwoStatePreference) settingsFragment.findPreference("cellular_data");
        tsp.setChecked(true);
    }

    /**
     * Builds the unlink confirmation with the service's name in title and message. Any other
     * source type is only logged and no dialog is shown.
     */
    public void showUnlinkCloudStorageDialog(NGMediaStore.SourceType sourceType) {
        Context context = getApplicationContext();
        String title;
        String message;
        String serviceName;
        switch (sourceType) {
            case Dropbox:
                serviceName = context.getString(R.string.dropbox);
                break;
            case OneDrive:
                serviceName = context.getString(R.string.onedrive);
                break;
            case GoogleDrive:
                serviceName = context.getString(R.string.googledrive);
                break;
            default:
                Log.d("SettingsActivity","unhandled sourceType=" + sourceType);
                return;
        }
        title = context.getString(R.string.unlink_cloudstorage_title, serviceName);
        message = context.getString(R.string.unlink_cloudstorage_message, serviceName);

        UnlinkCloudStorageDialog dialog = new UnlinkCloudStorageDialog();
        dialog.setTitleText(title).setMessage(message).setPositiveButtonTextId(R.string.unlink_account).setNegativeButtonTextId(R.string.cancel);
        // The source type rides in the dialog arguments so UnlinkCloudStorageDialog can still read
        // it after the dialog is recreated.
        dialog.getArguments().putSerializable("SourceType", sourceType);
        dialog.show(getSupportFragmentManager(), "UnlinkCloudStorageDialog");
    }

    /**
     * Clears the chosen account's credentials, refreshes its entry, then starts the library
     * service for that source. Every source type, unknown ones included, reaches the service call.
     */
    public void unlinkCloudStorage(NGMediaStore.SourceType sourceType) {
        Context context = getApplicationContext();
        switch (sourceType) {
            case Dropbox:
                SettingsUtils.clearDropbox(context);
                settingsFragment.updateDropboxAccount(context);
                break;
            case OneDrive:
                SettingsUtils.clearOneDrive(context);
                settingsFragment.updateOneDriveAccount(context);
                break;
            case GoogleDrive:
                SettingsUtils.clearGoogleDrive(context);
                settingsFragment.updateGoogleDriveAccount(context);
                break;
            default:
                break;
        }
        MediaLibraryService.Companion mls = MediaLibraryService.controller;
        mls.startWithSourceType(context, sourceType, mls.getPlayerVersion());
    }

    /**
     * Returns false and shows an explanation when data use is not allowed. Every linking action
     * and the cloud scan call this first.
     */
    public boolean checkDataUseConsent(Context context) {
        if (!SettingsUtils.canUseData(context)) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitleId(R.string.data_use_required).setMessageId(R.string.data_use_request).setPositiveButtonTextId(R.string.ok);
            dialog.show(getSupportFragmentManager(), "DataUseDialog");
            return false;
        }

        return true;
    }

    /**
     * Linking checks consent, then premium, then starts the Dropbox OAuth flow. The result arrives
     * when the activity resumes, not through onActivityResult.
     */
    public void linkDropbox() {
        Context context = getApplicationContext();

        if (!checkDataUseConsent(context))
            return;

        if (!PremiumUtils.isPremium(context)) {
            StoreActivity.COMPANION.open(this);
            return;
        }

        // The flag is raised before launching so onResume can pick up the credential. It is
        // lowered again if launching throws, so a later resume does not look for one.
        try {
            dropboxAuthPending = true;
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
        } catch (Exception ex) {
            Log.e("SettingsActivity","dropbox auth error", ex);
            dropboxAuthPending = false;
        }
    }

    /**
     * After the Dropbox auth screen, the token and credential from the Dropbox SDK are stored only
     * when both exist. Cancelling leaves the account unlinked and only clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (dropboxAuthPending) {
            dropboxAuthPending = false;

            String accessToken = Auth.getOAuth2Token();
            DbxCredential dropboxAuthInfo = Auth.getDbxCredential();
            if (!TextUtils.isEmpty(accessToken) && dropboxAuthInfo != null) {
                Context context = getApplicationContext();
                SettingsUtils.storeDropboxCredential(context, accessToken, dropboxAuthInfo);

                // Starts the library service for the newly linked Dropbox source, then refreshes
                // the entry, which also brings back cloud scanning.
                MediaLibraryService.controller.startWithSourceType(context, NGMediaStore.SourceType.Dropbox, 0);
                settingsFragment.updateDropboxAccount(context);
            }
        }
    }

    /**
     * OneDrive linking runs its auth activity with request code 3000, and onActivityResult
     * refreshes the account entry on success.
     */
    public void linkOneDrive() {
        Context context = getApplicationContext();

        if (!checkDataUseConsent(context))
            return;

        if (PremiumUtils.isPremium(context)) {
            OneDriveClient.startAuthActivity(this, 0, 3000);
        } else {
            StoreActivity.COMPANION.open(this);
        }
    }

    /**
     * Google Drive linking goes through several request codes. 4001 follows a Play services error
     * dialog and retries this method. 4000 returns the picked account. 4002 follows a recoverable
     * auth error and retries the token request.
     */
    public void linkGoogleDrive() {
        Context context = getApplicationContext();

        if (!checkDataUseConsent(context))
            return;

        // A non-zero code means Play services are missing or need action. The platform error
        // dialog is shown, and linking stops until its result arrives.
        int rc = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (rc != 0) {
            GooglePlayServicesUtil.showErrorDialogFragment(rc, this, 4001);
            return;
        }

        if (PremiumUtils.isPremium(context)) {
            // The picker is limited to accounts of type "com.google". The chosen name comes back
            // in the "authAccount" extra, which onActivityResult stores before calling
            // onGoogleDriveLinked.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, 4000);
        } else {
            StoreActivity.COMPANION.open(this);
        }
    }

    /**
     * Asks for a token for the picked account. Only when a token arrives is the account saved as
     * linked, the library started for Google Drive, the entry refreshed and the join event logged.
     */
    public final void onGoogleDriveLinked() {
        final Context context = getApplicationContext();

        GoogleDriveClient drive = new GoogleDriveClient(context, authAccount);
        drive.getTokenAsync(new GoogleDriveClient.TokenCallback() {
            @Override
            public void onToken(String token) {
                SettingsUtils.setGoogleDriveUserId(context, getAuthAccount(SettingsActivity.this));
                MediaLibraryService.controller.startWithSourceType(context, NGMediaStore.SourceType.GoogleDrive, 0);

                getSettingsFragment(SettingsActivity.this).updateGoogleDriveAccount(context);

                Bundle params = new Bundle();
                params.putString("group_id", "GoogleDrive");
                App.logEventWithParams(context, "join_group", params);
            }

            @Override
            public void onError(Exception ex) {
                // When consent is still needed, the error carries an intent that asks the user.
                // Its result (4002) calls this method again. Other errors are dropped and the
                // account stays unlinked.
                if (ex instanceof UserRecoverableAuthException) {
                    Intent authIntent = ((UserRecoverableAuthException) ex).getIntent();
                    startActivityForResult(authIntent, 4002);
                }
            }
        });
    }

    /**
     * Handles the activity's numbered messages. 1003 and 1001 each arrive twice: first without a
     * payload to do the work, then with the result to show it. 1004 deletes rows in one batch, and
     * unknown codes go to the base class.
     */
    @Override
    public boolean handleBillingMessage(Message message) {
        Context context = getApplicationContext();

        switch (message.what) {
            case 1003: {
                // Second pass of cleanup: the payload is the list found below, so the prompt is
                // shown or an empty-list toast appears.
                if (message.obj instanceof ArrayList) {
                    showCleanupDialog((ArrayList<Long>) message.obj);
                    break;
                }

                // Maps every media id that has a local path to that path. Ids whose file no longer
                // exists are collected, so rows for deleted files can be removed.
                HashMap<Long,String> idHash = EpisodeQuery.queryMap(context, NGMediaStore.Media.CONTENT_URI,
                        "LocalPath",
                        "LocalPath IS NOT NULL",null,null);
                ArrayList<Long> list = new ArrayList<>();
                if (idHash != null) {
                    for (Long id : idHash.keySet()) {
                        String path = idHash.get(id);
                        if (!FileTypes.exists(path)) {
                            list.add(id);
                        }
                    }
                }

                // The found ids, possibly none, are posted back as 1003 with a list payload, which
                // the branch above turns into the prompt.
                postToMain(1003, list);
                break;
            }
            // Prepares the AirSync database after a storage change, then restarts syncing only if
            // AirSync is enabled.
            case 1002:
                MediaLibraryService.controller.prepareAirSyncDatabase(context);

                if (SettingsUtils.isAirSyncEnabled(context))
                    SyncService.startSyncService(context);
                break;
            case 1001: {
                // First pass: the payload is the user's text, so the files are collected and
                // reposted with it as a pair. Second pass: the pair is sent by email.
                if (message.obj instanceof String) {
                    String email = (String)message.obj;
                    ArrayList<Uri> list = collectLogFiles();
                    postMessageFlagged(1001, new Pair<>(email,list), false);
                } else {
                    Pair<String,ArrayList<Uri>> pair = (Pair<String,ArrayList<Uri>>)message.obj;
                    sendLogs(pair.first, pair.second);
                }
                break;
            }
            case 1004: {
                // Ids from CleanupDialog. One delete operation per id goes into a single
                // applyBatch call. If the batch fails it is only logged and no toast is shown.
                ArrayList<Long> id_list = (ArrayList<Long>)message.obj;
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                for (Long id : id_list) {
                    operations.add(ContentProviderOperation.newDelete(NGMediaStore.Media.getMediaUriById(id)).build());
                }

                try {
                    context.getContentResolver().applyBatch(NGMediaStore.authority, operations);
                    String messageString = context.getString(R.string.items_removed,id_list.size());
                    showShortToast(messageString);
                } catch (Exception e) {
                    Log.e("SettingsActivity","error removing ghost items",e);
                }
                break;
            }
            default:
                return super.handleBillingMessage(message);
        }

        return true;
    }

    /**
     * Gathers files for the log email: a logcat dump with device info, the .log files from the
     * sync directory's logs folder, the ANR trace if readable, and the two databases. Each is
     * exposed as a FileProvider URI. Returns null when there is no external cache directory.
     */
    public final ArrayList<Uri> collectLogFiles() {
        String lineSeparator = System.getProperty("line.separator");

        Context context = getApplicationContext();
        File cacheDir = context.getExternalCacheDir();
        // Copies are written into the external cache. Without it nothing can be shared, and
        // sendLogs turns the null into an error toast.
        if (cacheDir == null)
            return null;

        ArrayList<Uri> uriList = new ArrayList<>();

        // run logcat -> export to text file
        Process logcatProc = null;
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            File cacheFile = new File(cacheDir, "logcat.txt");
            // FileWriter truncates, so each run replaces the previous dump.
            writer = new BufferedWriter(new FileWriter(cacheFile));
            writer.write(DebugFlags.getDeviceInfo(context));
            writer.write(lineSeparator);

            // "-d" makes logcat print the current buffer and exit, so the read loop below ends at
            // end of stream instead of waiting for new lines. Error output is merged into the same
            // stream.
            logcatProc = new ProcessBuilder()
                    .command("logcat", "-d", "-vthreadtime")
                    .redirectErrorStream(true)
                    .start();

            reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.write(lineSeparator);
            }

            // The URI is added only after the whole dump is written. A failure part way drops the
            // logcat file but still tries the other sources.
            uriList.add(getLogUri(context,cacheFile));
        } catch (Exception e) {
            Log.e("SettingsActivity","error generating logs", e);
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(writer);

            if (logcatProc != null) {
                logcatProc.destroy();
            }
        }

        // released logs
        {
            // Only names ending in ".log" are taken. listFiles returns null when the folder is
            // missing, and then nothing is added.
            File logDir = new File(StorageLocator.getSyncDirectory(context),"logs");
            File[] logFiles = logDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    return s.endsWith(".log");
                }
            });
            if (logFiles != null && logFiles.length > 0) {
                for (File file : logFiles) {
                    uriList.add(getLogUri(context, file));
                }
            }
        }

        // stacktraces
        {
            // The trace file is copied into the cache, not linked directly, since the FileProvider
            // can only hand out URIs for files under its configured paths.
            File traceFile = new File("/data/anr/traces.txt");
            if (traceFile.exists() && traceFile.canRead()) {
                File cacheFile = new File(cacheDir, "traces.txt");
                // An older copy is deleted first, so a failed copy does not leave the previous
                // run's file to be sent by mistake.
                if (cacheFile.exists())
                    cacheFile.delete();
                if (StorageLocator.copyFile(traceFile, cacheFile))
                    uriList.add(getLogUri(context, cacheFile));
            }
        }

        // export database files (player and podcasts)
        String[] dbNames = new String[]{"MediaDatabase.sqlite","DtPodcastDatabase.sqlite3"};
        // Each database that exists and can be read is copied the same way. A missing one is
        // skipped without error.
        for (String dbName : dbNames) {
            File dbFile = context.getDatabasePath(dbName);
            if (dbFile.exists() && dbFile.canRead()) {
                File cacheFile = new File(cacheDir, dbName);
                if (cacheFile.exists())
                    cacheFile.delete();
                if (StorageLocator.copyFile(dbFile, cacheFile))
                    uriList.add(getLogUri(context, cacheFile));
            }
        }

        // May be empty when every source failed, which sendLogs treats like null.
        return uriList;
    }

    /**
     * Sends the files through a share chooser target. Null or an empty list only shows an error
     * toast. The user's prompt text becomes the message body.
     */
    public final void sendLogs(String email, ArrayList<Uri> uriList) {
        if (uriList == null || uriList.size() == 0) {
            // error toast
            Toast toast = Toast.makeText(this, R.string.send_logs_error, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        } else {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("application/octet-stream");

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            String subject = (App.IS_DEBUG ? "ClassicPlayer" : "CloudPlayer") + " log files";
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, email);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

            // Receivers can only open FileProvider URIs with a read grant. setFlags replaces any
            // other flags on the intent.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        }
    }

    /**
     * The two request codes match those passed to requestStoragePermission from onPreferenceChange
     * and onPreferenceTreeClick. A grant resumes the action that was waiting; a denial leaves it
     * undone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 327303732) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setLocalMediaImport(true);
            }
        } else if (requestCode == 327303733) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDirectoryChooser();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dispatches on request code. 3000 is OneDrive auth, 4000 to 4002 the Google Drive steps, and
     * 5000 or 5001 the two folder choosers, which both end in one path-based scan below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        Log.d("SettingsActivity", "onActivityResult: " + requestCode);

        Context context = getApplicationContext();
        if (requestCode == 3000) {
            if (resultCode == Activity.RESULT_OK) {
                settingsFragment.updateOneDriveAccount(context);
            }
        } else if (requestCode == 4000) {
            if (resultCode == Activity.RESULT_OK) {
                authAccount = intent.getStringExtra("authAccount");
                onGoogleDriveLinked();
            }
        } else if (requestCode == 4001) {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0) {
                linkGoogleDrive();
            }
        } else if (requestCode == 4002) {
            if (resultCode == Activity.RESULT_OK) {
                onGoogleDriveLinked();
            }
        } else if (requestCode == 5000 || requestCode == 5001) {
            String dir_path = null;
            if (requestCode == 5000) {
                // The directory chooser signals success with result code 1 and puts the path in
                // "selected_dir".
                if (resultCode == 1) {
                    dir_path = intent.getStringExtra("selected_dir");
                }
            } else if (requestCode == 5001) {
                if (resultCode == Activity.RESULT_OK) {
                    String treeUri = intent.getData().toString();
                    final String externalDocsPrefix = "content://com.android.externalstorage.documents/tree/";
                    final int prefix_len = externalDocsPrefix.length();
                    // Only trees from the external-storage documents provider can be mapped to a
                    // file path. Any other provider is logged and skipped.
                    if (!treeUri.startsWith(externalDocsPrefix)) {
                        Log.e("SettingsActivity", "unknown uri: " + treeUri);
                    } else {
                        // Example: a tree suffix "primary%3AMusic" decodes to "primary:Music",
                        // giving volume id "primary" and relative folder "Music". The folder is
                        // then appended to that volume's mount path.
                        String[] volParts = Uri.decode(treeUri.substring(prefix_len)).split(":");
                        String uuidDir = volParts[0];
                        FileTypes.Volume vol = FileTypes.getVolume(context, uuidDir);
                        if (vol == null) {
                            Log.e("SettingsActivity", "error getting path for volume=" + uuidDir);
                        } else if (volParts.length > 1 && volParts[1].length() > 0) {
                            dir_path = vol.path + File.separator + volParts[1];
                        }
                    }
                }
            }

            // Both chooser paths end here. A folder that does not exist is logged instead of
            // scanned; otherwise a file URI is scanned and a toast confirms.
            if (dir_path != null) {
                if (!FileTypes.exists(dir_path)) {
                    Log.e("SettingsActivity","cannot scan non-existant folder: " + dir_path);
                } else {
                    MediaLibraryService.controller.scanUri(context, Uri.parse("file://" + dir_path));
                    Toast toast = Toast.makeText(context, R.string.scanning_folder, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER,0,0);
                    toast.show();
                }
            }
        }
    }

    public final void showStoragePermissionError() {
        showPermissionError(true, R.string.storage_permission_feature_error);
    }

    /**
     * Returns true when reading storage is allowed. Before Marshmallow the install-time grant is
     * enough. Otherwise it requests the permission only when shouldShowRequestPermissionRationale
     * is true, and shows the permission error in the other case. Either way it returns false while
     * the permission is not held.
     */
    public boolean requestStoragePermission(int permissionRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                } else {
                    showStoragePermissionError();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Prefers the system document-tree picker from Lollipop on. If starting it throws, it falls
     * back to the built-in DirectoryChooserActivity.
     */
    public void openDirectoryChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            try {
                startActivityForResult(intent, 5001);
                return;
            } catch (Exception e) {
                Log.e("SettingsActivity","error opening document tree",e);
            }
        }

        // The fallback opens on the Music folder of external storage when that folder exists;
        // otherwise the chooser uses its own start folder.
        String path = new File(Environment.getExternalStorageDirectory(),"Music").getPath();
        Intent chooser_intent = new Intent(this, DirectoryChooserActivity.class);

        DirectoryChooserConfig.DirectoryChooserConfigBuilder builder = new DirectoryChooserConfig.DirectoryChooserConfigBuilder().setTitle("").setDownloaded(true).setOffline(true);
        if (FileTypes.exists(path)) {
            builder.setInitialDirectory(path);
        }
        chooser_intent.putExtra("config", builder.build());
        startActivityForResult(chooser_intent, 5000);
    }

    /**
     * Stores local import, checks its switch, and enables or disables playlist auto-import to
     * match. This path also runs from the permission callback, where the switch was left off.
     */
    public void setLocalMediaImport(boolean enabled) {
        final Context context = getApplicationContext();

        SettingsUtils.setLocalMediaImport(context, enabled);

        // update button
        ((TwoStatePreference) settingsFragment.findPreference("local_media_import")).setChecked(enabled);

        // update playlist autoimport status
        settingsFragment.findPreference("playlist_autoimport").setEnabled(enabled);

        // Enabling starts the library service. Disabling asks whether already imported local media
        // should be removed.
        if (enabled) {
            MediaLibraryService.controller.startWithAction(context);
        } else {
            showRemoveLocalMediaDialog();
        }
    }

    /**
     * The message combines version name, build id and, if the notices asset exists and is not
     * empty, its text after a blank line. In the debug build a fixed substring is removed from the
     * message.
     */
    public void showAboutDialog() {
        Context context = getApplicationContext();
        String message = getString(R.string.about_message, DebugFlags.getVersionName(context,context.getPackageName()) + String.format(" (%s)", getString(R.string.build_id)));
        if (App.IS_DEBUG)
            message = message.replace(", CloudPlayer", "");

        InputStream inputStream = null;
        try {
            // If the asset cannot be opened or read, the dialog still opens without notices.
            inputStream = context.getResources().getAssets().open("notices.txt");
            String notices = StorageLocator.readString(inputStream);
            if (!TextUtils.isEmpty(notices)) {
                message = message + "\n\n" + notices;
            }
        } catch (Exception e) {
            IoUtils.closeQuietly(inputStream);
        }

        AlertDialogFragment dialog = new LegalDialog();
        dialog.setTitleText(context.getString(R.string.about_title, appName)).setMessage(message).
                setPositiveButtonTextId(R.string.legal).
                setNegativeButtonTextId(R.string.ok);
        dialog.show(getSupportFragmentManager(), "AboutDialog");
    }

    /**
     * Builds a count report from the signed-in user's Firestore data. Without a signed-in user
     * nothing happens.
     */
    public void showTwistPassReport() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null)
            return;

        final String userId = user.getUid();
        final com.google.firebase.firestore.DocumentReference docRef = FirebaseFirestore.getInstance().collection("users").document(userId);
        final Task<QuerySnapshot> mediaTask = docRef.collection("media").get();
        // The debug build reads podcasts and playlists from Firestore. The other build reads
        // playlists from the Realtime Database through TaskResultWaiter on the thread pool.
        // Exactly one playlist source is non-null, and that decides which branch counts playlists
        // below.
        final Task<QuerySnapshot> podcastsTask = App.IS_DEBUG ? docRef.collection("podcasts").get() : null;
        final Task<QuerySnapshot> stationsTask = docRef.collection("stations").get();
        final Task<QuerySnapshot> playlistsTask = App.IS_DEBUG ? docRef.collection("playlists").get() : null;
        final Task<DataSnapshot> legacyPlaylistsTask = !App.IS_DEBUG ?
                Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new TaskResultWaiter(FirebaseDatabase.getInstance().getReference().child("playlists").orderByChild("owner").equalTo(userId))):
                null;

        ArrayList<Task<?>> taskList = new ArrayList<>();
        taskList.add(mediaTask);
        taskList.add(stationsTask);
        if (App.IS_DEBUG) {
            taskList.add(podcastsTask);
            taskList.add(playlistsTask);
        } else {
            taskList.add(legacyPlaylistsTask);
        }

        // whenAll fails if any task fails, including a Realtime Database timeout. Then only the
        // error report is shown.
        Tasks.whenAll(taskList).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Context context = getApplicationContext();
                if (task.isSuccessful()) {
                    QuerySnapshot mediaCollection = mediaTask.getResult();
                    int songRatingCount = 0;
                    int metadataEditCount = 0;
                    // Empty documents are skipped. A document counts as a rating if it has an "r"
                    // field, and as a metadata edit if it has any other field or no "r". Example:
                    // {r} counts a rating only, {r, t} counts both, {t} counts an edit only.
                    for (DocumentSnapshot snapshot : mediaCollection.getDocuments()) {
                        Map<String,Object> hash = snapshot.getData();
                        if (hash.size() == 0)
                            continue;

                        boolean hasRating = hash.containsKey("r");
                        if (hasRating)
                            songRatingCount++;

                        if (hash.size() > 1 || !hasRating)
                            metadataEditCount++;
                    }

                    long playlistCount = 0;
                    long songPlaylistCount = 0;
                    // Playlist count is the number of documents. Song count sums the sizes of each
                    // playlist's "items" list, skipping playlists without one.
                    if (playlistsTask != null) {
                        QuerySnapshot playlists = playlistsTask.getResult();
                        playlistCount = playlists.size();
                        for (DocumentSnapshot rsnap : playlists.getDocuments()) {
                            List songs = (List) rsnap.get("items");
                            if (songs != null) {
                                songPlaylistCount += songs.size();
                            }
                        }
                    } else if (legacyPlaylistsTask != null) {
                        // Legacy playlists are child nodes of the query result. Each node's value
                        // is read as a map, and its "items" list is summed the same way.
                        DataSnapshot playlists = legacyPlaylistsTask.getResult();
                        playlistCount = playlists.getChildrenCount();
                        Iterable snaplist = playlists.getChildren();
                        for (Object s : snaplist) {
                            DataSnapshot rsnap = (DataSnapshot)s;
                            Map<String,Object> hash = (Map<String,Object>)rsnap.getValue();
                            List songs = (List)hash.get("items");
                            if (songs != null) {
                                songPlaylistCount += songs.size();
                            }
                        }
                    }

                    Resources res = context.getResources();
                    StringBuilder sb = new StringBuilder(context.getString(R.string.twistpass_report));
                    sb.append("\n\n");
                    sb.append(context.getString(R.string.x_playlists_x_songs, playlistCount, songPlaylistCount));
                    sb.append("\n");
                    sb.append(res.getQuantityString(R.plurals.Nmetadata_edits, metadataEditCount, metadataEditCount));
                    sb.append("\n");
                    sb.append(res.getQuantityString(R.plurals.Nsong_ratings, songRatingCount, songRatingCount));
                    sb.append("\n");
                    int stationCount = stationsTask.getResult().size();
                    sb.append(res.getQuantityString(R.plurals.Nradio_stations, stationCount, stationCount));

                    if (podcastsTask != null) {
                        sb.append("\n");
                        int podcastCount = podcastsTask.getResult().size();
                        sb.append(res.getQuantityString(R.plurals.Npodcasts, podcastCount, podcastCount));
                    }

                    // The cached artwork size is read from the preference keyed by the artwork
                    // authority. The cache line is added only when that value is above 0.
                    int artworkSize = AppPreferences.getInt(context, MediaLibraryService.controller.getArtworkAuthority(), 0);
                    if (artworkSize > 0) {
                        sb.append("\n\n");
                        sb.append(context.getString(R.string.twistpass_cache, artworkSize));
                    }

                    showReport(sb.toString());
                } else {
                    showReport(context.getString(R.string.twistpass_report_error));
                }
            }

            public final void showReport(String message) {
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitleId(R.string.twistpass_report_title).
                        setMessage(message).
                        setPositiveButtonTextId(R.string.ok);
                dialog.show(getSupportFragmentManager(), "TwistPassReportDialog");
            }
        });
    }

    /**
     * Turns a one-shot Realtime Database read into a blocking Callable, so Tasks.call can run it
     * on a worker thread and join it with the Firestore tasks.
     */
    public static class TaskResultWaiter implements Callable<DataSnapshot>, ValueEventListener {
        public Object lock = new Object();
        public Query registrar;
        /**
         * Written on the listener's thread and read by the waiting thread after wait returns,
         * hence volatile.
         */
        public volatile DataSnapshot result = null;
        public volatile DatabaseError error = null;

        public TaskResultWaiter(Query r) {
            registrar = r;
        }

        @Override
        public void onDataChange(DataSnapshot taskResult) {
            result = taskResult;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public void onCancelled(DatabaseError taskError) {
            error = taskError;
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public DataSnapshot call() throws Exception {
            // The listener is registered while holding the lock. onDataChange and onCancelled need
            // the same lock to notify, so a fast reply cannot notify before wait starts and be
            // lost.
            synchronized (lock) {
                registrar.addListenerForSingleValueEvent(this);
                // Waits at most ten seconds. After a timeout both fields are still null, so call
                // throws "no result or error" and the report shows its error text.
                lock.wait(10*1000);
            }
            if (error != null)
                throw error.toException();
            else if (result != null)
                return result;
            else
                throw new Exception("no result or error");
        }
    }

    /**
     * Shown when the auto-import switch is turned on. Only its positive button writes the setting,
     * through PlaylistAutoImportDialog.
     */
    public void showPlaylistAutoImportDialog() {
        AlertDialogFragment dialog = new PlaylistAutoImportDialog();
        dialog.setTitleId(R.string.playlist_autoimport_title).
                setMessageId(R.string.playlist_autoimport_prompt).
                setPositiveButtonTextId(R.string.enable).
                setNegativeButtonTextId(R.string.cancel);
        dialog.show(getSupportFragmentManager(), "PlaylistAutoImportDialog");
    }

    public void showSendLogsPromptDialog() {
        // The entered text must be at least 16 characters before the send button accepts it. The
        // text becomes the email body in sendLogs.
        final AlertDialogFragment.LengthValidator validator = AlertDialogFragment.LengthValidator.withMinLength(16);
        AlertDialogFragment dialog = new SendLogsPromptDialog();
        dialog.setTitleId(R.string.send_logs_prompt_title).
                setMessageId(R.string.send_logs_prompt_message).
                setCustomView(R.layout.dialog_edittext).
                setPositiveButtonTextId(R.string.send_logs).
                setNegativeButtonTextId(R.string.cancel).
                setTextValidator(validator);
        dialog.show(getSupportFragmentManager(), "SendLogsPromptDialog");
    }

    /**
     * First of the two send-logs dialogs; its positive button opens the prompt built by
     * showSendLogsPromptDialog.
     */
    public void showSendLogsDialog() {
        AlertDialogFragment dialog = new SendLogsDialog();
        dialog.setTitleId(R.string.send_logs_alert_title).
                setMessageId(R.string.send_logs_alert_message).
                setPositiveButtonTextId(R.string.ok).
                setNegativeButtonTextId(R.string.cancel);
        dialog.show(getSupportFragmentManager(), "SendLogsDialog");
    }

    /**
     * Warning shown before cellular data can be turned on; cancelling leaves the switch off
     * because onPreferenceChange returned false.
     */
    public void showCellularDataDialog() {
        AlertDialogFragment dialog = new CellularDataDialog();
        dialog.setTitleId(R.string.cellular_data_title).
                setMessageId(R.string.cellular_data_warning).
                setPositiveButtonTextId(R.string.enable).
                setNegativeButtonTextId(R.string.cancel);
        dialog.show(getSupportFragmentManager(), "CellularDataDialog");
    }

    /**
     * Premium decides both the layout and the positive label: save with pickers, or open the store
     * with the upgrade layout. GridColumnsDialog checks premium again when clicked.
     */
    public final void showGridColumnsDialog() {
        boolean isEnabled = PremiumUtils.isPremium(getApplicationContext());
        int positiveId = isEnabled ? R.string.save : R.string.open_store;
        int layoutId = isEnabled ? R.layout.dialog_grid_columns : R.layout.dialog_grid_columns_upgrade;

        AlertDialogFragment dialog = new GridColumnsDialog();
        dialog.setMessageId(R.string.grid_columns_title).
                setNegativeButtonTextId(R.string.cancel).
                setPositiveButtonTextId(positiveId).
                setCustomView(layoutId);
        dialog.show(getSupportFragmentManager(), "GridColumnsDialog");
    }

    /**
     * Title and message both include the app name loaded in onCreate.
     */
    public void showResetDialog() {
        Context context = getApplicationContext();
        String title = context.getString(R.string.reset_title, SettingsActivity.getAppName(SettingsActivity.this));
        String message = context.getString(R.string.reset_message, SettingsActivity.getAppName(SettingsActivity.this));

        AlertDialogFragment dialog = new ResetDialog();
        dialog.setTitleText(title).setMessage(message).
                setPositiveButtonTextId(R.string.reset).
                setNegativeButtonTextId(R.string.cancel);
        dialog.show(getSupportFragmentManager(), "ResetDialog");
    }

    /**
     * An empty list only shows a toast. Otherwise the prompt states the count, and the ids are
     * stored in the arguments for CleanupDialog to hand to message 1004.
     */
    public void showCleanupDialog(ArrayList<Long> id_list) {
        if (id_list.size() == 0) {
            showShortResourceToast(R.string.library_cleanup_nothing);
        } else {
            Context context = getApplicationContext();
            String message = context.getString(R.string.library_cleanup_prompt, id_list.size());

            AlertDialogFragment dialog = new CleanupDialog();
            dialog.putSerializableArg("MediaIds", id_list).setStyleId(getAlertDialogTheme()).setTitleId(R.string.library_cleanup_title).
                    setMessage(message).
                    setPositiveButtonTextId(R.string.remove).
                    setNegativeButtonTextId(R.string.keep);
            dialog.show(getSupportFragmentManager(), "CleanupDialog");
        }
    }

    /**
     * Offered after local import is turned off. Keep leaves imported rows in the library; remove
     * broadcasts the request through sendRemoveLocalMediaBroadcast.
     */
    public void showRemoveLocalMediaDialog() {
        RemoveLocalMediaDialog dialog = new RemoveLocalMediaDialog();
        dialog.setStyleId(getAlertDialogTheme()).setTitleId(R.string.remove_local_media).
                setMessageId(R.string.local_import_prompt).
                setPositiveButtonTextId(R.string.remove).
                setNegativeButtonTextId(R.string.keep);
        dialog.show(getSupportFragmentManager(), "RemoveLocalMediaDialog");
    }
}

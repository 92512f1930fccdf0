/*
 * Serves the app's media library as an Android ContentProvider over a Room-managed SQLite
 * database. query, insert, bulkInsert, update, delete and applyBatch map each URI through urlMatch
 * onto tables, views or joins, and turn artist, album, genre, composer and folder names into ids
 * using in-memory name maps. All database work is serialized on dbLock. Slower follow-ups such as
 * tag writing, orphan cleanup, scans and cloud sync go as messages to workerHandler, a background
 * HandlerThread, and are often delayed and collapsed by removing pending copies first. When a user
 * is signed in, playlists, media metadata and per-device connection stamps are mirrored to
 * Firebase: Firestore when App.IS_DEBUG is set, the Realtime Database otherwise. Every
 * client-facing entry point calls enforceCaller before touching data.
 */
package com.valreVel.providers;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.ArtworkService;
import com.valreVel.cloudPlayer.ArtworkUtils;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.db.MediaDatabase;
import com.valreVel.helpers.RadioTimeHelper;
import com.valreVel.media.TagEditor;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.valreVel.sync.FileSystemCmdGET;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import unnamed.AppPreferences;
import unnamed.ByteEncoding;
import unnamed.CloudPlaylist;
import unnamed.EpisodeQuery;
import unnamed.FileTypes;
import unnamed.IoUtils;
import unnamed.PlaylistItem;
import unnamed.PremiumUtils;
import unnamed.StorageLocator;
import unnamed.SortKeys;

/**
 * Keeps two handlers that share workerCallback. workerHandler runs on its own HandlerThread.
 * downloadHandler runs on the looper of the thread that ran onCreate. The message's what code
 * alone decides the work, whichever handler carries it. Most fields are public and are written
 * both from Firebase and broadcast callbacks and from worker jobs.
 */
public class NGMediaProvider extends ContentProvider {

    /**
     * Codes returned by urlMatch. The hundreds digit groups a table (1xx media, 2xx artists, up to
     * 9xx sources), and the low digits pick the list, single-id or sub-resource form.
     * getTableSelection, insertInternal, deleteInternal and query all switch on these values.
     */
    private static final int URI_MATCH_MEDIA = 100;
    private static final int URI_MATCH_MEDIA_ID = 101;
    private static final int URI_MATCH_MEDIA_ARTWORK = 102;
    private static final int URI_MATCH_ARTISTS = 200;
    private static final int URI_MATCH_ARTIST_ID = 201;
    private static final int URI_MATCH_ALBUM_ARTISTS = 202;
    private static final int URI_MATCH_COMPOSERS = 300;
    private static final int URI_MATCH_COMPOSER_ID = 301;
    private static final int URI_MATCH_COMPOSER_ALBUMS = 302;
    private static final int URI_MATCH_ALBUMS = 400;
    private static final int URI_MATCH_ALBUM_ID = 401;
    private static final int URI_MATCH_ALBUM_ARTWORK = 402;
    private static final int URI_MATCH_GENRES = 500;
    private static final int URI_MATCH_GENRE_ID = 501;
    private static final int URI_MATCH_GENRE_ALBUMS = 502;
    private static final int URI_MATCH_ARTWORK = 600;
    private static final int URI_MATCH_ARTWORK_ID = 601;
    private static final int URI_MATCH_COLLECTIONS = 700;
    private static final int URI_MATCH_COLLECTION_ID = 701;
    private static final int URI_MATCH_COLLECTION_ID_MEMBERS = 702;
    private static final int URI_MATCH_COLLECTION_ARTWORK = 703;
    private static final int URI_MATCH_COLLECTION_MEMBERS = 704;
    private static final int URI_MATCH_FOLDER = 800;
    private static final int URI_MATCH_FOLDER_ID = 801;
    private static final int URI_MATCH_SOURCE = 900;
    private static final int URI_MATCH_SOURCE_ID = 901;

    /**
     * what codes understood by workerCallback. Senders often call removeMessages with a code
     * before posting it again, so two different jobs must never share a value.
     */
    private static final int MSG_START_SCANNER = 1;
    private static final int MSG_START_SERVICE = 2;
    private static final int MSG_DATABASE_CLEANUP = 4;
    private static final int MSG_RESET_DATABASE = 8;
    private static final int MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD = 9;
    private static final int MSG_HANDLE_MEDIA_UPDATE = 10;
    private static final int MSG_WRITE_METADATA = 12;
    private static final int MSG_REMOVE_LOCAL_MEDIA = 14;
    private static final int MSG_SYNC_CLOUD_PLAYLIST = 15;
    private static final int MSG_SYNC_COLLECTION = 16;
    private static final int MSG_UNLINK_CLOUD_PLAYLISTS = 17;
    private static final int MSG_SEND_TO_LIBRARY_SERVICE = 18;
    private static final int MSG_AUTH_STATE_CHANGED = 19;
    private static final int MSG_UPGRADE_SIGNATURES = 20;
    private static final int MSG_APPLY_OPS = 21;

    public static final Logger logger = LoggerFactory.getLogger("NGMediaProvider");
    /**
     * -1 is the code that match returns when no pattern fits. query, getTableSelection and
     * insertInternal send it to their default branch, which throws UnsupportedOperationException.
     */
    public static final UriMatcher urlMatch = new UriMatcher(-1);

    /**
     * Count of device connections stamped within the last week, written by either connections
     * listener. It is null until counted and set back to null on sign-out. attachCloudListeners
     * does nothing while it is null.
     */
    public Integer connectionCount;
    /**
     * This process's uid, set in onCreate; enforceCaller returns at once for it, which also covers
     * calls the provider makes to itself through the ContentResolver.
     */
    public int ownUid;
    /**
     * Set to true by onScanCompletedEvent and cleared by resetDatabase. attachCloudListeners waits
     * for it together with connectionCount.
     */
    public boolean scanCompleted;
    public Handler downloadHandler = null;
    public Handler workerHandler = null;
    /**
     * Name-to-id caches for the lookup tables, all built at once by getDatabase the first time
     * albumKeys is null. The getOrInsert methods keep them current, and each map is also the lock
     * its getOrInsert method synchronizes on. The TreeMaps use CASE_INSENSITIVE_ORDER. albumKeys
     * is keyed by lowercase name, a bar and the artist id, while the others are keyed by name
     * alone.
     */
    public TreeMap<String, Long> albumKeys = null;
    public TreeMap<String, Long> albumNames = null;
    public TreeMap<String, Long> artistIds = null;
    public TreeMap<String, Long> composerIds = null;
    public TreeMap<String, Long> genreIds = null;
    /**
     * Localized sort names for the shared '<unknown>' rows, read from string resources in onCreate
     * and stored as SortName when such a row is first inserted.
     */
    public String unknownAlbumName = null;
    public String unknownArtistName = null;
    public String unknownComposerName = null;
    public String unknownGenreName = null;
    /**
     * Lowercase names that count as unknown. Each getOrInsert method checks name.toLowerCase()
     * against its list, so 'Unknown Artist', 'ARTIST' and an empty name all resolve to the single
     * '<unknown>' artist row.
     */
    public ArrayList<String> unknownAlbumAliases = null;
    public ArrayList<String> unknownGenreAliases = null;
    public ArrayList<String> unknownArtistAliases = null;
    public ArrayList<String> unknownComposerAliases = null;
    /**
     * Column rewrites applied by query for the composer-album and genre-album lists. These group
     * MediaInfo rows by AlbumId and present each group as an album row with aggregates such as
     * COUNT(*) and MAX(Year).
     */
    public HashMap<String, String> albumProjectionMap = null;
    public LocalBroadcastManager localBroadcaster = null;
    /**
     * Signed-in Firebase user or null. onCreate reads it at start and its auth listener replaces
     * it. updateCloudState decides between building and tearing down cloud state from it.
     */
    public FirebaseUser currentUser = null;
    /**
     * Created in onCreate. touchCollection adds one Long per collection id, and
     * saveLocalPlaylistToCloud drops the entry when the sync for that id runs.
     */
    public LongSparseArray<Long> collectionTouchCache = null;
    /**
     * Realtime Database references, used only when App.IS_DEBUG is false. updateCloudState creates
     * them together on sign-in and nulls them together on sign-out, so a null realtimeRoot means
     * none are set.
     */
    public DatabaseReference realtimeRoot = null;
    public DatabaseReference connectedRef = null;
    public DatabaseReference userConnectionsRef = null;
    /**
     * Keeps userConnectionsValueListener from being added twice. The completion callback of the
     * connection-stamp write sets it, and sign-out clears it after removing the listener.
     */
    public boolean connectionListenerAttached = false;
    /**
     * Realtime query for playlists whose owner child equals the user's uid, used by both the live
     * child listener and the one-time restore.
     */
    public Query playlistsQuery = null;
    /**
     * Set on every sign-in by updateCloudState. The first playlists callback that sees it clears
     * it and schedules one MSG_SYNC_COLLECTION with no id. saveLocalPlaylistToCloud then uploads
     * every normal playlist that has no RemoteId yet.
     */
    public boolean playlistsDirty = false;
    /**
     * Firestore listener handles. A non-null handle means its listener is live, which is how
     * attachCloudListeners and userConnectionsListener avoid adding one twice. updateCloudState
     * removes and nulls them on sign-out.
     */
    public ListenerRegistration connectionsRegistration = null;
    public ListenerRegistration playlistsRegistration = null;
    public ListenerRegistration stationsRegistration = null;
    public ListenerRegistration podcastsRegistration = null;
    /**
     * Firestore users/{uid}/playlists. It is set on sign-in only when PremiumUtils.hasTwistpassSku
     * is true and App.IS_DEBUG is set, and is nulled on sign-out.
     */
    public CollectionReference playlistsCollection = null;
    public NGPodcastProvider.PodcastSnapshotListener podcastHelper = null;
    /**
     * Firestore users/{uid}/media, whose documents are keyed by track Signature. It is set on
     * sign-in in either mode when PremiumUtils.hasTwistpassSku is true. While non-null,
     * writeMetadata uploads changed fields and attachCloudListeners listens for or restores them.
     */
    public CollectionReference mediaCollection = null;
    public ListenerRegistration mediaRegistration = null;

    /**
     * Firestore listener on users/{uid}/connections, added only after this device's own stamp was
     * written. It counts recently active devices. It then lets attachCloudListeners choose between
     * live sync (two or more devices) and a one-time restore, and does the same for stations and
     * podcasts.
     */
    public EventListener<QuerySnapshot> userConnectionsListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot tv, FirebaseFirestoreException e1) {
            if (e1 != null) {
                logger.error("user connections onEvent error", e1);
                return;
            }

            // Skips snapshots that still hold this device's unsent local writes; only snapshots
            // without pending writes are counted.
            if (tv.getMetadata().hasPendingWrites()) {
                return;
            }

            // count the connections seen within the last week, dropping malformed ones
            int count = 0;
            for (DocumentSnapshot un : tv.getDocuments()) {
                // Keeps only 32-character ids, the length getDeviceId produces. Any other document
                // is deleted from the cloud and not counted.
                if (un.getId().length() != 32) {
                    un.getReference().delete();
                    continue;
                }
                Date date = un.getDate("timestamp");
                // 604800000 ms is 7 × 24 × 3600 × 1000, one week. Math.max turns a stamp that lies
                // in the future into an age of 0, so it still counts. For example, a stamp eight
                // days old fails the test and is skipped, and a missing timestamp is skipped as
                // well.
                if (date == null || Math.max(0L, System.currentTimeMillis() - date.getTime()) >= 604800000L) {
                    continue;
                }
                count++;
            }

            // Stored before attachCloudListeners runs, because that method reads connectionCount
            // to choose live listeners or a one-time restore.
            connectionCount = count;

            attachCloudListeners();

            final Context a = getContext();

            SettingsUtils.syncSettings(a);

            // With two or more recent connections, station favourites and podcasts each get a live
            // listener, attached at most once because of the null checks. With fewer, podcasts are
            // read once instead, guarded by the RestoredCloudPodcasts preference.
            if (connectionCount.intValue() > 1) {
                if (stationsRegistration == null) {
                    stationsRegistration = FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid())
                            .collection("stations").addSnapshotListener(new RadioTimeHelper.FavoritesListener(a));
                }

                if (podcastsRegistration == null) {
                    podcastHelper = new NGPodcastProvider.PodcastSnapshotListener(a, false);
                    podcastsRegistration = FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid())
                            .collection("podcasts").addSnapshotListener(podcastHelper);
                }
            } else if (!AppPreferences.getBoolean(a, "RestoredCloudPodcasts", false)) {
                // The flag is written before the read starts, so later snapshots cannot start a
                // second read. A failed read is only logged and never retried, because nothing
                // here clears the flag.
                AppPreferences.putBoolean(a, "RestoredCloudPodcasts", true);

                FirebaseFirestore.getInstance().collection("users").document(currentUser.getUid()).collection("podcasts").get()
                        .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> ov) {
                        if (ov.isSuccessful()) {
                            // The one-time result is fed to a new PodcastSnapshotListener, built
                            // with true as its second argument, through its own onEvent with a
                            // null error. The snapshot listener's code is reused for a plain read.
                            new NGPodcastProvider.PodcastSnapshotListener(a, true).onEvent(ov.getResult(), null);
                        } else {
                            logger.error("error getting podcasts", ov.getException());
                        }
                    }
                });
            }
        }
    };

    /**
     * Realtime listener on .info/connected. Every true or false it reports goes to
     * updateConnectionFlag, which ignores repeats.
     */
    public ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError af) {
            logger.error(".info/connected onCancelled", af.toException());
        }

        @Override
        public void onDataChange(DataSnapshot re) {
            final boolean connected = re.getValue(Boolean.class).booleanValue();

            updateConnectionFlag(connected);
        }
    };

    /**
     * Last value seen from .info/connected. updateConnectionFlag acts only on a change, and
     * sign-out resets it to false so the next connection writes the stamp again.
     */
    public boolean connectedFlag = false;

    /**
     * Realtime counterpart of userConnectionsListener. It counts children of
     * users/{uid}/connections with a 32-character key and a recent Long value, then calls
     * attachCloudListeners. Unlike the Firestore version, it attaches no station or podcast
     * listeners.
     */
    public ValueEventListener userConnectionsValueListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError af) {
            logger.error("userConnectionsListener onCancelled: ", af.toException());
        }

        @Override
        public void onDataChange(DataSnapshot re) {
            int count = 0;
            for (DataSnapshot re1 : re.getChildren()) {
                // Keys that are not 32 characters long are removed from the server and not
                // counted, the same rule the Firestore listener applies to document ids.
                if (re1.getKey().length() != 32) {
                    re1.getRef().removeValue();
                    continue;
                }

                Object obj = re1.getValue();
                // Only Long values count; ServerValue.TIMESTAMP resolves to milliseconds since the
                // epoch on the server. The age test uses the same one-week window and future-stamp
                // clamp as the Firestore listener.
                if (obj instanceof Long
                        && Math.max(0L, System.currentTimeMillis() - ((Long) obj).longValue()) < 604800000L) {
                    count++;
                }
            }

            connectionCount = count;

            attachCloudListeners();
        }
    };

    /**
     * Last USB connected state seen from USB_STATE broadcasts, used to detect a change.
     */
    public boolean usbConnected = false;

    /**
     * One receiver serves both the system broadcasts registered in onCreate and the app's own
     * actions registered through localBroadcaster. Each branch only posts to workerHandler or
     * reschedules the storage scan, so the heavy work leaves the receiving thread.
     */
    public BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.info("onReceive: " + action);
            if ("android.hardware.usb.action.USB_STATE".equals(action)) {
                final boolean connected = intent.getBooleanExtra("connected", false);
                // The old value is compared before it is overwritten. Only a change from connected
                // to disconnected posts MSG_SEND_TO_LIBRARY_SERVICE, so repeated 'disconnected'
                // broadcasts post nothing.
                final boolean stateDidChange = usbConnected != connected;
                usbConnected = connected;
                logger.info("ACTION_USB_STATE: usbConnected=" + connected + " | stateDidChange=" + stateDidChange);

                if (stateDidChange && !connected && App.IS_DEBUG) {
                    // Posted with no obj, so the worker calls scanAirSync with a null Parcelable.
                    workerHandler.sendEmptyMessage(MSG_SEND_TO_LIBRARY_SERVICE);
                }

            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                onMediaScannerFinished();
            } else if ("android.provider.action.MTP_SESSION_END".equals(action)) {
                // An ended MTP session rescans at once with delay 0. The media scanner path waits
                // 2000 ms instead.
                onExternalStorageChanged(0);

                if (App.IS_DEBUG) {
                    workerHandler.sendEmptyMessage(MSG_SEND_TO_LIBRARY_SERVICE);
                }
            } else if ("com.valreVel.action.RESET_DATABASE".equals(action)) {
                workerHandler.sendEmptyMessage(MSG_RESET_DATABASE);
            } else if ("com.valreVel.action.REMOVE_LOCAL_MEDIA".equals(action)) {
                workerHandler.sendEmptyMessage(MSG_REMOVE_LOCAL_MEDIA);
            } else {
                logger.info("unhandled action: " + action);
            }
        }
    };

    /**
     * Negative ids of the built-in smart collections that query builds from MediaInfo: -2 recently
     * added, -3 most played, -4 highly rated. deleteInternal notifies each one's members URI after
     * media or source deletions.
     */
    public long[] reservedCollectionIds = {-2L, -3L, -4L};
    /**
     * Serializes access to the Room database. transact, applyBatch and bulkInsert hold it across a
     * whole SQLite transaction. Java monitors are re-entrant, so the insert, update and delete
     * calls made inside the transaction by the same thread can take it again.
     */
    public Object dbLock = new Object();

    public Handler.Callback workerCallback = new Handler.Callback() {
        // Runs one job chosen by msg.what and reports whether the code was known. Returning false
        // lets Handler fall back to its own handleMessage, which for these plain Handlers does
        // nothing.
        public final boolean handle(Message msg) {
            Context context = getContext();

            switch (msg.what) {
                case MSG_START_SCANNER:
                    MediaLibraryService.controller.scanStorage(context, null, 0);
                    break;
                case MSG_START_SERVICE:
                    MediaLibraryService.controller.scanLocalStorage(context);
                    break;
                case MSG_DATABASE_CLEANUP:
                    cleanupDatabase();
                    break;
                case MSG_RESET_DATABASE:
                    resetDatabase();
                    break;
                // Starts DownloadService.triggerDownload. touchCollection, deleteInternal and
                // update post this code on downloadHandler, delayed 1000 ms, after changes to
                // pinned items or collections.
                case MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD:
                    DownloadService.triggerDownload(context);
                    break;
                case MSG_HANDLE_MEDIA_UPDATE: {
                    // msg.obj is a collection id Long from touchCollection, or null.
                    // exportPlaylists receives it either way, while scanAirSync only runs when a
                    // specific id is given.
                    MediaLibraryService.controller.exportPlaylists(context, (Long) msg.obj);
                    if (msg.obj != null) {
                        MediaLibraryService.controller.scanAirSync(context,
                                new MediaLibraryService.IdParcelable(((Long) msg.obj).longValue()));
                    }
                    break;
                }
                case MSG_WRITE_METADATA:
                    // obj is the PendingUpdate that update posted 2000 ms earlier for a metadata
                    // change.
                    writeMetadata(context, (PendingUpdate) msg.obj);
                    break;
                case MSG_REMOVE_LOCAL_MEDIA:
                    removeLocalMedia();
                    break;
                case MSG_SYNC_CLOUD_PLAYLIST: {
                    // obj pairs a cloud key with its CloudPlaylist, as built by onPlaylistChanged
                    // or playlistsQueryListener.
                    final Pair<String, CloudPlaylist> pair = (Pair<String, CloudPlaylist>) msg.obj;
                    syncCloudPlaylist(pair.first, pair.second);
                    break;
                }
                case MSG_SYNC_COLLECTION:
                    // A null Long here means upload every normal playlist that lacks a RemoteId; a
                    // non-null one uploads just that collection.
                    saveLocalPlaylistToCloud((Long) msg.obj);
                    break;
                case MSG_UNLINK_CLOUD_PLAYLISTS:
                    unlinkCloudPlaylists();
                    break;
                case MSG_SEND_TO_LIBRARY_SERVICE:
                    MediaLibraryService.controller.scanAirSync(context, (Parcelable) msg.obj);
                    break;
                case MSG_AUTH_STATE_CHANGED:
                    updateCloudState(true);
                    break;
                case MSG_UPGRADE_SIGNATURES:
                    upgradeSignatures();
                    break;
                case MSG_APPLY_OPS:
                    try {
                        // The ops go back through the ContentResolver so they reach this
                        // provider's applyBatch, and so run in one transaction under dbLock.
                        // Failures are only logged.
                        context.getContentResolver().applyBatch(NGMediaStore.authority,
                                (ArrayList<ContentProviderOperation>) msg.obj);
                    } catch (Exception e1) {
                        logger.error("apply ops error", e1);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A partial wake lock keeps the CPU running for the length of one job. The finally
            // block releases it even when handle throws, and any exception is logged and reported
            // as not handled rather than crashing the worker thread.
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NGMediaProvider");

            wakeLock.acquire();

            try {
                return handle(msg);
            } catch (Exception e1) {
                logger.error("error handling background msg " + msg.what, e1);
                return false;
            } finally {
                wakeLock.release();
            }
        }
    };

    /**
     * Cache from a lowercase folder path joined with '/' (no leading or trailing slash) to
     * Folders._id. getFolderId fills it, a folder delete clears it, and resetDatabase clears it
     * too.
     */
    public HashMap<String, Long> folderIds = new HashMap<>();

    /**
     * Watches the system external audio table, registered once by registerMediaObserver. Its
     * Handler is built during construction, so callbacks arrive on the looper of the thread that
     * constructs the provider. Self-notifications are refused.
     */
    public ContentObserver mediaObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            logger.info("mMediaObserver onChange uri=" + uri);

            // Every change restarts the 2000 ms delay in onExternalStorageChanged. For example,
            // ten changes within two seconds end in a single MSG_START_SERVICE scan.
            onMediaScannerFinished();
        }
    };

    public boolean observerRegistered = false;

    /**
     * One-time Realtime read of all playlists owned by the user, used when this is the only
     * recently active device. Each child goes to onPlaylistChanged, then a pending upload of local
     * playlists is sent at once.
     */
    public ValueEventListener playlistsValueListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError af) {
            logger.warn("playlistsValueListener onCancelled: " + af);
        }

        @Override
        public void onDataChange(DataSnapshot re) {
            for (DataSnapshot re1 : re.getChildren()) {
                onPlaylistChanged(re1, "playlistsValueListener onDataChange");
            }

            if (playlistsDirty) {
                playlistsDirty = false;

                // No delay is needed here, because the whole result arrived in one callback and
                // its sync messages are already queued ahead of this one.
                workerHandler.sendEmptyMessage(MSG_SYNC_COLLECTION);
            }
        }
    };

    public boolean playlistsChildRegistered = false;

    /**
     * Live Realtime listener used with two or more active devices. As with any ChildEventListener,
     * onChildAdded first fires once for every existing playlist and then for each new one.
     * Removals and moves are only logged.
     */
    public ChildEventListener playlistsChildListener = new ChildEventListener() {
        @Override
        public void onCancelled(DatabaseError af) {
            logger.warn("playlistsChildListener onCancelled: " + af);
        }

        @Override
        public void onChildChanged(DataSnapshot re, String s) {
            onPlaylistChanged(re, "playlistsChildListener onChildChanged");
        }

        @Override
        public void onChildRemoved(DataSnapshot re) {
            logger.info("playlistsChildListener onChildRemoved: " + re);
        }

        @Override
        public void onChildAdded(DataSnapshot re, String s) {
            onPlaylistChanged(re, "playlistsChildListener onChildAdded");

            // Only the first onChildAdded call finds playlistsDirty set. The 5000 ms delay gives
            // the following onChildAdded calls time to queue their own sync messages before the
            // upload of unsynced local playlists runs.
            if (playlistsDirty) {
                playlistsDirty = false;

                workerHandler.sendEmptyMessageDelayed(MSG_SYNC_COLLECTION, 5000L);
            }
        }

        @Override
        public void onChildMoved(DataSnapshot re, String s) {
            logger.info("playlistsChildListener onChildMoved: " + re);
        }
    };

    /**
     * Firestore counterpart of the Realtime playlist listeners, used both live and, through
     * attachCloudListeners, for a one-time get. Every document change, whatever its type, is
     * posted for syncCloudPlaylist after a log line.
     */
    public EventListener<QuerySnapshot> playlistsQueryListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot tv, FirebaseFirestoreException e1) {
            if (e1 != null) {
                logger.error("playlists onEvent error", e1);
                return;
            }

            if (tv.getMetadata().hasPendingWrites()) {
                return;
            }

            for (DocumentChange bn : tv.getDocumentChanges()) {
                switch (bn.getType()) {
                    case ADDED:
                        logger.info("New playlist: " + bn.getDocument().getData());
                        break;
                    case MODIFIED:
                        logger.info("Modified playlist: " + bn.getDocument().getData());
                        break;
                    case REMOVED:
                        logger.info("Removed playlist: " + bn.getDocument().getData());
                        break;
                    default:
                        break;
                }

                DocumentSnapshot un = bn.getDocument();
                // Documents that cannot be turned into a CloudPlaylist give null and are skipped
                // without a message.
                CloudPlaylist qo = un.toObject(CloudPlaylist.class);
                if (qo == null) {
                    continue;
                }

                // The sync runs later on the worker thread, where syncCloudPlaylist takes dbLock,
                // rather than on the listener's callback thread.
                Message message = workerHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST, new Pair<String, CloudPlaylist>(un.getId(), qo));
                workerHandler.sendMessage(message);
            }

            if (playlistsDirty) {
                playlistsDirty = false;

                workerHandler.sendEmptyMessageDelayed(MSG_SYNC_COLLECTION, 5000L);
            }
        }
    };

    /**
     * Turns each Firestore media document, whose id is a track Signature, into an update of the
     * Media rows with that Signature. Short field keys map back to the column names that
     * writeMetadata uploads them from. Documents with none of these keys add nothing.
     */
    public EventListener<QuerySnapshot> mediaQueryListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(QuerySnapshot tv, FirebaseFirestoreException e1) {
            if (e1 != null) {
                logger.error("media onEvent error", e1);
                return;
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            for (DocumentSnapshot un : tv) {
                ContentValues values = new ContentValues();
                if (un.contains("t")) {
                    values.put("Title", un.getString("t"));
                }
                if (un.contains("ar")) {
                    values.put("ArtistName", un.getString("ar"));
                }
                if (un.contains("al")) {
                    values.put("AlbumName", un.getString("al"));
                }
                if (un.contains("aa")) {
                    values.put("AlbumArtistName", un.getString("aa"));
                }
                if (un.contains("c")) {
                    values.put("ComposerName", un.getString("c"));
                }
                if (un.contains("g")) {
                    values.put("GenreName", un.getString("g"));
                }
                if (un.contains("tr")) {
                    values.put("TrackNumber", un.getLong("tr"));
                }
                if (un.contains("y")) {
                    values.put("Year", un.getLong("y"));
                }
                if (un.contains("r")) {
                    values.put("UserRating", un.getLong("r"));
                }
                if (un.contains("pc")) {
                    values.put("PlayCount", un.getLong("pc"));
                }

                if (values.size() > 0) {
                    // FromCloud marks the change as coming from the cloud. update removes it
                    // before writing the row, but passes it on in the PendingUpdate, so
                    // writeMetadata skips uploading these same values back.
                    values.put("FromCloud", Boolean.TRUE);

                    // Updating through Media.CONTENT_URI goes through update, which resolves
                    // ArtistName, AlbumName, GenreName and ComposerName to ids just as a client
                    // edit would.
                    operations.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.CONTENT_URI)
                            .withSelection("Signature=?", new String[]{un.getId()})
                            .withValues(values).build());
                }
            }

            if (operations.size() > 0) {
                // All row updates from one snapshot go to the worker as a single MSG_APPLY_OPS
                // batch, so they commit in one transaction.
                workerHandler.sendMessage(workerHandler.obtainMessage(MSG_APPLY_OPS, operations));
            }
        }
    };

    static {
        String authority = NGMediaStore.authority;
        urlMatch.addURI(authority, "media", URI_MATCH_MEDIA);
        urlMatch.addURI(authority, "media/#", URI_MATCH_MEDIA_ID);
        urlMatch.addURI(authority, "media/#/artwork", URI_MATCH_MEDIA_ARTWORK);
        urlMatch.addURI(authority, "artists", URI_MATCH_ARTISTS);
        urlMatch.addURI(authority, "artists/#", URI_MATCH_ARTIST_ID);
        urlMatch.addURI(authority, "albumartists", URI_MATCH_ALBUM_ARTISTS);
        urlMatch.addURI(authority, "composers", URI_MATCH_COMPOSERS);
        urlMatch.addURI(authority, "composers/#", URI_MATCH_COMPOSER_ID);
        urlMatch.addURI(authority, "composers/#/albums", URI_MATCH_COMPOSER_ALBUMS);
        urlMatch.addURI(authority, "albums", URI_MATCH_ALBUMS);
        urlMatch.addURI(authority, "albums/#", URI_MATCH_ALBUM_ID);
        urlMatch.addURI(authority, "albums/#/artwork", URI_MATCH_ALBUM_ARTWORK);
        urlMatch.addURI(authority, "genres", URI_MATCH_GENRES);
        urlMatch.addURI(authority, "genres/#", URI_MATCH_GENRE_ID);
        urlMatch.addURI(authority, "genres/#/albums", URI_MATCH_GENRE_ALBUMS);
        urlMatch.addURI(authority, "artwork", URI_MATCH_ARTWORK);
        urlMatch.addURI(authority, "artwork/#", URI_MATCH_ARTWORK_ID);
        urlMatch.addURI(authority, "collection", URI_MATCH_COLLECTIONS);
        urlMatch.addURI(authority, "collection/members", URI_MATCH_COLLECTION_MEMBERS);
        urlMatch.addURI(authority, "collection/*/members", URI_MATCH_COLLECTION_ID_MEMBERS);
        urlMatch.addURI(authority, "collection/*/artwork", URI_MATCH_COLLECTION_ARTWORK);
        urlMatch.addURI(authority, "collection/*", URI_MATCH_COLLECTION_ID);
        urlMatch.addURI(authority, "folder", URI_MATCH_FOLDER);
        urlMatch.addURI(authority, "folder/#", URI_MATCH_FOLDER_ID);
        urlMatch.addURI(authority, "source", URI_MATCH_SOURCE);
        urlMatch.addURI(authority, "source/#", URI_MATCH_SOURCE_ID);
    }

    /**
     * True when values touch any of the ten columns that are mirrored to the cloud and written to
     * tags. update uses this to decide on a MSG_WRITE_METADATA job and on orphan cleanup. A change
     * of only LastPlayDate or Pinned gives false.
     */
    public static boolean isMetadataUpdate(ContentValues values) {
        if (values.containsKey("Title") ||
                values.containsKey("ArtistName") ||
                values.containsKey("AlbumName") ||
                values.containsKey("AlbumArtistName") ||
                values.containsKey("ComposerName") ||
                values.containsKey("GenreName") ||
                values.containsKey("TrackNumber") ||
                values.containsKey("Year") ||
                values.containsKey("UserRating") ||
                values.containsKey("PlayCount")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the Room open helper from MediaDatabase.companion while holding dbLock. getDatabase
     * opens the readable or writable handle from it.
     */
    public final SupportSQLiteOpenHelper getDbSession() {
        synchronized (dbLock) {
            return MediaDatabase.companion.getDatabase(getContext()).getOpenHelper();
        }
    }

    /**
     * Opens through getReadableDatabase. The first call also loads the name maps and registers the
     * media observer.
     */
    public final SupportSQLiteDatabase getReadableDb() {
        return getDatabase(false);
    }

    /**
     * Returns the Sources _id for a type and, when info is given, that exact Info value. It
     * inserts the row when none exists, and returns -1 when the query or insert fails. With info
     * null only Type is matched, so any row of that type is returned even if it carries an Info
     * value.
     */
    public final long getSourceId(NGMediaStore.SourceType type, String info) {
        Cursor cursor = null;

        // first look for existing source
        try {
            String selection = "Type=?";
            String selectionArgs[] = new String[] {String.valueOf(type.getValue())};
            if (info != null) {
                selection += " AND Info=?";
                selectionArgs = new String[] {String.valueOf(type.getValue()), info};
            }

            cursor = queryTable("Sources", new String[]{"_id"}, selection, selectionArgs, null, null, null);
            if (cursor == null) {
                logger.warn("null cursor when querying source");
                return -1;
            } else if (cursor.getCount() != 0) {
                // found existing id for source
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                } else {
                    return -1;
                }
            }

            // Source not in database; insert a record for it so we can get an ID
            synchronized (dbLock) {
                SupportSQLiteDatabase db = getWritableDb();
                if (db == null)
                    return -1;

                ContentValues values = new ContentValues();
                values.put("Type", Integer.valueOf(type.getValue()));
                if (info != null) {
                    values.put("Info", info);
                }

                // Conflict algorithm 0 is SQLiteDatabase.CONFLICT_NONE, a plain INSERT, and every
                // insert in this class passes it.
                return db.insert("Sources", 0, values);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Collects every Media _id for the source. It returns null when the query fails or when fewer
     * rows are read than getCount reported. A source with no media gives an empty array, not null.
     * deleteInternal calls it before the delete so the ids can be broadcast once the rows are
     * gone.
     */
    public final long[] getMediaIdsForSource(long sourceId) {
        Cursor cursor = null;
        try {
            cursor = queryTable("Media", new String[]{ "_id" }, "SourceId=?", new String[] { String.valueOf(sourceId) }, null, null, null);
            if (cursor == null) {
                return null;
            }

            int count = cursor.getCount();
            long[] mediaIds = new long[count];

            int i = 0;
            while (cursor.moveToNext()) {
                mediaIds[i++] = cursor.getLong(0);
            }

            if (i == count) {
                return mediaIds;
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return null;
    }

    /**
     * Maps a matched code to its base table plus an id filter taken from the path, then ANDs in
     * the caller's constraint. Each id case falls through into its list case so both share the
     * table assignment. For example, albums/7 with constraint 'Pinned=1' gives table Albums and
     * selection '_id=7 AND (Pinned=1)'. Artwork sub-paths and the composer or genre album lists
     * reach default and throw, so update and delete reject them.
     */
    public final TableSelection getTableSelection(Uri uri, int match, String constraint) {
        final TableSelection result = new TableSelection();

        switch (match) {
            case URI_MATCH_MEDIA_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_MEDIA:
                result.table = "Media";
                break;
            case URI_MATCH_ARTIST_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_ARTISTS:
            // The album-artists list shares the Artists table with the plain artist list.
            case URI_MATCH_ALBUM_ARTISTS:
                result.table = "Artists";
                break;
            case URI_MATCH_COMPOSER_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_COMPOSERS:
                result.table = "Composers";
                break;
            case URI_MATCH_ALBUM_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_ALBUMS:
                result.table = "Albums";
                break;
            case URI_MATCH_GENRE_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_GENRES:
                result.table = "Genres";
                break;
            case URI_MATCH_ARTWORK_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_ARTWORK:
                result.table = "Artwork";
                break;
            case URI_MATCH_COLLECTION_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_COLLECTIONS:
                result.table = "Collections";
                break;
            case URI_MATCH_COLLECTION_ID_MEMBERS:
                // For member lists the path id filters on CollectionId rather than _id, so
                // collection/5/members selects every member row of collection 5.
                result.selection = "CollectionId=" + uri.getPathSegments().get(1);
            case URI_MATCH_COLLECTION_MEMBERS:
                result.table = "Collection_Media";
                break;
            case URI_MATCH_FOLDER_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_FOLDER:
                result.table = "Folders";
                break;
            case URI_MATCH_SOURCE_ID:
                result.selection = "_id=" + uri.getPathSegments().get(1);
            case URI_MATCH_SOURCE:
                result.table = "Sources";
                break;
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        // An empty constraint leaves the id filter alone. A non-empty one is wrapped in
        // parentheses so an OR inside it cannot escape the id filter: '_id=3 AND (a=1 OR b=2)'
        // rather than '_id=3 AND a=1 OR b=2'.
        if (!TextUtils.isEmpty(constraint)) {
            if (TextUtils.isEmpty(result.selection)) {
                result.selection = constraint;
            } else {
                result.selection += " AND (" + constraint + ")";
            }
        }

        return result;
    }

    public final SupportSQLiteDatabase getWritableDb() {
        return getDatabase(true);
    }

    /**
     * Inserts one row for the matched URI without locking or notifying; insert and bulkInsert hold
     * dbLock and send notifications. For media, name keys are removed from values in place and
     * replaced by the ids that the getOrInsert methods return. The caller's ContentValues
     * therefore changes. Returns the row URI with its new id, or null when db.insert gives -1.
     */
    public final Uri insertInternal(SupportSQLiteDatabase db, Uri uri, ContentValues values) {

        long id;

        switch (urlMatch.match(uri)) {
            case URI_MATCH_MEDIA: {
                long artistId = -1;
                // The name key is removed whether or not an id is found, so it never reaches
                // db.insert; ArtistId is stored only for a valid id.
                if (values.containsKey("ArtistName")) {
                    final String artistName = values.getAsString("ArtistName");
                    values.remove("ArtistName");

                    artistId = getOrInsertArtist(db, artistName);
                    if (artistId != -1) {
                        values.put("ArtistId", Long.valueOf(artistId));
                    }
                }
                // With an AlbumArtistName, the album is keyed by that artist's id. Without one,
                // any cached album of the same name is reused whatever its artist. Otherwise an
                // album is created under the track artist. For example, AlbumName 'Blue' alone
                // reuses an existing 'blue' album, or creates 'blue|<track artist id>'. With
                // neither an artist nor a cached name, no AlbumId is set.
                if (values.containsKey("AlbumName")) {
                    final String albumName = values.getAsString("AlbumName");
                    final String albumArtistName = values.getAsString("AlbumArtistName");

                    values.remove("AlbumArtistName");
                    values.remove("AlbumName");

                    long albumId = -1;

                    if (!TextUtils.isEmpty(albumArtistName)) {
                        // This reassignment only changes which artist the album is keyed by; the
                        // ArtistId already put into values keeps the track artist.
                        artistId = getOrInsertArtist(db, albumArtistName);
                    } else if (!TextUtils.isEmpty(albumName)) {
                        synchronized (albumNames) {
                            Long existingId = albumNames.get(albumName.toLowerCase());
                            if (existingId != null) {
                                albumId = existingId;
                            }
                        }
                    }

                    if (albumId == -1) {
                        if (artistId != -1) {
                            albumId = getOrInsertAlbum(db, albumName, artistId);
                        }
                    }

                    if (albumId != -1) {
                        values.put("AlbumId", Long.valueOf(albumId));
                    }
                }
                if (values.containsKey("GenreName")) {
                    final String genreName = values.getAsString("GenreName");
                    values.remove("GenreName");

                    final long genreId = getOrInsertGenre(db, genreName);
                    if (genreId != -1) {
                        values.put("GenreId", Long.valueOf(genreId));
                    }
                }
                if (values.containsKey("ComposerName")) {
                    final String composerName = values.getAsString("ComposerName");
                    values.remove("ComposerName");

                    final long composerId = getOrInsertComposer(db, composerName);
                    if (composerId != -1) {
                        values.put("ComposerId", Long.valueOf(composerId));
                    }
                }

                // Turns a FolderPath key into FolderId before the insert.
                resolveFolderId(db, values);

                id = db.insert("Media", 0, values);
                break;
            }
            case URI_MATCH_ARTWORK:
                id = db.insert("Artwork", 0, values);
                break;
            case URI_MATCH_COLLECTION_MEMBERS:
                // getAsLong returns null when the key is missing or its value is null, so a member
                // row without a collection is refused.
                if (values.getAsLong("CollectionId") == null) {
                    throw new UnsupportedOperationException("collectionId required");
                }
                id = db.insert("Collection_Media", 0, values);
                break;
            case URI_MATCH_COLLECTION_ID_MEMBERS: {
                final ContentValues collectionValues = new ContentValues(values);
                collectionValues.put("CollectionId", Long.valueOf(Long.parseLong(uri.getPathSegments().get(1))));

                id = db.insert("Collection_Media", 0, collectionValues);
                break;
            }
            // Fills defaults on a copy of values. For example, inserting {Name: 'Road'} stores
            // SortName 'Road' and sets DateAdded and DateModified to the same current time.
            case URI_MATCH_COLLECTIONS: {
                long now = System.currentTimeMillis();

                final ContentValues collectionValues = new ContentValues(values);
                if (!collectionValues.containsKey("SortName")) {
                    String name = collectionValues.getAsString("Name");
                    if (!TextUtils.isEmpty(name)) {
                        collectionValues.put("SortName", name);
                    }
                }
                if (!collectionValues.containsKey("DateAdded")) {
                    collectionValues.put("DateAdded", Long.valueOf(now));
                }
                if (!collectionValues.containsKey("DateModified")) {
                    collectionValues.put("DateModified", Long.valueOf(now));
                }

                // FromCloud is read and then removed, so it is not written as a column. When it is
                // true, touchCollection skips scheduling a cloud upload for the new collection.
                // Null or false still schedules one.
                final Boolean firstTime = collectionValues.getAsBoolean("FromCloud");
                collectionValues.remove("FromCloud");

                id = db.insert("Collections", 0, collectionValues);

                if (id != -1) {
                    touchCollection(db, id, firstTime);
                }
                break;
            }
            case URI_MATCH_SOURCE:
                id = db.insert("Sources", 0, values);
                break;
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        return id != -1 ? ContentUris.withAppendedId(uri, id) : null;
    }

    /**
     * Reads the collection's Pinned column. A missing row, a NULL value or any query error gives
     * false, and only the value 1 counts as pinned.
     */
    public final boolean isCollectionPinned(SupportSQLiteDatabase db, long collectionId) {
        boolean pinned = false;
        Cursor cursor = null;
        try {
            cursor = db.query(SupportSQLiteQueryBuilder.builder("Collections")
                    .columns(new String[]{ "Pinned" })
                    .selection("_id=?", new String[]{ String.valueOf(collectionId) })
                    .create());
            if (cursor == null) return false;

            if (cursor.getCount() > 0 && cursor.moveToNext() &&
                    !cursor.isNull(0)) {
                pinned = cursor.getInt(0) == 1;
            }
        } catch (Exception e1) {
            logger.error("isCollectionPinned error", e1);
        } finally {
            if (cursor != null) cursor.close();
        }

        return pinned;
    }

    /**
     * Runs LinkLocalPlaylist inside transact, which holds dbLock and one SQLite transaction. The
     * name string only labels the log line.
     */
    public final void linkPlaylist(final long collectionId, final String key, final CloudPlaylist cloudPlaylist) {
        Transaction transaction = new LinkLocalPlaylist(this, "playlist link: " + collectionId + " to " + key, key, cloudPlaylist, collectionId);
        transact(transaction);
    }

    /**
     * Acts only when the .info/connected value changes. On each switch to connected it writes a
     * server timestamp under connections/{deviceId}, arms removal of that entry for when the
     * connection drops, and on the first completed write attaches the counting listener. Going
     * offline only records the flag.
     */
    public final void updateConnectionFlag(boolean flag) {
        if (connectedFlag == flag) {
            return;
        }

        connectedFlag = flag;
        if (flag) {
            final DatabaseReference dbRef = userConnectionsRef.child(getDeviceId());

            dbRef.setValue(ServerValue.TIMESTAMP, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError af, DatabaseReference ef) {
                    if (af != null) {
                        logger.error("error saving connection flag", af.toException());
                    }

                    // The counting listener is attached in the completion callback, even after a
                    // failed write, so counting starts only after this device's own stamp has been
                    // tried.
                    if (!connectionListenerAttached) {
                        userConnectionsRef.addValueEventListener(userConnectionsValueListener);

                        connectionListenerAttached = true;
                    }
                }
            });
            // Re-armed on every reconnect, because a Realtime Database onDisconnect operation runs
            // only once.
            dbRef.onDisconnect().removeValue();
        }
    }

    /**
     * Called from getDatabase on first load. notifyForDescendants is false, so only changes
     * reported on the audio table URI itself reach mediaObserver.
     */
    public final void registerMediaObserver() {
        if (!observerRegistered) {
            getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mediaObserver);
            observerRegistered = true;
        }
    }

    /**
     * Deletes every media row of the Local source through DeleteSourceMedia in one transaction.
     * getSourceId inserts a Local source row when there is none. In that case the method returns
     * through the empty-ids check, since getIds gives null for no rows.
     */
    public final void removeLocalMedia() {
        long sourceId = getSourceId(NGMediaStore.SourceType.Local, null);
        if (sourceId == -1) return;

        final ArrayList<Long> mediaIds = getIds("Media", "SourceId=" + String.valueOf(sourceId));
        if (mediaIds == null || mediaIds.size() == 0) return;

        Transaction transaction = new DeleteSourceMedia(this, "remove local media", sourceId, mediaIds);
        transact(transaction);
    }

    /**
     * Replaces FolderPath in values with FolderId. An empty path just drops the key and leaves
     * FolderId unchanged, while a failed lookup stores FolderId as NULL.
     */
    public final void resolveFolderId(SupportSQLiteDatabase db, ContentValues values) {
        if (!values.containsKey("FolderPath")) {
            return;
        }

        String path = values.getAsString("FolderPath");
        values.remove("FolderPath");

        if (TextUtils.isEmpty(path)) {
            return;
        }

        long id = getFolderId(db, path);
        if (id != -1) {
            values.put("FolderId", Long.valueOf(id));
        } else {
            values.putNull("FolderId");
        }
    }

    /**
     * Under dbLock it clears every table and reinstalls the smart collections. It also removes the
     * restore flags so cloud playlists and media metadata are fetched again, marks the scan as not
     * done, empties the folder cache, and starts a full storage scan. Change notifications go out
     * after the lock is released.
     */
    public final void resetDatabase() {
        synchronized (dbLock) {
            final Context context = getContext();

            AppPreferences.remove(context, "RestoredCloudPlaylists");
            AppPreferences.remove(context, "RestoredMediaMetadata");

            scanCompleted = false;

            final RoomDatabase roomDatabase = MediaDatabase.companion.getDatabase(context);
            roomDatabase.clearAllTables();
            MediaDatabase.companion.insertSmartCollections(context, roomDatabase.getOpenHelper().getWritableDatabase());

            folderIds.clear();
            // Only albumKeys is nulled, because getDatabase uses it as the marker and then reloads
            // all five name maps together.
            albumKeys = null;

            MediaLibraryService.controller.scanStorage(context, null, 0);
        }

        notifyChange(NGMediaStore.Media.CONTENT_URI);
        notifyChange(NGMediaStore.Album.CONTENT_URI);
        notifyChange(NGMediaStore.Genre.CONTENT_URI);
        notifyChange(NGMediaStore.Artist.ALBUM_ARTISTS_URI);
        notifyChange(NGMediaStore.Composer.CONTENT_URI);
        notifyChange(NGMediaStore.Collection.CONTENT_URI);
    }

    /**
     * Uploads normal playlists with their items in PlayOrder: either one collection, or every
     * collection without a RemoteId when the id is null. Empty playlists are skipped. In Firestore
     * mode the server assigns the document id, which is stored afterwards. In Realtime mode a key
     * is made on the device and stored first, then nulled again if the write fails.
     */
    public final void saveLocalPlaylistToCloud(final Long collectionId) {
        if (collectionId != null) {
            // Dropping the cached Long lets touchCollection create a fresh one for the next sync
            // of this collection.
            collectionTouchCache.remove(collectionId);
        }

        // Returns quietly when the backend for the current mode is not set up: no user, or in
        // Firestore mode no Twistpass SKU.
        if (App.IS_DEBUG) {
            if (playlistsCollection == null) {
                return;
            }
        } else {
            if (realtimeRoot == null) {
                return;
            }
        }

        ArrayList<String> paramsList = new ArrayList<>();
        // Type is matched against the ordinal of PlaylistType.Normal. With collection 9, the
        // selection becomes 'Type=? AND _id=?' with arguments [that ordinal, '9'].
        paramsList.add(String.valueOf(NGMediaStore.PlaylistType.Normal.ordinal()));

        String selection = "Type=?";

        if (collectionId != null) {
            selection += " AND _id=?";

            paramsList.add(String.valueOf(collectionId));
        } else {
            selection += "AND RemoteId IS NULL";
        }

        String[] params = paramsList.toArray(new String[0]);

        Cursor c = queryTable("Collections", new String[]{"_id", "Name", "RemoteId", "DateAdded", "DateModified"}, selection,
                params, null, null, null);
        if (c == null) {
            logger.warn("saveLocalPlaylistToCloud: null cursor");
            return;
        }

        DatabaseReference localPlaylistsRef = null;

        if (!App.IS_DEBUG) {
            localPlaylistsRef = realtimeRoot.child("playlists");
        }

        try {
            while (c.moveToNext()) {
                final long id = c.getLong(0);
                final String name = c.getString(1);
                final String remoteId = c.getString(2);
                final long dateAdded = c.getLong(3);
                final long dateModified = c.getLong(4);

                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                // Joining on Signature leaves out member rows whose signature no longer matches
                // any MediaInfo row, so such tracks are not uploaded.
                builder.setTables("Collection_Media, MediaInfo");
                builder.appendWhere("MediaInfo.Signature = Collection_Media.Signature AND CollectionId = " + id);

                Cursor ic = runQuery(builder, new String[]{"MediaInfo.Signature", "LocalPath", "RemotePath"}, null, null, null, null,
                        "PlayOrder");
                if (ic == null) {
                    logger.warn("saveLocalPlaylistToCloud: error getting items for collection " + id);
                    continue;
                }

                try {
                    if (ic.getCount() == 0) {
                        logger.info("saveLocalPlaylistToCloud: skipping empty collection " + name);
                        continue;
                    }

                    final ArrayList<PlaylistItem> playlistItems = new ArrayList<>();
                    while (ic.moveToNext()) {
                        final PlaylistItem item = new PlaylistItem();
                        item.s = ic.getString(0);
                        // RemotePath is preferred, and LocalPath is used only when RemotePath is
                        // NULL. Either way only the file name is kept, so '/music/a/b.mp3' becomes
                        // 'b.mp3'.
                        if (ic.isNull(2)) {
                            item.f = ic.getString(1);
                        } else {
                            item.f = ic.getString(2);
                        }
                        if (item.f != null) {
                            item.f = new File(item.f).getName();
                        }
                        playlistItems.add(item);
                    }

                    final CloudPlaylist cloudPlaylist = new CloudPlaylist();
                    // The owner field is needed only in Realtime mode, where playlistsQuery
                    // filters playlists by owner. Firestore keeps them under the user's own
                    // document instead.
                    if (!App.IS_DEBUG) {
                        cloudPlaylist.owner = currentUser.getUid();
                    }
                    cloudPlaylist.dateModified = dateModified;
                    cloudPlaylist.dateCreated = dateAdded;
                    cloudPlaylist.name = name;
                    cloudPlaylist.items = playlistItems;

                    if (App.IS_DEBUG) {
                        final String key = remoteId;
                        if (key == null) {
                            // No RemoteId yet: add lets the server pick the id, and the completion
                            // stores it as RemoteId. values2 has no DateModified, so this update
                            // does not call touchCollection, and saving the key does not schedule
                            // another sync.
                            playlistsCollection.add(cloudPlaylist.toMap()).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
                                @Override
                                public void onComplete(Task<DocumentReference> ov) {
                                    if (ov.isSuccessful()) {
                                        final String newKey = ov.getResult().getId();
                                        logger.info("saveLocalPlaylistToCloud: playlist saved key=" + newKey + " name=" + cloudPlaylist.name);

                                        ContentValues values2 = new ContentValues(1);
                                        values2.put("RemoteId", newKey);

                                        if (NGMediaProvider.this.update(NGMediaStore.Collection.CONTENT_URI, values2, "_id=?", new String[]{String.valueOf(id)}) != 1) {
                                            logger.warn("saveLocalPlaylistToCloud: error updating remoteId on collection " + id);
                                        }
                                    } else {
                                        logger.error("saveLocalPlaylistToCloud: error saving playlist name=" + cloudPlaylist.name, ov.getException());
                                    }
                                }
                            });
                        } else {
                            // set without merge options replaces the whole cloud document with
                            // this playlist.
                            playlistsCollection.document(key).set(cloudPlaylist.toMap()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> ov) {
                                    if (ov.isSuccessful()) {
                                        logger.info("saveLocalPlaylistToCloud: playlist saved key=" + key + " name=" + cloudPlaylist.name);
                                    } else {
                                        logger.error("saveLocalPlaylistToCloud: error saving playlist name=" + cloudPlaylist.name, ov.getException());
                                    }
                                }
                            });
                        }
                    } else {
                        // assign a key locally, then save to cloud

                        final String key;
                        if (remoteId == null) {
                            // push().getKey() makes a unique key on the device without a network
                            // call, so RemoteId can be saved before the upload starts.
                            key = localPlaylistsRef.push().getKey();

                            ContentValues values2 = new ContentValues(1);
                            values2.put("RemoteId", key);

                            if (update(NGMediaStore.Collection.CONTENT_URI, values2, "_id=?", new String[]{String.valueOf(id)}) != 1) {
                                logger.warn("saveLocalPlaylistToCloud: error updating remoteId on collection " + id);
                                // If RemoteId cannot be stored, nothing is uploaded for this
                                // playlist, so no cloud copy exists without a local link.
                                continue;
                            }
                        } else {
                            key = remoteId;
                        }

                        localPlaylistsRef.child(key).setValue(cloudPlaylist.toMap(), new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError af, DatabaseReference ef) {
                                if (af == null) {
                                    logger.info("saveLocalPlaylistToCloud: playlist saved key=" + key + " name=" + cloudPlaylist.name);
                                } else {
                                    logger.error("saveLocalPlaylistToCloud: error saving playlist name=" + cloudPlaylist.name, af.toException());

                                    // A failed write nulls RemoteId again, so the next run with a
                                    // null id selects this playlist and retries.
                                    ContentValues values2 = new ContentValues(1);
                                    values2.putNull("RemoteId");

                                    if (NGMediaProvider.this.update(NGMediaStore.Collection.CONTENT_URI, values2, "_id=?", new String[]{String.valueOf(id)}) != 1) {
                                        logger.warn("saveLocalPlaylistToCloud: error nulling remoteId on collection " + id);
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e1) {
                    logger.error("saveLocalPlaylistToCloud: error processing items for collection " + id, e1);
                } finally {
                    // closeQuietly in finally also runs on the continue taken for an empty
                    // playlist.
                    IoUtils.closeQuietly(ic);
                }
            }
        } catch (Exception e1) {
            logger.error("saveLocalPlaylistToCloud error", e1);
        } finally {
            IoUtils.closeQuietly(c);
        }
    }

    public final void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    public final void onMediaScannerFinished() {
        // The scanner path waits 2000 ms so that a burst of finished-scan signals collapses into
        // one job.
        onExternalStorageChanged(2000);
    }

    /**
     * Debounces MSG_START_SERVICE by removing any pending copy first. For example, calls at 0 ms
     * and 1500 ms with a 2000 ms delay start one scan at 3500 ms. A delay of 0 posts at once but
     * still cancels pending ones.
     */
    public final void onExternalStorageChanged(int delayMS) {
        workerHandler.removeMessages(MSG_START_SERVICE);

        if (delayMS > 0) {
            workerHandler.sendEmptyMessageDelayed(MSG_START_SERVICE, delayMS);
        } else {
            workerHandler.sendEmptyMessage(MSG_START_SERVICE);
        }
    }

    /**
     * getValue gives null for a node with no value, which is logged and dropped. Otherwise the
     * node key and playlist are handed to the worker for syncCloudPlaylist.
     */
    public final void onPlaylistChanged(final DataSnapshot re, final String s1) {
        CloudPlaylist qo = re.getValue(CloudPlaylist.class);
        if (qo == null) {
            logger.warn(s1 + " invalid: " + re);
            return;
        }

        Message message = workerHandler.obtainMessage(MSG_SYNC_CLOUD_PLAYLIST, new Pair<String, CloudPlaylist>(re.getKey(), qo));
        workerHandler.sendMessage(message);
    }

    /**
     * Brings cloud state in line with currentUser. onCreate calls it at start without email
     * verification, and auth changes call it with verification. In Firestore mode, sign-out
     * removes every listener and sign-in stamps this device before listening to connections. In
     * Realtime mode, references are built or torn down, keyed on realtimeRoot. In both modes the
     * media collection is set or cleared at the end.
     */
    public final void updateCloudState(boolean verifyEmail) {
        final Context context = getContext();

        if (App.IS_DEBUG) {
            if (currentUser == null) {
                if (connectionsRegistration != null) {
                    connectionsRegistration.remove();
                    connectionsRegistration = null;
                }
                if (playlistsRegistration != null) {
                    playlistsRegistration.remove();
                    playlistsRegistration = null;
                }
                if (stationsRegistration != null) {
                    stationsRegistration.remove();
                    stationsRegistration = null;
                }
                if (podcastsRegistration != null) {
                    podcastsRegistration.remove();
                    podcastsRegistration = null;
                }
                if (podcastHelper != null) {
                    podcastHelper.stopListening();
                    podcastHelper = null;
                }
                playlistsCollection = null;

                // Clearing RemoteIds runs on the worker. The RestoredCloudPlaylists flag is
                // removed so the next sign-in restores playlists again.
                workerHandler.sendEmptyMessage(MSG_UNLINK_CLOUD_PLAYLISTS);

                AppPreferences.remove(context, "RestoredCloudPlaylists");
            } else {
                // Without the SKU, signing in sets up no Firestore playlist or connection state,
                // and the media collection stays null too.
                if (PremiumUtils.hasTwistpassSku(context)) {
                    // Only calls from the auth listener or the worker pass true, so start-up never
                    // sends a verification mail.
                    if (verifyEmail && !currentUser.isEmailVerified()) {
                        currentUser.sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> ov) {
                                if (!ov.isSuccessful()) {
                                    logger.error("error sending email verification", ov.getException());
                                }
                            }
                        });
                    }

                    playlistsDirty = true;

                    final String uid = currentUser.getUid();
                    final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                    playlistsCollection = firestore.collection("users").document(uid).collection("playlists");

                    final CollectionReference a = firestore.collection("users").document(uid).collection("connections");
                    final HashMap<String, Object> objectHashMap = new HashMap<>();
                    objectHashMap.put("timestamp", FieldValue.serverTimestamp());

                    // The connections listener is added only after this device's stamp has been
                    // written, so its first count can include this device.
                    a.document(getDeviceId()).set(objectHashMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> ov) {
                            if (ov.isSuccessful()) {
                                connectionsRegistration = a.addSnapshotListener(userConnectionsListener);
                            } else {
                                logger.error("error updating connection timestamp", ov.getException());
                            }
                        }
                    });
                }
            }
        } else {
            if (currentUser == null) {
                if (realtimeRoot != null) {
                    if (connectionListenerAttached) {
                        userConnectionsRef.removeEventListener(userConnectionsValueListener);
                        connectionListenerAttached = false;
                    }
                    if (playlistsChildRegistered) {
                        playlistsQuery.removeEventListener(playlistsChildListener);
                        playlistsChildRegistered = false;
                    }

                    connectedRef.removeEventListener(connectedListener);
                    connectedFlag = false;

                    playlistsQuery = null;
                    userConnectionsRef = null;
                    connectedRef = null;
                    realtimeRoot = null;

                    workerHandler.sendEmptyMessage(MSG_UNLINK_CLOUD_PLAYLISTS);

                    AppPreferences.remove(context, "RestoredCloudPlaylists");
                }
            } else {
                // realtimeRoot doubles as the set-up marker, so repeat calls while signed in
                // change nothing.
                if (realtimeRoot == null) {
                    playlistsDirty = true;

                    realtimeRoot = FirebaseDatabase.getInstance().getReference();
                    playlistsQuery = realtimeRoot.child("playlists").orderByChild("owner").equalTo(currentUser.getUid());
                    userConnectionsRef = realtimeRoot.child("users").child(currentUser.getUid()).child("connections");

                    connectedRef = realtimeRoot.child(".info/connected");
                    // Starts the chain in which connectedListener calls updateConnectionFlag,
                    // which writes the stamp and attaches userConnectionsValueListener, which
                    // calls attachCloudListeners.
                    connectedRef.addValueEventListener(connectedListener);
                }
            }
        }

        if (currentUser == null) {
            if (mediaRegistration != null) {
                mediaRegistration.remove();
                mediaRegistration = null;
            }

            mediaCollection = null;
            connectionCount = null;
        } else {
            if (PremiumUtils.hasTwistpassSku(context)) {
                final String uid = currentUser.getUid();
                mediaCollection = FirebaseFirestore.getInstance().collection("users").document(uid).collection("media");
            }
        }
    }

    /**
     * Reconciles one cloud playlist with local data under dbLock. An unlinked trashed playlist is
     * deleted from the cloud. An unlinked one is matched by name, then by equal items or equal
     * dates, and linked, or else inserted. A linked one is deleted locally when trashed, or
     * otherwise the newer DateModified wins.
     */
    public final void syncCloudPlaylist(final String key, final CloudPlaylist cloudPlaylist) {
        final Context context = getContext();

        logger.info("syncCloudPlaylist: key=" + key + ", name=" + cloudPlaylist.name);

        synchronized (dbLock) {
            Pair<Long, CloudPlaylist> match = MediaStoreHelper.findByKey(context, key);
            if (match == null) {
                // The playlist is trashed and has no local link, so nothing local remains to
                // delete; the cloud copy itself is removed.
                if (cloudPlaylist.trashed != null && cloudPlaylist.trashed) {
                    if (App.IS_DEBUG) {
                        playlistsCollection.document(key).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> ov) {
                                if (ov.isSuccessful()) {
                                    logger.info("syncCloudPlaylist: removed trashed playlist=" + key);
                                } else {
                                    logger.warn("syncCloudPlaylist: error removing trashed playlist=" + key, ov.getException());
                                }
                            }
                        });
                    } else {
                        realtimeRoot.child("playlists").child(key).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError af, DatabaseReference ef) {
                                if (af != null) {
                                    logger.warn("syncCloudPlaylist: error removing trashed playlist=" + key, af.toException());
                                } else {
                                    logger.info("syncCloudPlaylist: removed trashed playlist=" + key);
                                }
                            }
                        });
                    }

                    return;
                }

                // Candidates share the playlist's name. Equal item lists are tried first, then
                // equal created and modified dates. For example, two local 'Road' playlists where
                // only one has the same items link to that one without a content update.
                boolean sameDate = false;
                List<Pair<Long, CloudPlaylist>> matches = MediaStoreHelper.findPlaylistsByName(context, cloudPlaylist.name);
                if (matches != null && matches.size() > 0) {
                    // compare items
                    for (Pair<Long, CloudPlaylist> localMatch : matches) {
                        if (localMatch.second.items.equals(cloudPlaylist.items)) {
                            match = localMatch;
                            break;
                        }
                    }

                    // compare dates
                    if (match == null) {
                        for (Pair<Long, CloudPlaylist> localMatch : matches) {
                            if (sameLong(localMatch.second.dateCreated, cloudPlaylist.dateCreated) &&
                                    sameLong(localMatch.second.dateModified, cloudPlaylist.dateModified)) {
                                match = localMatch;
                                sameDate = true;
                                break;
                            }
                        }
                    }
                }

                if (match != null) {
                    linkPlaylist(match.first, key, cloudPlaylist);

                    // Only a date match copies cloud content into the local playlist. An items
                    // match already has the same items, so linking is enough.
                    if (sameDate) {
                        MediaStoreHelper.updatePlaylist(context, key, match.first, cloudPlaylist);
                    }
                } else {
                    MediaStoreHelper.insertPlaylist(context, key, cloudPlaylist);
                }
            } else {
                CloudPlaylist oldPlaylist = match.second;
                if (cloudPlaylist.trashed != null && cloudPlaylist.trashed) {
                    // fromTransaction true keeps deleteCloudPlaylists from trashing the cloud copy
                    // again, since the cloud already marked it trashed.
                    if (deleteInternal(NGMediaStore.Collection.getCollectionUriById(match.first.longValue()), null, null, true) == 1) {
                        logger.info("syncCloudPlaylist: deleted local playlist");
                    } else {
                        logger.info("syncCloudPlaylist: failed to delete local playlist");
                    }
                } else if (cloudPlaylist.dateModified == oldPlaylist.dateModified) {
                    logger.info("syncCloudPlaylist: not changed");
                } else if (cloudPlaylist.dateModified > oldPlaylist.dateModified) {
                    logger.info(String.format("syncCloudPlaylist: cloud most recent (%s > %s",
                            MediaStoreHelper.formatDate(cloudPlaylist.dateModified.longValue()),
                            MediaStoreHelper.formatDate(oldPlaylist.dateModified.longValue())));

                    MediaStoreHelper.updatePlaylist(context, key, match.first, cloudPlaylist);
                } else if (cloudPlaylist.dateModified < oldPlaylist.dateModified) {
                    logger.info(String.format("syncCloudPlaylist: local most recent (%s < %s)",
                            MediaStoreHelper.formatDate(cloudPlaylist.dateModified.longValue()),
                            MediaStoreHelper.formatDate(oldPlaylist.dateModified.longValue())));
                }
            }
        }
    }

    /**
     * Null-aware equality for boxed dates: two nulls count as the same, and one null never matches
     * a value.
     */
    private static boolean sameLong(Long a, Long b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Passes a null firstTime, so real collections always get a cloud sync scheduled.
     */
    public final void touch(SupportSQLiteDatabase db, long collectionId) {
        touchCollection(db, collectionId, null);
    }

    /**
     * For real collections (id 0 or above), schedules a collapsed cloud sync unless the change
     * came from the cloud, and in Firestore mode a collapsed MSG_HANDLE_MEDIA_UPDATE. For smart
     * collections (negative ids), it only bumps DateModified on their row. Either way it may
     * schedule a pinned download and queues playlist artwork work, each 1000 ms later.
     */
    public final void touchCollection(SupportSQLiteDatabase db, final long collectionId, Boolean firstTime) {
        logger.info("touchCollection collectionId=" + collectionId);

        if (collectionId >= 0) {
            if (firstTime == null || !firstTime) {
                // reuse one Long per collection so pending messages can be matched and removed
                Long previousId = collectionTouchCache.get(collectionId);
                if (previousId == null) {
                    previousId = collectionId;
                    collectionTouchCache.put(collectionId, previousId);
                }

                // Removing and then reposting means only the last touch within a second runs. For
                // example, ten edits 100 ms apart give one sync, 1000 ms after the last edit.
                workerHandler.removeMessages(MSG_SYNC_COLLECTION, previousId);
                workerHandler.sendMessageDelayed(workerHandler.obtainMessage(MSG_SYNC_COLLECTION, previousId), 1000L);
            }
            if (App.IS_DEBUG) {
                workerHandler.removeMessages(MSG_HANDLE_MEDIA_UPDATE, Long.valueOf(collectionId));
                workerHandler.sendMessageDelayed(workerHandler.obtainMessage(MSG_HANDLE_MEDIA_UPDATE, Long.valueOf(collectionId)), 1000L);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("DateModified", Long.valueOf(System.currentTimeMillis()));

            if (db.update("Collections", 0, values, "_id=?", new String[] { String.valueOf(collectionId) }) != 1) {
                logger.warn("error updating dateModified on collection " + collectionId);
            }
        }

        final Context context = getContext();
        // A download is queued only when downloads are enabled and this collection is pinned, and
        // pending download requests collapse into one.
        if (SettingsUtils.isDownloadEnabled(context) && isCollectionPinned(db, collectionId)) {
            downloadHandler.removeMessages(MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD);
            downloadHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD, 1000L);
        }

        // Unlike the sync, this runnable is not removed first, so each touch queues its own
        // artwork call.
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArtworkService.Companion.processPlaylistImage(context, new long[]{collectionId});
            }
        }, 1000L);
    }

    /**
     * Runs a Transaction inside one SQLite transaction under dbLock. If execute throws,
     * setTransactionSuccessful is skipped, endTransaction rolls back and the exception reaches the
     * caller. Returns false only when no database could be opened.
     */
    public final boolean transact(Transaction task) {
        synchronized (dbLock) {
            String taskName = task.getName();

            SupportSQLiteDatabase db = getWritableDb();
            if (db == null) {
                logger.info("can't transact [" + taskName + "] as db is not available");
                return false;
            }

            db.beginTransaction();
            try {
                task.execute(db);

                db.setTransactionSuccessful();
            } finally {
                // The start time is taken inside finally, so the logged figure covers only
                // endTransaction, that is, the commit or rollback.
                long start = System.currentTimeMillis();
                db.endTransaction();
                logger.info("transact [" + taskName + "] took " + (System.currentTimeMillis() - start) + "ms");
            }

            return true;
        }
    }

    public final void unlinkCloudPlaylists() {
        // ClearCollectionRemoteIds runs as one transaction. The worker queues it after sign-out.
        Transaction transaction = new ClearCollectionRemoteIds(this, "unlink cloud playlists");
        transact(transaction);
    }

    /**
     * Recomputes each audio item's Signature from Title, ArtistName, AlbumName and TrackNumber
     * modulo 1000, then encodes it with ByteEncoding.encode. For each changed signature it moves
     * the Media row and every Collection_Media row holding the old value, so playlists keep the
     * track. All ops apply in one batch.
     */
    public final void upgradeSignatures() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        Cursor cursor = null;

        try {
            cursor = queryTable("MediaInfo", new String[]{"_id", "Signature", "Title", "ArtistName", "AlbumName",
                    "TrackNumber"}, "Type=" + NGMediaStore.MediaType.Audio.getValue(), null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String playlistSignature = cursor.getString(1);
                    String title = cursor.getString(2);
                    String artistName = cursor.getString(3);
                    String albumName = cursor.getString(4);

                    long diskNum = 0;
                    if (!cursor.isNull(5)) {
                        diskNum = (cursor.getLong(5) % 1000L);
                    }

                    // Empty artist or album becomes '<unknown>'. For example, title 'Hey', no
                    // artist, album 'Best' and TrackNumber 2005 give 'A|hey|<unknown>|best|5'
                    // before encoding.
                    String newSignature = "A|" + title.toLowerCase() + "|" +
                            (TextUtils.isEmpty(artistName) ? "<unknown>" : artistName.toLowerCase()) + "|" +
                            (TextUtils.isEmpty(albumName) ? "<unknown>" : albumName.toLowerCase()) + "|" +
                            String.valueOf(diskNum);

                    try {
                        newSignature = ByteEncoding.encode(newSignature.getBytes("UTF-8"));
                    } catch (Exception e1) {
                        logger.error("encoding error", e1);
                        continue;
                    }

                    // An unchanged signature queues nothing, so running this again after it has
                    // completed produces no ops.
                    if (newSignature.equals(playlistSignature)) {
                        continue;
                    }

                    // Both updates use the old signature read from the cursor, so the member rows
                    // are found even though the Media row changes first.
                    ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUriById(id))
                            .withValue("Signature", newSignature).build());

                    ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection.Members.CONTENT_URI)
                            .withSelection("Signature=?", new String[]{ playlistSignature })
                            .withValue("Signature", newSignature).build());
                }
            }

            if (ops.size() > 0) {
                getContext().getContentResolver().applyBatch(NGMediaStore.authority, ops);
            }
        } catch (Exception e1) {
            logger.error("upgradeSignatures error", e1);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Wraps the whole batch in one transaction under dbLock. super.applyBatch calls this
     * provider's insert, update and delete for each op, and those re-enter dbLock on the same
     * thread. On any failure the error is logged, the transaction rolls back and null is returned
     * instead of an exception.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        enforceCaller();

        synchronized (dbLock) {
            SupportSQLiteDatabase db = getWritableDb();

            if (db != null) {
                ContentProviderResult[] results = null;

                db.beginTransaction();
                try {
                    results = super.applyBatch(operations);
                    db.setTransactionSuccessful();
                } catch (Exception e1) {
                    logger.error("applyBatch error", e1);
                } finally {
                    db.endTransaction();
                }

                return results;
            }
        }

        return null;
    }

    /**
     * Lets through this uid first. It then accepts, in order: the projection package named here,
     * by calling package or by uid; the 'android' uid and com.valreVel.alarmClock; and
     * com.android.* packages flagged as system apps. Any other caller must share this app's
     * signing certificate, or an IllegalStateException is thrown.
     */
    public final void enforceCaller() {
        int uid = Binder.getCallingUid();
        if (uid == ownUid) return;

        // getCallingPackage exists from API 19, so on older releases only the uid's package list
        // below is checked.
        if (Build.VERSION.SDK_INT >= 19) {
            String pkg = getCallingPackage();
            if ("com.google.android.projection.gearhead".equals(pkg)) {
                return;
            }
        }

        PackageManager packageManager = getContext().getPackageManager();
        List<String> packageNames = Arrays.asList(packageManager.getPackagesForUid(uid));

        if (packageNames.contains("com.google.android.projection.gearhead")) {
            return;
        }

        if (packageNames.contains("android") || packageNames.contains("com.valreVel.alarmClock")) {
            return;
        }

        for (String pkg : packageNames) {
            if (pkg.startsWith("com.android.") && isSystemPackage(packageManager, pkg)) {
                return;
            }
        }

        // checkSignatures compares the certificates of the two uids' packages; anything but
        // SIGNATURE_MATCH is refused.
        if (packageManager.checkSignatures(uid, ownUid) != PackageManager.SIGNATURE_MATCH) {
            throw new IllegalStateException("I'm sorry, Dave. I'm afraid I can't do that.");
        }
    }

    /**
     * True when the package is installed with FLAG_SYSTEM; a package that cannot be found counts
     * as not system.
     */
    private static boolean isSystemPackage(PackageManager pm, String pkg) {
        try {
            return (pm.getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e1) {
            return false;
        }
    }

    /**
     * Inserts every row in one transaction and returns how many got an id. A row that db.insert
     * rejects is simply not counted, but an exception from any row rolls back all of them and
     * returns 0. For example, five rows with one rejected return 4.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        enforceCaller();

        synchronized (dbLock) {
            SupportSQLiteDatabase db = getWritableDb();
            if (db == null) return 0;

            int inserted = 0;

            db.beginTransaction();
            try {
                for (final ContentValues values : valuesArray) {
                    Uri result = insertInternal(db, uri, values);
                    if (result != null) {
                        inserted++;
                    }
                }

                db.setTransactionSuccessful();

                if (inserted > 0) {
                    notifyChange(uri);

                    // Media inserts also resolve composers, folders and genres, so those lists are
                    // notified too.
                    if (NGMediaStore.Media.CONTENT_URI.equals(uri)) {
                        notifyChange(NGMediaStore.Composer.CONTENT_URI);
                        notifyChange(NGMediaStore.Folder.CONTENT_URI);
                        notifyChange(NGMediaStore.Genre.CONTENT_URI);
                    }
                }
            } catch (Exception e1) {
                logger.error("bulkInsert error", e1);
                return 0;
            } finally {
                db.endTransaction();
            }

            return inserted;
        }
    }

    /**
     * Runs on the worker 2000 ms after a metadata update. For each matching MediaInfo row it
     * merges the changed fields into the track's cloud document, unless they came from the cloud.
     * For local files it also writes the tags with TagEditor. When the new tags change the
     * signature, the Media and Collection_Media rows are moved to it in one batch.
     */
    public final void writeMetadata(Context context, PendingUpdate update) {
        String selection = update.selection;
        // Without cloud mirroring, only rows with a LocalPath can be changed, so the rest are
        // filtered out. An empty selection is left empty, so every row is visited.
        if (!TextUtils.isEmpty(selection) && (mediaCollection == null)) {
            selection += " AND LocalPath IS NOT NULL";
        }

        Cursor cursor = queryTable("MediaInfo", new String[] { "_id", "LocalPath", "Title", "ArtistName", "AlbumName",
                "TrackNumber", "Signature", "SourceType" }, selection, update.selectionArgs, null, null, null);
        if (cursor == null) return;

        final ContentValues values = update.values;

        try {
            if (cursor.getCount() > 0) {
                final ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                while (cursor.moveToNext()) {
                    final String playlistSignature = cursor.getString(6);
                    // The cloud document id is the row's current signature, the same id that
                    // mediaQueryListener matches against Signature.
                    if (mediaCollection != null && !values.containsKey("FromCloud")) {
                        HashMap<String, Object> updates = new HashMap<>();
                        if (values.containsKey("Title")) {
                            updates.put("t", values.getAsString("Title"));
                        }
                        if (values.containsKey("ArtistName")) {
                            updates.put("ar", values.getAsString("ArtistName"));
                        }
                        if (values.containsKey("AlbumName")) {
                            updates.put("al", values.getAsString("AlbumName"));
                        }
                        if (values.containsKey("AlbumArtistName")) {
                            updates.put("aa", values.getAsString("AlbumArtistName"));
                        }
                        if (values.containsKey("ComposerName")) {
                            updates.put("c", values.getAsString("ComposerName"));
                        }
                        if (values.containsKey("GenreName")) {
                            updates.put("g", values.getAsString("GenreName"));
                        }
                        if (values.containsKey("TrackNumber")) {
                            updates.put("tr", values.getAsInteger("TrackNumber"));
                        }
                        if (values.containsKey("Year")) {
                            updates.put("y", values.getAsInteger("Year"));
                        }
                        if (values.containsKey("UserRating")) {
                            updates.put("r", values.getAsInteger("UserRating"));
                        }
                        if (values.containsKey("PlayCount")) {
                            updates.put("pc", values.getAsLong("PlayCount"));
                        }
                        if (updates.size() > 0) {
                            // SetOptions.merge changes only the listed fields and keeps the
                            // document's other values.
                            mediaCollection.document(playlistSignature).set(updates, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> ov) {
                                    if (!ov.isSuccessful()) {
                                        logger.error("error saving metadata to cloud", ov.getException());
                                    }
                                }
                            });
                        }
                    }

                    // a play count update alone is not written to the file
                    if (!values.containsKey("PlayCount") ||
                            values.size() != 2) {
                        // Only rows of the Local source with a LocalPath are written to files.
                        if (cursor.getInt(7) == NGMediaStore.SourceType.Local.getValue() &&
                                !cursor.isNull(1)) {
                            long id = cursor.getLong(0);
                            String path = cursor.getString(1);
                            String title = cursor.getString(2);
                            String artistName = cursor.getString(3);
                            String albumName = cursor.getString(4);

                            long diskNum = 0;
                            if (!cursor.isNull(5)) {
                                diskNum = (cursor.getLong(5) % 1000L);
                            }

                            TagEditor editor = new TagEditor();
                            try {
                                editor.open(path);
                                if (values.containsKey("Title")) {
                                    title = values.getAsString("Title");
                                    editor.setTitle(title);
                                }
                                if (values.containsKey("ArtistName")) {
                                    artistName = values.getAsString("ArtistName");
                                    editor.setArtist(artistName);
                                }
                                if (values.containsKey("AlbumName")) {
                                    albumName = values.getAsString("AlbumName");
                                    editor.setAlbum(albumName);
                                }
                                if (values.containsKey("AlbumArtistName")) {
                                    String artName = values.getAsString("AlbumArtistName");
                                    editor.setAlbumArtist(artName);
                                }
                                if (values.containsKey("ComposerName")) {
                                    String composerName = values.getAsString("ComposerName");
                                    editor.setComposer(composerName);
                                }
                                if (values.containsKey("GenreName")) {
                                    String genreName = values.getAsString("GenreName");
                                    editor.setGenre(genreName);
                                }
                                // TrackNumber packs disc and track: 2005 writes track 5 on disc 2.
                                if (values.containsKey("TrackNumber")) {
                                    int track = values.getAsInteger("TrackNumber");
                                    editor.setTrackNumber(track % 1000);
                                    editor.setDiscNumber(track / 1000);
                                }
                                if (values.containsKey("Year")) {
                                    int year = values.getAsInteger("Year");
                                    editor.setYear(year);
                                }
                                if (values.containsKey("UserRating")) {
                                    int rating = values.getAsInteger("UserRating");
                                    editor.setRating(rating);
                                }
                                // A failed save skips the signature update for this row; the
                                // finally block still closes the editor.
                                if (!editor.save()) {
                                    logger.warn("error writing metadata to " + path);
                                    continue;
                                }

                                logger.info("wrote metadata to " + path);

                                // Built the same way as in upgradeSignatures, with the new Title,
                                // ArtistName and AlbumName where they changed and the stored
                                // values otherwise.
                                String newSignature = "A|" + title.toLowerCase() + "|" +
                                        (TextUtils.isEmpty(artistName) ? "<unknown>" : artistName.toLowerCase()) + "|" +
                                        (TextUtils.isEmpty(albumName) ? "<unknown>" : albumName.toLowerCase()) + "|" + String.valueOf(diskNum);
                                newSignature = ByteEncoding.encode(newSignature.getBytes("UTF-8"));

                                if (!newSignature.equals(playlistSignature)) {
                                    ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Media.getMediaUriById(id))
                                            .withValue("Signature", newSignature).build());

                                    ops.add(ContentProviderOperation.newUpdate(NGMediaStore.Collection.Members.CONTENT_URI)
                                            .withSelection("Signature=?", new String[]{ playlistSignature })
                                            .withValue("Signature", newSignature).build());
                                }
                            } catch (Exception e1) {
                                logger.error("error writing metadata to " + path, e1);
                            } finally {
                                editor.close();
                            }
                        }
                    }
                }

                if (ops.size() > 0) {
                    try {
                        // Goes through the resolver into this provider's applyBatch, so all
                        // signature moves commit in one transaction.
                        context.getContentResolver().applyBatch(NGMediaStore.authority, ops);
                    } catch (Exception e1) {
                        logger.error("error applying batch signature updates", e1);
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A client delete passes fromTransaction false, so removing a linked collection also
        // trashes or removes its cloud copy.
        return deleteInternal(uri, selection, selectionArgs, false);
    }

    /**
     * Called by both connection listeners and by onScanCompletedEvent. It does nothing until
     * connectionCount is known and a scan has finished. With two or more recent devices it
     * attaches live listeners, each at most once. With one, it restores media metadata and
     * playlists once, each guarded by a preference that is set before the fetch.
     */
    public final void attachCloudListeners() {
        if (connectionCount != null && scanCompleted) {
            if (connectionCount.intValue() > 1) {
                if (App.IS_DEBUG) {
                    if (playlistsRegistration == null) {
                        playlistsRegistration = playlistsCollection.addSnapshotListener(playlistsQueryListener);
                    }
                } else {
                    if (!playlistsChildRegistered) {
                        playlistsQuery.addChildEventListener(playlistsChildListener);
                        playlistsChildRegistered = true;
                    }
                }

                if (mediaCollection != null) {
                    if (mediaRegistration == null) {
                        mediaRegistration = mediaCollection.addSnapshotListener(mediaQueryListener);
                    }
                }
            } else {
                final Context context = getContext();

                if (mediaCollection != null && !AppPreferences.getBoolean(context, "RestoredMediaMetadata", false)) {
                    AppPreferences.putBoolean(context, "RestoredMediaMetadata", true);

                    // The one-time result is fed to mediaQueryListener's own onEvent with a null
                    // error, so it is handled exactly like a live snapshot.
                    mediaCollection.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> ov) {
                            if (ov.isSuccessful()) {
                                mediaQueryListener.onEvent(ov.getResult(), null);
                            } else {
                                logger.error("media get error", ov.getException());
                            }
                        }
                    });
                }

                if (!AppPreferences.getBoolean(context, "RestoredCloudPlaylists", false)) {
                    AppPreferences.putBoolean(context, "RestoredCloudPlaylists", true);

                    if (App.IS_DEBUG) {
                        playlistsCollection.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> ov) {
                                if (ov.isSuccessful()) {
                                    playlistsQueryListener.onEvent(ov.getResult(), null);
                                } else {
                                    logger.error("playlists get error", ov.getException());
                                }
                            }
                        });
                    } else {
                        // A single-value read delivers all owned playlists at once to
                        // playlistsValueListener.
                        playlistsQuery.addListenerForSingleValueEvent(playlistsValueListener);
                    }
                }
            }
        }
    }

    /**
     * Returns the album id for a name and artist, creating the row on first use, or -1 when the
     * insert fails, in which case nothing is cached. An empty or alias name becomes '<unknown>'
     * with the localized sort name. The key is the lowercase name, a bar and the artist id, so
     * 'Blue' by artist 12 is 'blue|12'.
     */
    public final long getOrInsertAlbum(SupportSQLiteDatabase db, String name, long artistId) {
        long albumId;

        synchronized (albumKeys) {
            String sortName = null;
            if (TextUtils.isEmpty(name) || unknownAlbumAliases.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownAlbumName;
            }

            String key = name.toLowerCase() + "|" + artistId;

            Long id = albumKeys.get(key);
            if (id != null) {
                return id;
            }

            if (sortName == null) {
                sortName = SortKeys.toSortTitle(name);
            }

            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("ArtistId", Long.valueOf(artistId));
            values.put("DateAdded", Long.valueOf(System.currentTimeMillis()));
            // Flags 1 is stored on every album except the shared '<unknown>' one.
            if (!"<unknown>".equals(name)) {
                values.put("Flags", Long.valueOf(1L));
            }

            id = db.insert("Albums", 0, values);
            if (id == -1) {
                logger.warn("error inserting album: " + key);
            } else {
                albumKeys.put(key, id);

                synchronized (albumNames) {
                    // albumNames is keyed by name alone, so the last album inserted with a given
                    // name is the one insertInternal reuses when no album artist is given.
                    albumNames.put(name.toLowerCase(), id);
                }

                notifyChange(NGMediaStore.Album.CONTENT_URI);
            }

            albumId = id;
        }

        return albumId;
    }

    /**
     * Same pattern as getOrInsertAlbum, keyed by lowercase name only. It returns the cached id, or
     * inserts with Flags 1 for real names and notifies the album-artists URI, or returns -1 on
     * failure without caching.
     */
    public final long getOrInsertArtist(SupportSQLiteDatabase db, String name) {
        synchronized (artistIds) {
            String sortName = null;
            if (TextUtils.isEmpty(name) || unknownArtistAliases.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownArtistName;
            }

            String key = name.toLowerCase();
            Long id = artistIds.get(key);
            if (id != null) {
                return id;
            }

            if (sortName == null) {
                sortName = SortKeys.toSortTitle(name);
            }

            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("DateAdded", Long.valueOf(System.currentTimeMillis()));
            if (!"<unknown>".equals(name)) {
                values.put("Flags", Long.valueOf(1L));
            }

            id = db.insert("Artists", 0, values);
            if (id == -1) {
                logger.warn("error inserting artist: " + name);
            } else {
                artistIds.put(key, id);

                notifyChange(NGMediaStore.Artist.ALBUM_ARTISTS_URI);
            }

            return id;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only checks the caller; no MIME type is reported for any URI.
        enforceCaller();
        return null;
    }

    /**
     * Like getOrInsertArtist but stores no Flags column, and on insert notifies the composers URI.
     */
    public final long getOrInsertComposer(SupportSQLiteDatabase db, String name) {
        synchronized (composerIds) {
            String sortName = null;
            if (TextUtils.isEmpty(name) || unknownComposerAliases.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownComposerName;
            }

            String key = name.toLowerCase();
            Long id = composerIds.get(key);
            if (id != null) {
                return id;
            }

            if (sortName == null) {
                sortName = SortKeys.toSortTitle(name);
            }

            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("DateAdded", Long.valueOf(System.currentTimeMillis()));

            id = db.insert("Composers", 0, values);
            if (id == -1) {
                logger.warn("error inserting composer: " + name);
            } else {
                composerIds.put(key, id);

                notifyChange(NGMediaStore.Composer.CONTENT_URI);
            }

            return id;
        }
    }

    /**
     * Like getOrInsertComposer, but it sends no change notification on insert; bulkInsert notifies
     * the genres URI after media inserts instead.
     */
    public final long getOrInsertGenre(SupportSQLiteDatabase db, String name) {
        synchronized (genreIds) {
            String sortName = null;
            if (TextUtils.isEmpty(name) || unknownGenreAliases.contains(name.toLowerCase())) {
                name = "<unknown>";
                sortName = unknownGenreName;
            }

            String key = name.toLowerCase();
            Long id = genreIds.get(key);
            if (id != null) {
                return id;
            }

            if (sortName == null) {
                sortName = SortKeys.toSortTitle(name);
            }

            ContentValues values = new ContentValues();
            values.put("Name", name);
            values.put("SortName", sortName);
            values.put("DateAdded", Long.valueOf(System.currentTimeMillis()));

            id = db.insert("Genres", 0, values);
            if (id == -1) {
                logger.warn("error inserting genre: " + name);
            } else {
                genreIds.put(key, id);
            }

            return id;
        }
    }

    /**
     * Inserts one row under dbLock and notifies the URI only when a row was created. Any exception
     * is logged and gives null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        enforceCaller();

        synchronized (dbLock) {
            SupportSQLiteDatabase db = getWritableDb();
            if (db == null) return null;

            try {
                Uri result = insertInternal(db, uri, values);

                if (result != null) {
                    notifyChange(uri);
                }

                return result;
            } catch (Exception e1) {
                logger.error("insert error", e1);
                return null;
            }
        }
    }

    /**
     * Unboxes the list into a long array for broadcastMediaDeleted; a null or empty list sends
     * nothing.
     */
    public final void broadcastMediaDeletedList(ArrayList<Long> mediaIds) {
        if (mediaIds != null && mediaIds.size() != 0) {
            long[] ids = new long[mediaIds.size()];
            for (int i = 0; i < mediaIds.size(); i++) {
                ids[i] = mediaIds.get(i).longValue();
            }

            broadcastMediaDeleted(ids);
        }
    }

    /**
     * The ids travel as the MediaIds long-array extra of a local broadcast, so only receivers in
     * this process get it.
     */
    public final void broadcastMediaDeleted(long[] mediaIds) {
        if (mediaIds != null && mediaIds.length != 0) {
            Intent intent = new Intent("com.valreVel.action.MEDIA_DELETED");
            intent.putExtra("MediaIds", mediaIds);

            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Runs as MSG_DATABASE_CLEANUP. It first reconciles local file paths, updating moved files and
     * only logging missing ones. It then deletes folders whose FolderCount and MediaCount are both
     * 0, repeating the query until none remain. Finally it removes albums, and after them artists,
     * genres and composers, that nothing references.
     */
    public final void cleanupDatabase() {
        ArrayList<Long> missingIds = getMissingMediaIds();
        if (missingIds != null && missingIds.size() > 0) {
            logger.info("ignoring " + missingIds.size() + " missing media items");
        }

        int folderCount = 0;
        while (true) {
            ArrayList<Long> ids = getIds("FolderInfo", "FolderCount=0 AND MediaCount=0");

            // getIds gives null when no folder matches, and buildOrphanWhere's null result ends
            // the loop. Each pass re-queries, so folders that reach zero counts because of the
            // previous delete are caught too.
            String idString = EpisodeQuery.buildOrphanWhere(ids);
            if (idString == null) break;

            folderCount += ids.size();

            Transaction transaction = new DeleteFolders(this, "folder cleanup", idString);
            transact(transaction);
        }

        if (folderCount > 0) {
            logger.info("deleted " + folderCount + " folder records");
            notifyChange(NGMediaStore.Folder.CONTENT_URI);
        }

        // Albums go first because getOrphanArtistIds treats an artist as used while any album
        // points to it. Deleting orphan albums first frees their artists in this same run.
        String albumIdString = EpisodeQuery.buildOrphanWhere(getOrphanIds("Media", "Albums", "AlbumId"));
        if (albumIdString != null) {
            Transaction transaction = new DeleteAlbums(this, "metadata cleanup", albumIdString);
            transact(transaction);
        }

        String artistIdString = EpisodeQuery.buildOrphanWhere(getOrphanArtistIds());
        String genreIdString = EpisodeQuery.buildOrphanWhere(getOrphanIds("Media", "Genres", "GenreId"));
        String composerIdString = EpisodeQuery.buildOrphanWhere(getOrphanIds("Media", "Composers", "ComposerId"));
        if (artistIdString != null || genreIdString != null || composerIdString != null) {
            Transaction transaction = new DeleteArtistsGenresComposers(this, "metadata cleanup", artistIdString, genreIdString, composerIdString);
            transact(transaction);
        }
    }

    /**
     * Deletes the rows selected by the URI under dbLock, then sends notifications by kind.
     * fromTransaction true marks a delete started by cloud sync, which keeps deleteCloudPlaylists
     * from writing back to the cloud. For example, deleting media/5 broadcasts id 5, notifies the
     * smart collections, genres and composers, and schedules cleanup 100 ms later.
     */
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean fromTransaction) {
        enforceCaller();

        int match = urlMatch.match(uri);
        long[] mediaIds = null;
        int count;

        synchronized (dbLock) {
            SupportSQLiteDatabase db = getWritableDb();
            if (db == null) return 0;

            TableSelection sel = getTableSelection(uri, match, selection);

            if (match == URI_MATCH_COLLECTIONS || match == URI_MATCH_COLLECTION_ID) {
                // Runs before the delete because it reads RemoteId and Name from the rows about to
                // go.
                deleteCloudPlaylists(db, sel, selectionArgs, fromTransaction);
            } else if (match == URI_MATCH_SOURCE_ID) {
                long sourceId = Long.parseLong(uri.getPathSegments().get(1));
                // The ids are read before the delete, since afterwards they can no longer be
                // found.
                mediaIds = getMediaIdsForSource(sourceId);
            }

            count = db.delete(sel.table, sel.selection, selectionArgs);
            if (count != 0) {
                if (match == URI_MATCH_FOLDER || match == URI_MATCH_FOLDER_ID) {
                    // Cached folder ids may point at deleted rows, so the whole cache is dropped
                    // and rebuilt on demand by getFolderId.
                    synchronized (folderIds) {
                        folderIds.clear();
                    }
                }
            }
        }

        if (count > 0) {
            notifyChange(uri);

            if (match == URI_MATCH_MEDIA || match == URI_MATCH_MEDIA_ID) {
                // Only a single-id delete knows which media went; a selection delete through the
                // media list URI broadcasts nothing.
                if (match == URI_MATCH_MEDIA_ID) {
                    final long id = Long.parseLong(uri.getPathSegments().get(1));
                    broadcastMediaDeleted(new long[]{ id });
                }
            } else if (match == URI_MATCH_COLLECTIONS || match == URI_MATCH_COLLECTION_ID) {
                // Collection deletes return here after scheduling the pinned-download check,
                // without the smart-collection notifications or cleanup.
                if (SettingsUtils.isDownloadEnabled(getContext())) {
                    downloadHandler.removeMessages(MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD);
                    downloadHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD, 1000L);
                }
                return count;
            } else if (match == URI_MATCH_SOURCE_ID) {
                notifyChange(NGMediaStore.Media.CONTENT_URI);
                broadcastMediaDeleted(mediaIds);
            } else {
                // Every other table returns after notifying its own URI only.
                return count;
            }

            for (int i = 0; i < reservedCollectionIds.length; i++) {
                notifyChange(NGMediaStore.Collection.Members.getMembersUriById(reservedCollectionIds[i]));
            }

            notifyChange(NGMediaStore.Genre.CONTENT_URI);
            notifyChange(NGMediaStore.Composer.CONTENT_URI);

            workerHandler.removeMessages(MSG_DATABASE_CLEANUP);
            workerHandler.sendEmptyMessageDelayed(MSG_DATABASE_CLEANUP, 100L);
        }

        return count;
    }

    /**
     * For each collection row about to be deleted: if it has a RemoteId and the delete did not
     * come from sync, the cloud copy is marked trashed while a live playlists listener is
     * attached, or deleted outright when none is. Other devices then see trashed and delete theirs
     * through syncCloudPlaylist. The m3u file named after the playlist is removed too.
     */
    public final void deleteCloudPlaylists(SupportSQLiteDatabase db, TableSelection sel, String[] selectionArgs, boolean fromTransaction) {
        File playlistDir = ProviderUtils.playlistDirectory(getContext());

        Cursor cursor = null;
        try {
            cursor = db.query(SupportSQLiteQueryBuilder.builder(sel.table).columns(
                    new String[] { "RemoteId", "Name" })
                            .selection(sel.selection, selectionArgs)
                            .create());
            while (cursor != null && cursor.moveToNext()) {
                if (!cursor.isNull(0) && !fromTransaction) {
                    final String key = cursor.getString(0);

                    if (App.IS_DEBUG) {
                        if (playlistsCollection != null) {
                            if (playlistsRegistration != null) {
                                HashMap<String, Object> updateMap = new HashMap<>();
                                updateMap.put("trashed", Boolean.TRUE);

                                playlistsCollection.document(key).set(updateMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> ov) {
                                        if (ov.isSuccessful()) {
                                            logger.info("cloud playlist trashed: " + key);
                                        } else {
                                            logger.error("error trashing cloud playlist " + key, ov.getException());
                                        }
                                    }
                                });
                            } else {
                                playlistsCollection.document(key).delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> ov) {
                                        if (ov.isSuccessful()) {
                                            logger.info("cloud playlist removed: " + key);
                                        } else {
                                            logger.error("error removing cloud playlist " + key, ov.getException());
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        if (realtimeRoot != null) {
                            final DatabaseReference playlistRef = realtimeRoot.child("playlists").child(key);

                            if (playlistsChildRegistered) {
                                HashMap<String, Object> updatePlaylist = new HashMap<>();
                                // Nulling the other children leaves only trashed=true on the cloud
                                // node, so receivers read it as a trashed playlist with no items.
                                updatePlaylist.put("dateModified", null);
                                updatePlaylist.put("dateCreated", null);
                                updatePlaylist.put("trashed", Boolean.TRUE);
                                updatePlaylist.put("items", null);
                                updatePlaylist.put("name", null);

                                playlistRef.updateChildren(updatePlaylist, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError af, DatabaseReference ef) {
                                        if (af == null) {
                                            logger.info("cloud playlist trashed: " + key);
                                        } else {
                                            logger.error("error trashing cloud playlist " + key, af.toException());
                                        }
                                    }
                                });
                            } else {
                                playlistRef.removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError af, DatabaseReference ef) {
                                        if (af == null) {
                                            logger.info("cloud playlist removed: " + key);
                                        } else {
                                            logger.error("error removing cloud playlist " + key, af.toException());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                String name = cursor.getString(1);
                // The file name is the sanitized playlist name plus '.m3u' in
                // ProviderUtils.playlistDirectory; a missing file is simply skipped.
                File playlistFile = new File(playlistDir, FileTypes.sanitizeFileName(name) + ".m3u");
                if (playlistFile.exists()) {
                    playlistFile.delete();
                }
            }
        } catch (Exception e1) {
            // Any error, including one from a cloud call set-up, ends the loop for the remaining
            // rows; the table delete in deleteInternal still runs.
            logger.error("error deleting m3u file", e1);
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Builds raw SQL from a SQLiteQueryBuilder and runs it under dbLock. It returns null when the
     * database is unavailable or the query fails. The returned cursor is read after the lock is
     * released.
     */
    public final Cursor runQuery(SQLiteQueryBuilder builder, String[] projection, String selection,
                      String[] selectionArgs, String groupBy, String having, String sortOrder) {
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getReadableDb();
            if (db == null) return null;

            try {
                String sql = builder.buildQuery(projection, selection, groupBy, having, sortOrder, null);
                return db.query(new SimpleSQLiteQuery(sql, selectionArgs));
            } catch (Exception e1) {
                logger.error("query error", e1);
                return null;
            }
        }
    }

    /**
     * Sets up the handlers first, because every receiver, listener and observer callback posts to
     * them. It then fills the unknown names, aliases and album projection, registers receivers,
     * and reads the current user. updateCloudState runs directly only when someone is already
     * signed in; later changes go through the auth listener.
     */
    @Override
    public boolean onCreate() {
        final Context context = getContext();

        ownUid = android.os.Process.myUid();

        HandlerThread thread = new HandlerThread("NGMediaProvider");
        thread.start();

        workerHandler = new Handler(thread.getLooper(), workerCallback);
        // No looper is given, so downloadHandler uses the looper of the thread running onCreate,
        // while workerHandler uses the new HandlerThread.
        downloadHandler = new Handler(workerCallback);

        EventBus.getDefault().register(this);

        unknownAlbumName = context.getString(com.valreVel.androidPlayerPro.R.string.unknown_album);
        unknownArtistName = context.getString(com.valreVel.androidPlayerPro.R.string.unknown_artist);
        unknownComposerName = context.getString(com.valreVel.androidPlayerPro.R.string.unknown_composer);
        unknownGenreName = context.getString(com.valreVel.androidPlayerPro.R.string.unknown_genre);
        unknownAlbumAliases = new ArrayList<>(Arrays.asList("<unknown>", "unknown album",
                "unknown", "album", "mp3", "movies", "videos"));
        unknownGenreAliases = new ArrayList<>(Arrays.asList("<unknown>", "unknown",
                "unclassifiable"));
        unknownArtistAliases = new ArrayList<>(Arrays.asList("<unknown>", "unknown artist",
                "unknown", "artist"));
        unknownComposerAliases = new ArrayList<>(Arrays.asList("<unknown>", "unknown composer",
                "unknown", "composer"));

        albumProjectionMap = new HashMap<String, String>();
        albumProjectionMap.put("_id", "AlbumId AS _id");
        albumProjectionMap.put("DateAdded", "AlbumDateAdded AS DateAdded");
        albumProjectionMap.put("AlbumName", "AlbumName");
        albumProjectionMap.put("SortAlbumName", "SortAlbumName");
        albumProjectionMap.put("ArtistId", "AlbumArtistId AS ArtistId");
        albumProjectionMap.put("ArtistName", "AlbumArtistName AS ArtistName");
        albumProjectionMap.put("SortArtistName", "SortAlbumArtistName AS SortArtistName");
        albumProjectionMap.put("MediaCount", "COUNT(*) AS MediaCount");
        albumProjectionMap.put("Year", "MAX(Year) AS Year");
        albumProjectionMap.put("ArtworkLocalPath", "AlbumArtworkLocalPath AS ArtworkLocalPath");
        albumProjectionMap.put("ArtworkVibrantColor", "AlbumArtworkVibrantColor AS ArtworkVibrantColor");
        albumProjectionMap.put("MaxSourceType", "MAX(SourceType) AS MaxSourceType");
        albumProjectionMap.put("Pinned", "AlbumPinned AS Pinned");

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.setPriority(Integer.MAX_VALUE); // want this processed first
        // ACTION_MEDIA_SCANNER_FINISHED carries a file: URI, and an intent with data matches only
        // a filter that names its scheme.
        filter.addDataScheme("file");

        context.registerReceiver(mediaReceiver, filter);

        if (App.IS_DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction("android.hardware.usb.action.USB_STATE");
            receiverFilter.addAction("android.provider.action.MTP_SESSION_END");
            context.registerReceiver(mediaReceiver, receiverFilter);
        }

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.valreVel.action.RESET_DATABASE");
        actionFilter.addAction("com.valreVel.action.REMOVE_LOCAL_MEDIA");

        localBroadcaster = LocalBroadcastManager.getInstance(context);
        // The reset and remove actions are registered only with LocalBroadcastManager, so only
        // senders in this process can reach them.
        localBroadcaster.registerReceiver(mediaReceiver, actionFilter);

        collectionTouchCache = new LongSparseArray<>();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        currentUser = auth.getCurrentUser();
        if (currentUser != null) {
            updateCloudState(false);
        }

        auth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                // The comparison is by reference, so the same FirebaseUser object counts as no
                // change. Sign-out is handled at once. Sign-in is collapsed to 1000 ms later
                // through MSG_AUTH_STATE_CHANGED, which calls updateCloudState(true) and so may
                // send a verification mail.
                if (currentUser == user) {
                    return;
                }

                currentUser = user;

                if (currentUser == null) {
                    updateCloudState(true);
                } else {
                    downloadHandler.removeMessages(MSG_AUTH_STATE_CHANGED);
                    downloadHandler.sendEmptyMessageDelayed(MSG_AUTH_STATE_CHANGED, 1000L);
                }
            }
        });

        return true;
    }

    /**
     * EventBus delivers on the main thread. Marking the scan done lets attachCloudListeners
     * proceed if connectionCount is already known.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanCompletedEvent(MediaLibraryService.EmptyState state) {
        logger.info("onScanCompletedEvent");
        scanCompleted = true;

        attachCloudListeners();
    }

    /**
     * Checks the caller and then opens nothing; readable files are served through
     * openTypedAssetFile.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        enforceCaller();

        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) {
        return openFile(uri, mode);
    }

    /**
     * Serves two URI forms read-only. One is fileUri followed by a path, allowed only inside the
     * artwork directory. The other is media/#, which opens the row's LocalPath. Any other URI or
     * an empty path gives null. A missing file makes ParcelFileDescriptor.open throw
     * FileNotFoundException to the caller.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mime, Bundle opts)
            throws FileNotFoundException
    {
        enforceCaller();

        String filePath = null;

        String uriString = uri.toString();
        if (uriString.startsWith(NGMediaStore.fileUri)) {
            filePath = uriString.substring(NGMediaStore.fileUri.length());
            // only artwork files are handed out, and only from the artwork folder
            if (!FileSystemCmdGET.isInsideDirectory(new File(ArtworkUtils.ArtworkService2.getArtworkDir(getContext())), new File(filePath))) return null;

            File artFile = new File(filePath);
            String name = artFile.getName();
            // A name without '-' is mapped to the large-size file. If getArtworkLargeSize returned
            // 600, '.../artwork/abc' would open '.../artwork/abc-600'.
            if (!name.contains("-")) {
                Context context = getContext();
                int artSize = ArtworkUtils.ArtworkService2.getArtworkLargeSize(context);
                filePath = String.format(Locale.US, "%s-%d", filePath, Integer.valueOf(artSize));
            }
        } else if (urlMatch.match(uri) == URI_MATCH_MEDIA_ID) {
            Cursor cursor = null;

            try {
                String selection = "_id=" + uri.getPathSegments().get(1);

                cursor = queryTable("Media", new String[] { "LocalPath" }, selection, null, null, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    filePath = cursor.getString(0);
                }
            } catch (Exception e1) {
                logger.error("error querying path for " + uri, e1);
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File file = new File(filePath);

        final ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);

        // Offset 0 and file.length() expose the whole file.
        return new AssetFileDescriptor(fd, 0L, file.length());
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts,
                                                  CancellationSignal signal) throws FileNotFoundException {
        return openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    /**
     * Runs a single-table query under dbLock and returns null when the database is unavailable or
     * the query throws. Callers close the cursor, which is read after the lock is released.
     */
    public final Cursor queryTable(String table, String[] projection, String selection,
                      String[] selectionArgs, String groupBy, String having, String sortOrder) {

        synchronized (dbLock) {
            SupportSQLiteDatabase db = getReadableDb();
            if (db == null) return null;

            try {
                SupportSQLiteQueryBuilder builder = SupportSQLiteQueryBuilder.builder(table);
                return db.query(builder.columns(projection).selection(selection, selectionArgs).groupBy(groupBy)
                        .having(having).orderBy(sortOrder).create());
            } catch (Exception e1) {
                logger.error("query error", e1);
                return null;
            }
        }
    }

    /**
     * Used as the connection key in both backends: the Firestore document id and the Realtime
     * child key that the connection listeners count.
     */
    public final String getDeviceId() {
        // 32 characters (the hex of the 16-character id), the length the connection listeners keep
        return ByteEncoding.bytesToString(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
    }

    /**
     * Builds a SQLiteQueryBuilder per URI over views or joins. localOnly picks the Local... views,
     * and limit is read from the URI. Member lists of negative collection ids are computed from
     * MediaInfo. The cursor's notification URI is set so resolver observers requery on changes,
     * and a query error gives null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        enforceCaller();

        Context context = getContext();
        int match = urlMatch.match(uri);

        boolean localOnly = uri.getBooleanQueryParameter("localOnly", false);
        String limit = uri.getQueryParameter("limit");

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        String groupBy = null;

        switch (match) {
            case URI_MATCH_MEDIA:
                builder.setTables("MediaInfo");
                break;
            case URI_MATCH_MEDIA_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("MediaInfo");
                break;
            case URI_MATCH_MEDIA_ARTWORK:
                builder.setTables("Media INNER JOIN Artwork ON Media.ArtworkId = Artwork._id");
                builder.appendWhere("Media._id=" + uri.getPathSegments().get(1));
                break;
            case URI_MATCH_ARTISTS:
                builder.setTables(localOnly ? "LocalArtistInfo" : "ArtistInfo");
                break;
            case URI_MATCH_ARTIST_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("Artists");
                break;
            case URI_MATCH_ALBUM_ARTISTS:
                builder.setTables(localOnly ? "LocalAlbumArtistInfo" : "AlbumArtistInfo");
                // The notification URI is switched to ALBUM_ARTISTS_URI, which getOrInsertArtist
                // notifies, so these cursors refresh when an artist is added.
                uri = NGMediaStore.Artist.ALBUM_ARTISTS_URI;
                break;
            case URI_MATCH_COMPOSERS:
                builder.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
                break;
            case URI_MATCH_COMPOSER_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables(localOnly ? "LocalComposerInfo" : "ComposerInfo");
                break;
            case URI_MATCH_COMPOSER_ALBUMS:
                builder.setTables("MediaInfo");
                builder.appendWhere("TYPE=2");

                if (localOnly) builder.appendWhere(" AND LocalPath IS NOT NULL");

                // Keeps every album with at least one track by this composer, then groups
                // MediaInfo by AlbumId. MediaCount and Year therefore cover all the album's rows
                // that pass the other filters, not only the composer's tracks.
                builder.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE ComposerId=" + uri.getPathSegments().get(1) + ")");

                builder.setProjectionMap(albumProjectionMap);
                groupBy = "AlbumId";
                break;
            case URI_MATCH_ALBUMS:
                builder.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
                break;
            case URI_MATCH_ALBUM_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables(localOnly ? "LocalAlbumInfo" : "AlbumInfo");
                break;
            case URI_MATCH_ALBUM_ARTWORK:
                builder.setTables("Albums INNER JOIN Artwork ON Albums.ArtworkId = Artwork._id");
                builder.appendWhere("Albums._id=" + uri.getPathSegments().get(1));
                break;
            case URI_MATCH_GENRES:
                builder.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
                break;
            case URI_MATCH_GENRE_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables(localOnly ? "LocalGenreInfo" : "GenreInfo");
                break;
            case URI_MATCH_GENRE_ALBUMS:
                builder.setTables("MediaInfo");
                builder.appendWhere("TYPE=2");

                if (localOnly) builder.appendWhere(" AND LocalPath IS NOT NULL");

                // Same grouping as the composer albums, keyed on GenreId.
                builder.appendWhere(" AND AlbumId IN (SELECT DISTINCT AlbumId FROM MediaInfo WHERE GenreId=" + uri.getPathSegments().get(1) + ")");

                builder.setProjectionMap(albumProjectionMap);
                groupBy = "AlbumId";
                break;
            case URI_MATCH_ARTWORK:
                builder.setTables("Artwork");
                break;
            case URI_MATCH_ARTWORK_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("Artwork");
                break;
            case URI_MATCH_COLLECTIONS:
                builder.setTables("CollectionInfo");
                break;
            case URI_MATCH_COLLECTION_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("CollectionInfo");
                break;
            case URI_MATCH_COLLECTION_ID_MEMBERS:
            case URI_MATCH_COLLECTION_MEMBERS: {
                // The id comes from the path, or from a selection that is exactly 'CollectionId=?'
                // once spaces are removed. For example, 'CollectionId = ?' with arguments ['-3']
                // gives id -3, and both selection and arguments are dropped because the smart
                // branch builds its own filter.
                Long collectionId = null;
                if (match == URI_MATCH_COLLECTION_ID_MEMBERS) {
                    collectionId = Long.parseLong(uri.getPathSegments().get(1));
                } else if (selection != null) {
                    if (selection.replace(" ", "").equals("CollectionId=?")) {
                        collectionId = Long.parseLong(selectionArgs[0]);
                        selection = null;
                        selectionArgs = null;
                    }
                }

                // negative ids are the built-in smart collections
                if (collectionId != null && collectionId < 0) {
                    builder.setTables("MediaInfo");

                    // Smart lists read MediaInfo directly, so a requested MediaId becomes _id, or
                    // is dropped when _id is also requested. For example, ['MediaId','Title']
                    // becomes ['_id','Title'], while ['_id','MediaId','Title'] becomes
                    // ['_id','Title']. The caller's array is changed in place in the first case.
                    if (projection != null) {
                        int mediaIdIndex = -1;
                        int idIndex = -1;

                        for (int i = 0; i < projection.length; i++) {
                            if (projection[i].equals("MediaId")) {
                                mediaIdIndex = i;
                            } else if (projection[i].equals("_id")) {
                                idIndex = i;
                            }
                        }

                        if (mediaIdIndex != -1) {
                            if (idIndex == -1) {
                                projection[mediaIdIndex] = "_id";
                            } else {
                                String[] projection2 = new String[projection.length - 1];
                                int j = 0;
                                for (int i = 0; i < projection.length; i++) {
                                    if (i == mediaIdIndex) continue;
                                    projection2[j++] = projection[i];
                                }
                                projection = projection2;
                            }
                        }
                    }

                    if (collectionId.longValue() == -2L) {
                        if (sortOrder == null) {
                            sortOrder = "DateAdded DESC";
                        }

                        // added within the last two weeks
                        builder.appendWhere("Type=" +
                                String.valueOf(NGMediaStore.MediaType.Audio.getValue()));
                        // 1209600000 ms is 14 × 86400000. Only audio rows are kept, newest first
                        // unless the caller gives an order.
                        builder.appendWhere(" AND DateAdded > " +
                                String.valueOf(System.currentTimeMillis() - 1209600000L));
                    } else if (collectionId.longValue() == -3L) {
                        // The limit is fixed at 25 for this list and replaces any limit given in
                        // the URI.
                        limit = "25";
                        if (sortOrder == null) {
                            sortOrder = "PlayCount DESC";
                        }
                        builder.appendWhere("PlayCount > 0");
                    } else if (collectionId.longValue() == -4L) {
                        if (sortOrder == null) {
                            sortOrder = "UserRating DESC";
                        }
                        // Ratings of 4 and up qualify, sorted by UserRating descending unless the
                        // caller gives an order.
                        builder.appendWhere("UserRating > 3");
                    } else {
                        throw new UnsupportedOperationException("unknown collectionId: " + collectionId);
                    }
                } else {
                    if (sortOrder == null) {
                        sortOrder = "PlayOrder";
                    }

                    // Both joined tables have _id, so _id names the member row and MediaId names
                    // the MediaInfo row. ['_id','MediaId'] becomes ['Collection_Media._id AS
                    // _id','MediaInfo._id AS MediaId'].
                    if (projection != null) {
                        for (int i = 0; i < projection.length; i++) {
                            if (projection[i].equals("_id")) {
                                projection[i] = "Collection_Media._id AS _id";
                            } else if (projection[i].equals("MediaId")) {
                                projection[i] = "MediaInfo._id AS MediaId";
                            }
                        }
                    }

                    // qualify _id, which both joined tables have
                    if (selection != null) {
                        selection = selection.replace("_id", "Collection_Media._id");
                    }

                    builder.setTables("Collection_Media, MediaInfo");
                    builder.appendWhere("MediaInfo.Signature = Collection_Media.Signature");
                    // Without a collection id, the join returns member rows of every collection.
                    if (collectionId != null) {
                        builder.appendWhere(" AND CollectionId = " + collectionId);
                    }
                }

                break;
            }
            case URI_MATCH_COLLECTION_ARTWORK:
                builder.setTables("Collections INNER JOIN Artwork ON Collections.ArtworkId = Artwork._id");
                builder.appendWhere("Collections._id=" + uri.getPathSegments().get(1));
                break;
            case URI_MATCH_FOLDER:
                builder.setTables("FolderInfo");
                break;
            case URI_MATCH_FOLDER_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("FolderInfo");
                break;
            case URI_MATCH_SOURCE:
                builder.setTables("Sources");
                break;
            case URI_MATCH_SOURCE_ID:
                builder.appendWhere("_id=" + uri.getPathSegments().get(1));
                builder.setTables("Sources");
                break;
            default:
                throw new UnsupportedOperationException("unknown table: " + uri);
        }

        Cursor cursor = null;
        try {
            synchronized (dbLock) {
                SupportSQLiteDatabase db = getReadableDb();
                if (db == null) return cursor;

                // A folder-id query asking only for Path is answered by getFolderPathCursor, which
                // rebuilds the full path from the parent chain instead of querying FolderInfo.
                if (match == URI_MATCH_FOLDER_ID &&
                        projection != null && projection.length == 1 && "Path".equals(projection[0])) {
                    long folderId = Long.valueOf(uri.getPathSegments().get(1));
                    cursor = getFolderPathCursor(db, folderId);
                } else {
                    cursor = db.query(new SimpleSQLiteQuery(builder.buildQuery(projection, selection, groupBy, null, sortOrder, limit), selectionArgs));
                }
                if (cursor != null) {
                    cursor.setNotificationUri(context.getContentResolver(), uri);
                }
            }
        } catch (Exception e1) {
            logger.error("query error", e1);
        }

        return cursor;
    }

    /**
     * Loads every album as its name, a bar and the artist id. The map ignores case, so the
     * lowercase keys built by getOrInsertAlbum find rows stored as 'Blue|12'. A null cursor gives
     * an empty map.
     */
    public final TreeMap<String, Long> loadAlbumKeys(SupportSQLiteDatabase db) {
        TreeMap<String, Long> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder("Albums").columns(
                new String[] { "_id", "Name", "ArtistId" }).create());
        if (cursor == null) {
            logger.warn("failed to get albums table data");
            return map;
        }

        try {
            final int idIndex = cursor.getColumnIndex("_id");
            final int nameIndex = cursor.getColumnIndex("Name");
            final int artistIndex = cursor.getColumnIndex("ArtistId");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String albumName = cursor.getString(nameIndex);
                long artistId = cursor.getLong(artistIndex);
                String key = albumName + "|" + artistId;

                map.put(key, id);
            }
        } finally {
            cursor.close();
        }
        return map;
    }

    /**
     * Artists that no media row and no album row refers to; an artist used only as an album artist
     * is kept.
     */
    public final ArrayList<Long> getOrphanArtistIds() {
        String selection = "NOT EXISTS (SELECT 1 FROM Media WHERE Media.ArtistId=Artists._id) AND " +
                "NOT EXISTS (SELECT 1 FROM Albums WHERE Albums.ArtistId=Artists._id)";

        return getIds("Artists", selection);
    }

    /**
     * Opens the writable or readable handle. The first call, or the first after resetDatabase,
     * also registers the media observer and loads all five name maps. Any exception is logged and
     * gives null, which every caller treats as no database.
     */
    public final SupportSQLiteDatabase getDatabase(boolean allowCreate) {
        try {
            SupportSQLiteDatabase db;
            if (allowCreate) {
                db = getDbSession().getWritableDatabase();
            } else {
                db = getDbSession().getReadableDatabase();
            }

            if (albumKeys == null) {
                registerMediaObserver();

                albumKeys = loadAlbumKeys(db);
                albumNames = loadNameMap(db, "Albums");
                artistIds = loadNameMap(db, "Artists");
                composerIds = loadNameMap(db, "Composers");
                genreIds = loadNameMap(db, "Genres");
            }

            return db;
        } catch (Exception e1) {
            logger.error("error getting database", e1);
        }

        return null;
    }

    /**
     * Returns the _id values matching selection. The result is null both when the query fails and
     * when no row matches, never an empty list.
     */
    public final ArrayList<Long> getIds(String table, String selection) {
        Cursor cursor = queryTable(table, new String[] {"_id"}, selection, null, null, null, null);
        if (cursor == null) return null;

        ArrayList<Long> ids = null;
        try {
            if (cursor.getCount() > 0) {
                ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    ids.add(Long.valueOf(cursor.getLong(0)));
                }
            }
        } finally {
            cursor.close();
        }

        return ids;
    }

    /**
     * Updates the rows chosen by the URI under dbLock. For media, names are resolved to ids, smart
     * collections are touched, artwork work is queued, and a metadata change schedules tag writing
     * and orphan cleanup. For collections, SortName defaults and DateModified triggers a touch.
     * Other tables are updated as given. Rows changed greater than zero sends the URI
     * notification.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        enforceCaller();

        int match = urlMatch.match(uri);

        int rows;
        synchronized (dbLock) {
            SupportSQLiteDatabase db = getWritableDb();
            if (db == null) return 0;

            TableSelection sel = getTableSelection(uri, match, selection);

            if (match == URI_MATCH_MEDIA || match == URI_MATCH_MEDIA_ID) {
                final ContentValues mediaValues = new ContentValues(values);

                mediaValues.remove("FromCloud");

                String artistName = mediaValues.getAsString("ArtistName");
                mediaValues.remove("ArtistName");

                long artistId = -1;
                // Unlike insertInternal, an empty ArtistName is dropped without resolving to
                // '<unknown>', so ArtistId stays as stored.
                if (!TextUtils.isEmpty(artistName)) {
                    artistId = getOrInsertArtist(db, artistName);
                    if (artistId != -1) {
                        mediaValues.put("ArtistId", Long.valueOf(artistId));
                    }
                }

                String name = mediaValues.getAsString("AlbumName");
                mediaValues.remove("AlbumName");
                String albumArtistName = mediaValues.getAsString("AlbumArtistName");
                mediaValues.remove("AlbumArtistName");

                long albumArtistId = -1;
                long albumId = -1;

                // The album changes only when both names are non-empty. For example, AlbumName
                // 'Blue' without AlbumArtistName leaves AlbumId unchanged, although the AlbumName
                // key is still removed.
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(albumArtistName)) {
                    albumArtistId = getOrInsertArtist(db, albumArtistName);
                    if (albumArtistId != -1) {
                        albumId = getOrInsertAlbum(db, name, albumArtistId);
                        if (albumId != -1) {
                            mediaValues.put("AlbumId", Long.valueOf(albumId));
                        }
                    }
                }

                if (mediaValues.containsKey("ComposerName")) {
                    String composerName = mediaValues.getAsString("ComposerName");
                    mediaValues.remove("ComposerName");

                    long composerId = getOrInsertComposer(db, composerName);
                    if (composerId != -1) {
                        mediaValues.put("ComposerId", Long.valueOf(composerId));
                    }
                }

                if (mediaValues.containsKey("GenreName")) {
                    String genreName = mediaValues.getAsString("GenreName");
                    mediaValues.remove("GenreName");

                    long genreId = getOrInsertGenre(db, genreName);
                    if (genreId != -1) {
                        mediaValues.put("GenreId", Long.valueOf(genreId));
                    }
                }

                resolveFolderId(db, mediaValues);

                rows = db.update(sel.table, 0, mediaValues, sel.selection, selectionArgs);
                if (rows > 0) {
                    if (mediaValues.containsKey("UserRating")) {
                        // Negative ids make touchCollection bump DateModified on the highly-rated
                        // and most-played smart rows.
                        touch(db, -4L);
                    }
                    if (mediaValues.containsKey("PlayCount")) {
                        touch(db, -3L);
                    }

                    if (App.IS_DEBUG && match == URI_MATCH_MEDIA_ID) {
                        if (mediaValues.containsKey("LastPlayDate") ||
                                mediaValues.containsKey("PlayCount") ||
                                mediaValues.containsKey("UserRating")) {

                            long mediaId = Long.parseLong(uri.getPathSegments().get(1));
                            workerHandler.sendMessage(workerHandler.obtainMessage(MSG_SEND_TO_LIBRARY_SERVICE, new MediaLibraryService.ValuesParcelable(mediaId, mediaValues)));
                        }
                    }

                    if (albumId != -1 || albumArtistId != -1 || artistId != -1) {
                        ArtworkService.Companion.processAlbumsAndArtists(getContext());
                    }
                    // The check uses the caller's original values, so FromCloud and the name
                    // columns are still visible to it and to writeMetadata.
                    if (isMetadataUpdate(values)) {
                        // Any key ending in Id, such as ArtistId, AlbumId or FolderId, may leave
                        // an old row unreferenced, so cleanup is scheduled 1000 ms later, once.
                        for (String column : mediaValues.keySet()) {
                            if (column.endsWith("Id")) {
                                workerHandler.removeMessages(MSG_DATABASE_CLEANUP);
                                workerHandler.sendEmptyMessageDelayed(MSG_DATABASE_CLEANUP, 1000L);
                                break;
                            }
                        }

                        // sel.selection already includes the id filter from the URI, so
                        // writeMetadata selects the same rows in MediaInfo.
                        Message message = workerHandler.obtainMessage(MSG_WRITE_METADATA, new PendingUpdate(sel.selection, selectionArgs, values));
                        workerHandler.sendMessageDelayed(message, 2000L);
                    }
                }
            } else if (match == URI_MATCH_COLLECTIONS || match == URI_MATCH_COLLECTION_ID) {
                final ContentValues collectionValues = new ContentValues(values);
                if (!collectionValues.containsKey("SortName")) {
                    String collectionName = collectionValues.getAsString("Name");
                    if (!TextUtils.isEmpty(collectionName)) {
                        collectionValues.put("SortName", collectionName);
                    }
                }

                final Boolean firstTime = collectionValues.getAsBoolean("FromCloud");
                collectionValues.remove("FromCloud");

                rows = db.update(sel.table, 0, collectionValues, sel.selection, selectionArgs);
                // Only a single-id update that sets DateModified touches the collection. FromCloud
                // true suppresses the cloud upload there.
                if (rows != 0 && match == URI_MATCH_COLLECTION_ID && collectionValues.containsKey("DateModified")) {
                    touchCollection(db, Long.parseLong(uri.getPathSegments().get(1)), firstTime);
                }
            } else {
                rows = db.update(sel.table, 0, values, sel.selection, selectionArgs);
            }
        }

        if (rows > 0) {
            // Pinned may change on any table, so the download job is rescheduled whatever the URI.
            if (values.containsKey("Pinned")) {
                downloadHandler.removeMessages(MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD);
                downloadHandler.sendEmptyMessageDelayed(MSG_SAVE_LOCAL_PLAYLISTS_TO_CLOUD, 1000L);
            }

            if (match == URI_MATCH_ALBUM_ARTISTS) {
                uri = NGMediaStore.Artist.ALBUM_ARTISTS_URI;
            }

            notifyChange(uri);
        }

        return rows;
    }

    /**
     * Builds a NOT EXISTS filter. ('Media','Genres','GenreId') selects Genres rows where NOT
     * EXISTS (SELECT 1 FROM Media WHERE Media.GenreId=Genres._id).
     */
    public final ArrayList<Long> getOrphanIds(String fromTable, String toTable, String columnId) {
        return getIds(toTable, String.format("NOT EXISTS (SELECT 1 FROM %s WHERE %s.%s=%s._id)", fromTable, fromTable, columnId, toTable));
    }

    /**
     * Walks the path one segment at a time, creating missing Folders rows under their parent, and
     * returns the last segment's id, or -1. For example, '/Music/Rock/' is trimmed to 'Music/Rock'
     * and caches 'music' and 'music/rock'. A failure part-way returns -1 but keeps the earlier
     * segments cached.
     */
    public final long getFolderId(SupportSQLiteDatabase db, String path) {
        long id;

        synchronized (folderIds) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if (path.length() == 0) {
                return -1;
            }

            String cur = "";

            String[] segments = path.split("/");
            id = -1;

            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];

                cur += segment.toLowerCase();
                if (folderIds.containsKey(cur)) {
                    id = folderIds.get(cur).longValue();
                } else {
                    // A top-level folder is matched with LIKE, which SQLite compares without
                    // regard to ASCII case. Child folders need an exact Name under the known
                    // parent.
                    String selection = id != -1 ? "ParentId=? AND Name=?" : "ParentId IS NULL AND Name LIKE ?";
                    String[] selectionArgs = id != -1 ? new String[]{String.valueOf(id), segment} :
                            new String[]{segment};

                    Cursor cursor = null;
                    try {
                        cursor = db.query(SupportSQLiteQueryBuilder.builder("Folders").columns(
                                new String[] { "_id" }).selection(selection, selectionArgs).create());
                        if (cursor != null) {
                            if (cursor.getCount() == 0) {
                                ContentValues values = new ContentValues();
                                values.put("Name", segment);
                                if (id != -1) {
                                    values.put("ParentId", Long.valueOf(id));
                                }

                                id = db.insert("Folders", 0, values);
                                if (id == -1) {
                                    return -1;
                                }
                            } else if (cursor.moveToNext()) {
                                id = cursor.getLong(0);
                            } else {
                                return -1;
                            }
                        } else {
                            logger.warn("null cursor when querying folders");
                            return -1;
                        }
                    } finally {
                        IoUtils.closeQuietly(cursor);
                    }

                    // Cached only after an id was found or created, so failed segments are looked
                    // up again next time.
                    folderIds.put(cur, id);
                }
                cur += "/";
            }
        }

        return id;
    }

    /**
     * Walks ParentId links up to the root, prepending each Name, and returns a one-row cursor with
     * column Path. For example, Rock (parent 3) under Music (no parent) gives 'Music/Rock'. A
     * missing row anywhere in the chain gives null.
     */
    public final Cursor getFolderPathCursor(SupportSQLiteDatabase db, long id) {
        String folderPath = "";

        long curId = id;
        while (true) {
            Cursor cursor = null;

            try {
                cursor = db.query(SupportSQLiteQueryBuilder.builder("Folders")
                        .columns(new String[]{"Name", "ParentId"})
                        .selection("_id=?", new String[]{String.valueOf(curId)}).create());
                if (cursor != null && cursor.moveToNext()) {
                    folderPath = cursor.getString(0) + "/" + folderPath;
                    if (cursor.isNull(1)) {
                        break;
                    }
                    curId = cursor.getLong(1);
                    continue;
                }
                logger.warn("null or empty cursor when querying folders");
            } finally {
                IoUtils.closeQuietly(cursor);
            }

            return null;
        }

        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"Path"}, 1);
        // Removes the trailing slash left by the first prepend.
        matrixCursor.addRow(new Object[]{folderPath.substring(0, folderPath.length() - 1)});
        return matrixCursor;
    }

    /**
     * Checks each Local source media path. A missing file found again under one of the storage
     * roots gets its new path in one transaction, followed by a change notification and another
     * cleanup pass. Files not found anywhere are returned, and cleanupDatabase only logs them.
     */
    public final ArrayList<Long> getMissingMediaIds() {
        long id = getSourceId(NGMediaStore.SourceType.Local, null);
        if (id == -1) {
            logger.warn("error getting local sourceId, aborting media cleanup");
            return null;
        }

        Cursor cursor = queryTable("Media", new String[] { "_id", "LocalPath" }, "SourceId=?", new String[] { String.valueOf(id) }, null, null, null);
        if (cursor == null) return null;

        ArrayList<Long> missingMediaIds = new ArrayList<>();
        HashMap<Long, String> newPaths = new HashMap<>();

        try {
            if (cursor.getCount() > 0) {
                List<File> mediaFolders = StorageLocator.getStorageRoots(getContext());

                while (cursor.moveToNext()) {
                    String path = cursor.getString(1);
                    if (FileTypes.exists(path)) continue;

                    long mediaId = cursor.getLong(0);

                    String newPath = FileTypes.findInRoots(path, mediaFolders);

                    if (newPath != null) {
                        newPaths.put(mediaId, newPath);
                    } else {
                        logger.info("getMissingMediaIds: " + path);

                        missingMediaIds.add(Long.valueOf(mediaId));
                    }
                }
            }
        } catch (Exception e1) {
            logger.error("error getting missing mediaIds", e1);
        } finally {
            IoUtils.closeQuietly(cursor);
        }

        if (newPaths.size() > 0) {
            Transaction transaction = new UpdateMediaPaths(this, "update missing media with newPaths", newPaths);
            transact(transaction);

            notifyChange(NGMediaStore.Media.CONTENT_URI);

            workerHandler.sendEmptyMessage(MSG_DATABASE_CLEANUP);
        }

        return missingMediaIds;
    }

    /**
     * Loads Name to _id for a lookup table. The map ignores case, so rows whose names differ only
     * in case share one key and the last one read wins.
     */
    public final TreeMap<String, Long> loadNameMap(SupportSQLiteDatabase db, String table) {
        TreeMap<String, Long> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Cursor cursor = db.query(SupportSQLiteQueryBuilder.builder(table).columns(new String[]{"_id", "Name"}).create());
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);

                    map.put(name, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        } else {
            logger.warn("failed to get nameListTable for " + table);
        }

        return map;
    }

    /**
     * Carries an update's selection, arguments and original values from update to writeMetadata as
     * msg.obj, so the tag write can run 2000 ms later on the worker.
     */
    public static class PendingUpdate {
        public String selection = null;
        public String[] selectionArgs = null;
        public ContentValues values = null;

        public PendingUpdate(String selection, String[] selectionArgs,
                             ContentValues values) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.values = values;
        }
    }

    /**
     * Result of getTableSelection: the base table and the combined WHERE clause, which may be null
     * when neither an id nor a constraint was given.
     */
    public static final class TableSelection {
        public String table;
        public String selection;
    }

    /**
     * Unit of database work for transact, which wraps execute in one SQLite transaction under
     * dbLock. run holds dbLock but opens no SQLite transaction, so only transact gives
     * all-or-nothing behaviour.
     */
    public abstract class Transaction implements Runnable {
        public String taskName = null;

        public Transaction(String taskName) {
            this.taskName = taskName;
        }

        public String getName() {
            return taskName;
        }

        public abstract void execute(SupportSQLiteDatabase db);

        @Override
        public void run() {
            synchronized (dbLock) {
                SupportSQLiteDatabase db = getWritableDb();
                if (db == null) {
                    logger.info("can't run [" + taskName + "] as db is not available");
                    return;
                }

                execute(db);
            }
        }
    }
}

/*
 * Runs a background download queue for library media and podcast episodes. Callers start the
 * service with one of three intent actions; onStartCommand passes each intent to a HandlerThread,
 * which may add tasks to the static tasks list and start a single worker thread. The worker
 * repeatedly takes the first PENDING task, downloads it over HTTP into the cache directory,
 * records the file in a content provider, and stops the service once nothing is queued. The tasks
 * list is the lock and wait/notify monitor for queue changes, service listener registration and
 * the worker's lifetime. Per-task progress and state callbacks are posted to the main thread.
 */
package com.valreVel.cloudPlayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.db.MediaDatabase;
import com.valreVel.podcast.PodcastUpdateService;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.MediaStoreHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import okio.BufferedSource;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import unnamed.MediaDao2;
import com.burgstaller.okhttp.digest.Credentials;
import okio.Okio;
import unnamed.FileTypes;
import unnamed.RouteLog;
import unnamed.LocalPathEntry;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import unnamed.MediaItem2;
import unnamed.EpisodeQuery;
import unnamed.IoUtils;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import unnamed.ThreadUtils;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import unnamed.StorageLocator;
import okio.Buffer;
import unnamed.NetworkUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DownloadService extends Service implements Handler.Callback {
    // matches tasks that have finished downloading
    public static TaskFilter finishedFilter = new TaskFilter() {
        @Override
        public boolean matches(final DownloadTask task) {
            return task.isFinished();
        }
    };

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while a service is alive;
     * DownloadTask.updateNotification checks it before posting a notification.
     */
    public static DownloadService instance = null;

    public static DownloadService getInstance() {
        return instance;
    }

    private final static String TAG = "DownloadService";

    // actions for various tasks
    private final static String DOWNLOAD =                 "com.valreVel.action.DOWNLOAD";
    private final static String DOWNLOAD_PODCAST_EPISODE = "com.valreVel.action.DOWNLOAD_PODCAST_EPISODE";
    private final static String DOWNLOAD_OFFLINE_CACHE =   "com.valreVel.action.DOWNLOAD_OFFLINE_CACHE";

    /**
     * Shared by onCreate, onStartCommand and updateNotification, so each progress update replaces
     * the one foreground notification instead of adding another.
     */
    final static int NOTIFICATION_ID = 345239;

    // main thread handler for posting listener callbacks
    public static android.os.Handler mainHandler = null;

    /**
     * Static, so the queue outlives any single service instance. It is the monitor guarding list
     * changes, the service listener list and taskThread, and the worker waits on it for new tasks.
     */
    public static ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * Start id of the most recently handled intent, written by handleMessage under the tasks lock
     * and reset to -1 in onDestroy; the worker tries stopSelfResult only when it is not -1.
     */
    public volatile int lastStartId = -1;

    /**
     * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running downloads while
     * the screen is off.
     */
    public PowerManager.WakeLock wakeLock = null;
    public Notification foregroundNotification = null;
    /**
     * Handler on handlerThread; intents from onStartCommand are processed here one at a time,
     * keeping the database queries in handleIntent off the main thread.
     */
    public Handler workHandler = null;
    public HandlerThread handlerThread = null;

    // task listeners
    public static List<WeakReference<TaskListener>> listeners = new ArrayList<WeakReference<TaskListener>>();

    /**
     * Task listener interface
     */
    public interface TaskListener {
        /**
         * Called on the main thread: directly when the change happens there, otherwise posted
         * through mainHandler.
         */
        public void onTaskAdded(final DownloadService.DownloadTask task);
        public void onTaskRemoved(final DownloadService.DownloadTask task);
        public void onTaskMoved(final int index, final int newIndex);
    }

    // optional listener adapter
    public static class TaskListenerAdapter implements TaskListener {
        /**
         * Additions and removals both funnel into onChanged; moves do not, so a subclass that
         * tracks order has to override onTaskMoved.
         */
        public void onChanged() {}
        public void onTaskAdded(final DownloadService.DownloadTask task) { onChanged(); }
        public void onTaskRemoved(final DownloadService.DownloadTask task) { onChanged(); }
        public void onTaskMoved(final int fromPosition, final int newPosition) { }
    }

    // listeners for individual tasks
    public interface TaskCallback {
        /**
         * Posted through the main handler after setProgress stores a new value; setting the same
         * value again produces no call.
         */
        public void onProgress();
        public void onStateChanged();
    }

    /**
     * Base state machine for every download: state holds one of the six constants below, and
     * setState and setProgress notify the task's weakly held callbacks only when the value
     * actually changes.
     */
    public abstract static class Task {
        public final static int PENDING = 0;
        public final static int FAILED = 1;
        public final static int PAUSED_SYSTEM = 2;  // e.g. no network
        public final static int PAUSED_USER = 3;
        public final static int DOWNLOADING = 4;
        public final static int COMPLETE = 5;

        /**
         * Starts as PENDING, so a newly added task is immediately eligible for findQueuedTask.
         */
        public int state = PENDING;
        public Exception error = null;
        /**
         * Stays -1 until the first download attempt; during a transfer it is the fraction of bytes
         * received, e.g. 2,500,000 of 10,000,000 bytes gives 0.25.
         */
        public float progress = -1;
        /**
         * For tasks created in this class it holds the key from buildTaskKey; findTaskByKey and
         * removeTaskById match on it.
         */
        public Object tag = null;
        /**
         * Guarded by synchronizing on the list itself; entries whose callback has been collected
         * stay in the list but are skipped when notifying.
         */
        public final List<WeakReference<TaskCallback>> listeners = new ArrayList<WeakReference<TaskCallback>>();

        public Object getTag() {
            return tag;
        }

        public void setTag(final Object tag) {
            this.tag = tag;
        }

        public Exception getError() {
            return error;
        }

        public float getProgress() {
            return progress;
        }

        public int getState() {
            return state;
        }

        public boolean isRunning() {
            return state == DOWNLOADING;
        }

        public boolean isFailed() {
            return state == FAILED;
        }

        public boolean isFinished() {
            return state == COMPLETE;
        }

        /**
         * Both pause kinds count, so the download loop stops for a user pause as well as for a
         * system pause set from another thread.
         */
        public boolean isPaused() {
            return state == PAUSED_USER || state == PAUSED_SYSTEM;
        }

        public boolean isQueued() {
            return state == PENDING;
        }

        /**
         * Add listener.
         *
         * @note listener is automatically turned into a weak reference and doesn't need to be explicitly removed
         */
        public void addListener(final TaskCallback listener) {
            // The identity check keeps the same callback from being registered twice and then
            // notified twice per change.
            synchronized (listeners) {
                // check for existance
                for (final WeakReference<TaskCallback> ref : listeners) {
                    if (ref.get() == listener) {
                        return;
                    }
                }

                listeners.add(new WeakReference<TaskCallback>(listener));
            }
        }

        /**
         * Remove listener.
         */
        public void removeListener(final TaskCallback listener) {
            synchronized (listeners) {
                WeakReference<TaskCallback> found = null;

                for (final WeakReference<TaskCallback> ref : listeners) {
                    if (ref.get() == listener) {
                        found = ref;
                        break;
                    }
                }

                if (found != null) {
                    listeners.remove(found);
                }
            }
        }

        /**
         * Resumes a paused or failed task.
         */
        public boolean resume() {
            // Failed tasks can be resumed as well; going back to PENDING is what lets
            // findQueuedTask pick them up again, but this base version does not wake the worker,
            // which DownloadTask.resume does.
            if (state == PAUSED_USER || state == PAUSED_SYSTEM || state == FAILED) {
                setState(PENDING);
                return true;
            }

            return false;
        }

        /**
         * Pauses a task.
         */
        public void pause() {
            // A running task is only flagged here; the download loop in DownloadTask polls
            // isPaused after each chunk and stops there.
            if (state == PENDING || state == DOWNLOADING) {
                setState(PAUSED_USER);
            }
        }

        /**
         * Returns the state to finish in, COMPLETE or one of the paused states, or throws on
         * failure.
         */
        public abstract int download() throws Exception;

        /**
         * Runs one attempt on the worker thread: DOWNLOADING is set first so listeners and
         * isRunning see the transfer, then the state returned by download is stored.
         */
        public void execute2() throws Exception {
            setState(DOWNLOADING);

            try {
                // perform the actual download
                setState(download());
            } catch (final Exception e) {
                // failure
                if (!(e instanceof InterruptedException)) {
                    // Interrupts are not stored as FAILED; rethrowing lets taskRunnable catch the
                    // InterruptedException and set its thread's interrupt flag so the loop ends.
                    setStateAndError(FAILED, e);
                }
                throw e;
            }
        }

        public void setProgress(final float progress) {
            // Exact float comparison; the download loop already limits how often it calls this, so
            // each distinct value leads to one main-thread post per live callback.
            if (this.progress != progress) {
                this.progress = progress;

                synchronized (listeners) {
                    for (final WeakReference<TaskCallback> ref : listeners) {
                        final TaskCallback listener = ref.get();

                        if (listener != null) {
                            // getMainHandler is null until a service's onCreate has run in this
                            // process, so callbacks are posted through the handler that onCreate
                            // created.
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress();
                                }
                            });
                        }
                    }
                }
            }
        }

        public void setState(int state) {
            setStateAndError(state, null);
        }

        public void setStateAndError(int state, final Exception err) {
            // Repeating the current state does nothing and leaves the stored error as it was; a
            // change to any other state replaces error, which setState clears to null.
            if (this.state != state) {
                this.state = state;
                this.error = err;

                synchronized (listeners) {
                    for (final WeakReference<TaskCallback> ref : listeners) {
                        final TaskCallback listener = ref.get();

                        if (listener != null) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the live shared list, not a copy; callers iterate it while synchronized on it, as
     * taskRunnable does, or use getList for a snapshot.
     */
    public static ArrayList<DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * The first PENDING task in list order, so list position set by moveTask decides which
     * download runs next.
     */
    public static DownloadTask getNextTask() {
        return findQueuedTask();
    }

    public static int getLastStartId(final DownloadService service) {
        return service.lastStartId;
    }

    /**
     * Lets the worker clear its own reference so the next startTaskThread creates a fresh thread;
     * called with the tasks lock held.
     */
    public static Thread setTaskThread(final DownloadService service, final Thread thread) {
        service.taskThread = thread;
        return thread;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static OkHttpClient createHttpClient(final String username, final String password) {
        return buildHttpClient(username, password);
    }

    public static String createFileName(final Context context, final MediaItem2 item) {
        return getFileName(context, item);
    }

    public Thread taskThread = null;
    /**
     * Worker loop run by taskThread: one task at a time, until the thread is interrupted or the
     * service agrees to stop while nothing is queued.
     */
    public Runnable taskRunnable = new Runnable() {
        @Override
        public void run() {
            RouteLog.info(TAG, "task thread start");

            final Thread thread = Thread.currentThread();

            while (!thread.isInterrupted()) {
                final Task task;

                // Picking a task and deciding to stop happen under the lock used by addTask and
                // handleMessage, so a task added concurrently is either seen here or added after
                // taskThread is cleared, in which case startTaskThread makes a new worker.
                synchronized (getTasks()) {
                    task = getNextTask();

                    if (task == null) {
                        // stopSelfResult succeeds only when lastStartId is the newest start id; if
                        // another intent arrived since, the call fails and the worker keeps
                        // polling until handleMessage records the newer id.
                        if (getLastStartId(DownloadService.this) != -1 && stopSelfResult(getLastStartId(DownloadService.this))) {
                            setTaskThread(DownloadService.this, null);
                            break;
                        }

                        try {
                            // Waits at most 10 ms and releases the lock meanwhile; addTask calls
                            // notify to wake it sooner.
                            getTasks().wait(10);
                        } catch (final InterruptedException e) {
                            // Restores the interrupt flag so the while condition ends the loop.
                            thread.interrupt();
                        }
                        continue;
                    }
                }

                try {
                    // Runs outside the lock so other threads can add, pause or remove tasks during
                    // a transfer; failures are already recorded on the task by execute2 and only
                    // logged here.
                    task.execute2();
                } catch (final InterruptedException e) {
                    thread.interrupt();
                } catch (final Exception e) {
                    RouteLog.error(TAG, "task error", e);
                }
            }

            RouteLog.info(TAG, "task thread end");
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RouteLog.info(TAG, "onCreate");

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // Released in onDestroy; holding it for the whole service lifetime keeps transfers going
        // with the screen off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        // Created on the main thread, where onCreate runs, so callbacks posted through it run
        // there; being static, it is kept across service instances.
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        // Intents are handled on this dedicated looper thread, separate from the download worker
        // thread.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper(), this);

        // From Android O the service is started with startForegroundService, which requires a
        // startForeground call; a notification titled from the downloading_dotdotdot string is
        // posted at once and later replaced by updateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            PendingIntent pintent = PendingIntent.getActivity(context, 0, new Intent(context, DownloadsActivity.class), 0);
            final int iconRes = R.drawable.ic_file_download_white_24dp;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "downloads");
            builder
                    .setContentTitle(context.getString(R.string.downloading_dotdotdot))
                    .setSmallIcon(iconRes)
                    .setVisibility(1)
                    .setContentIntent(pintent)
                    .setShowWhen(false)
                    .setOngoing(true);

            final Notification notification = builder.build();
            foregroundNotification = notification;
            startForeground(NOTIFICATION_ID, notification);
        }

        instance = this;
    }

    @Override
    public void onDestroy() {
        RouteLog.info(TAG, "onDestroy");

        // Cleared first so updateNotification stops posting to this instance while shutdown
        // proceeds.
        instance = null;

        // Interrupting and clearing taskThread under the tasks lock keeps this teardown from
        // interleaving with the worker's own stop path; lastStartId is reset so the worker's stop
        // check sees -1.
        synchronized (getTasks()) {
            if (taskThread != null) {
                taskThread.interrupt();
                taskThread = null;
            }

            lastStartId = -1;
        }

        // Quitting the looper discards any intents still queued on the handler thread.
        handlerThread.quit();
        handlerThread = null;
        workHandler = null;

        stopForeground(true);

        // A release failure is logged rather than thrown, so super.onDestroy still runs.
        try {
            wakeLock.release();
            wakeLock = null;
        } catch (final Exception e) {
            RouteLog.error(TAG, "WakeLock release error", e);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start because each startForegroundService call needs a matching
        // startForeground; below O foregroundNotification stays null and this is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, foregroundNotification);
        }

        RouteLog.info(TAG, "onStartCommand: startId=" + startId + " intent=" + intent);

        // arg1 carries the start id and obj the intent, which is null when the system restarts a
        // sticky service; both are read back in handleMessage.
        Message msg = workHandler.obtainMessage(0, startId, 0, intent);
        workHandler.sendMessage(msg);

        // Sticky: if the process is killed the system recreates the service and delivers a null
        // intent, which handleMessage treats as a stop check only.
        return START_STICKY;
    }

    @Override
    public boolean handleMessage(Message msg) {
        final Intent intent = (Intent)msg.obj;

        // A null intent skips handling, but lastStartId is still updated below.
        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (final Exception e) {
                RouteLog.error(TAG, "error handling intent: " + intent, e);
            }
        }

        // With no worker running there is nothing to wait for, so the service tries to stop;
        // stopSelfResult refuses if a newer start id exists. When a worker exists, it does the
        // stopping once the queue is empty.
        synchronized (getTasks()) {
            lastStartId = msg.arg1;

            if (taskThread == null) {
                RouteLog.info(TAG, "onHandleIntent: calling stopSelf");
                stopSelfResult(lastStartId);
            }
        }

        return true;
    }

    public final void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        final Context appContext = getApplicationContext();

        // Episode requests are de-duplicated by key, e.g. episode 255 becomes "1-000000ff", and a
        // second request while that task is still in the list is only logged.
        if (DOWNLOAD_PODCAST_EPISODE.equals(action)) {
            final long episodeId = intent.getLongExtra("episode_id", -1);
            final boolean userInitiated = intent.getBooleanExtra("user_initiated", false);
            final String tag = buildTaskKey(DownloadTask.TYPE_PODCAST_EPISODE, episodeId);

            if (findTaskByKey(tag) != null) {
                RouteLog.info(TAG, "task already exists for podcast episode=" + episodeId);
            } else {
                try {
                    // The constructor queries the episode and throws if the row is missing; that
                    // is caught and logged so the handler thread keeps running.
                    final PodcastEpisodeTask task = new PodcastEpisodeTask(appContext, episodeId, userInitiated);
                    task.setTag(tag);

                    if (!addTask(task)) {
                        RouteLog.info(TAG, "task already exists for podcast episode=" + episodeId);
                    }
                } catch (final Exception e) {
                    RouteLog.error(TAG, "error creating podcast episode task", e);
                }
            }
        } else if (DOWNLOAD_OFFLINE_CACHE.equals(action)) {
            // Runs synchronously on the handler thread, so later intents wait until the whole pass
            // finishes.
            cacheOfflineMedia();
        } else if (DOWNLOAD.equals(action)) {
            // Only makes sure a worker exists; tasks already set back to PENDING by the resume
            // methods are then picked up.
            startTaskThread();
        }
    }

    /**
     * Adds the task, wakes the waiting worker, starts one if needed, then tells each live
     * TaskListener; returns false when the same object is already in the list.
     */
    public final boolean addTask(final DownloadTask task) {
        synchronized (tasks) {
            // protect against adding same task more than once
            if (!tasks.contains(task)) {
                tasks.add(task);
                tasks.notify();

                // startTaskThread synchronizes on the same list; Java monitors are re-entrant, so
                // calling it while holding the lock does not block.
                startTaskThread();

                for (final WeakReference<TaskListener> ref : listeners) {
                    final TaskListener listener = ref.get();

                    if (listener == null) {
                        continue;
                    }

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskAdded(task);
                        }
                    };

                    // On the main thread the listener runs immediately, still inside the tasks
                    // lock; from other threads it is posted and runs later.
                    if (ThreadUtils.isMainThread()) {
                        runnable.run();
                    } else {
                        mainHandler.post(runnable);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Creates at most one worker: taskThread is cleared only by the worker when it stops itself or
     * by onDestroy, both under this lock.
     */
    public final void startTaskThread() {
        synchronized (tasks) {
            if (taskThread == null) {
                taskThread = new Thread(taskRunnable);
                taskThread.start();
            }
        }
    }

    /**
     * Cache all pinned items for offline playback.
     */
    public final void cacheOfflineMedia() {
        final Context appContext = getApplicationContext();
        // Local paths are read and cleared through this DAO during the pass.
        final MediaDao2 metadataDao = MediaDatabase.companion.getDatabase(appContext).getMediaDao2();

        RouteLog.info(TAG, "cacheOffline start, cache folder: " + StorageLocator.getCacheDir(appContext).getPath());

        // these are the items that will not be deleted if they have been cached
        final LinkedHashSet<Long> pinnedMediaIds = new LinkedHashSet<Long>();

        // build list of pinned items
        // get pinned songs
        final ArrayList<Long> songIds = EpisodeQuery.queryIds(appContext, NGMediaStore.Media.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Media.DEFAULT_SORT_ORDER);

        // Every category below adds into the same LinkedHashSet, so a song pinned directly and
        // through an album is queued once, in the order it was first reached.
        if (songIds != null && songIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + songIds.size() + " pinned songs");
            pinnedMediaIds.addAll(songIds);
        }

        // albums
        final ArrayList<Long> albumIds = EpisodeQuery.queryIds(appContext, NGMediaStore.Album.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Album.DEFAULT_SORT_ORDER);

        if (albumIds != null && albumIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + albumIds.size() + " pinned albums");

            for (final long albumId : albumIds) {
                // Expands one pinned album into its media ids; a null result adds nothing.
                final ArrayList<Long> albumMediaIds = MediaStoreHelper.getMediaIds(appContext, albumId, NGMediaStore.Album.CONTENT_URI);

                if (albumMediaIds != null) {
                    pinnedMediaIds.addAll(albumMediaIds);
                }
            }
        }

        // artists
        final ArrayList<Long> artistIds = EpisodeQuery.queryIds(appContext,
                NGMediaStore.Artist.ALBUM_ARTISTS_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Artist.DEFAULT_SORT_ORDER);

        if (artistIds != null && artistIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + artistIds.size() + " pinned artists");

            // Each pinned artist is looked up under both the album-artist URI and the artist URI,
            // and the ids from both are merged.
            for (final long artistId : artistIds) {
                // get album artist media
                final ArrayList<Long> artistMediaIds1 = MediaStoreHelper.getMediaIds(appContext, artistId, NGMediaStore.Artist.ALBUM_ARTISTS_URI);

                if (artistMediaIds1 != null) {
                    pinnedMediaIds.addAll(artistMediaIds1);
                }

                // get artist media
                final ArrayList<Long> artistMediaIds2 = MediaStoreHelper.getMediaIds(appContext, artistId, NGMediaStore.Artist.CONTENT_URI);

                if (artistMediaIds2 != null) {
                    pinnedMediaIds.addAll(artistMediaIds2);
                }
            }
        }

        // genres
        final ArrayList<Long> genreIds = EpisodeQuery.queryIds(appContext, NGMediaStore.Genre.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Genre.DEFAULT_SORT_ORDER);

        if (genreIds != null && genreIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + genreIds.size() + " pinned genres");

            for (final long genreId : genreIds) {
                final ArrayList<Long> genreMediaIds = MediaStoreHelper.getMediaIds(appContext, genreId, NGMediaStore.Genre.CONTENT_URI);

                if (genreMediaIds != null) {
                    pinnedMediaIds.addAll(genreMediaIds);
                }
            }
        }

        // composers
        final ArrayList<Long> composerIds = EpisodeQuery.queryIds(appContext, NGMediaStore.Composer.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Composer.DEFAULT_SORT_ORDER);

        if (composerIds != null && composerIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + composerIds.size() + " pinned composers");

            for (final long composerId : composerIds) {
                final ArrayList<Long> composerMediaIds = MediaStoreHelper.getMediaIds(appContext, composerId, NGMediaStore.Composer.CONTENT_URI);

                if (composerMediaIds != null) {
                    pinnedMediaIds.addAll(composerMediaIds);
                }
            }
        }

        // playlists
        final ArrayList<Long> playlistIds = EpisodeQuery.queryIds(appContext, NGMediaStore.Collection.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Collection.DEFAULT_SORT_ORDER);

        if (playlistIds != null && playlistIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + playlistIds.size() + " pinned playlists");

            for (final long playlistId : playlistIds) {
                final ArrayList<Long> playlistMediaIds = MediaStoreHelper.getMediaIds(appContext, playlistId, NGMediaStore.Collection.CONTENT_URI);

                if (playlistMediaIds != null) {
                    pinnedMediaIds.addAll(playlistMediaIds);
                }
            }
        }

        // folders
        final ArrayList<Long> folderIds = EpisodeQuery.queryIds(appContext, NGMediaStore.Folder.CONTENT_URI,
                "_id", "Pinned=1", null,
                NGMediaStore.Folder.DEFAULT_SORT_ORDER);

        if (folderIds != null && folderIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: " + folderIds.size() + " pinned folders");

            for (final long folderId : folderIds) {
                final ArrayList<Long> folderMediaIds = MediaStoreHelper.getMediaIds(appContext, folderId, NGMediaStore.Folder.CONTENT_URI);

                if (folderMediaIds != null) {
                    pinnedMediaIds.addAll(folderMediaIds);
                }
            }
        }

        // cancel any (queued) task that is not in the pinned list
        removeMatching(new TaskFilter() {
            @Override
            public boolean matches(DownloadTask task) {
                // Only MediaTask entries are pruned; podcast episode tasks are never affected by
                // the offline cache.
                if (task instanceof MediaTask) {
                    return !pinnedMediaIds.contains(task.mediaId);
                }

                return false;
            }
        });

        // Each pinned id without an existing local file gets a MediaTask, unless a task with the
        // same key is already listed, e.g. id 10 gives "2-0000000a".
        if (pinnedMediaIds.size() > 0) {
            RouteLog.info(TAG, "cacheOffline: pinnedMediaIds count=" + pinnedMediaIds.size());

            for (final long pinnedMediaId : pinnedMediaIds) {
                final String localPath = metadataDao.getLocalPath(pinnedMediaId);

                // A stored path counts only if the file still exists; a stale path leads to a new
                // download.
                if (localPath != null && FileTypes.exists(localPath)) {
                    continue;   // already local
                }

                // check for existing task
                final String encodedMediaId = buildTaskKey(DownloadTask.TYPE_MEDIA, pinnedMediaId);
                DownloadService.DownloadTask task = findTaskByKey(encodedMediaId);

                if (task != null) {
                    RouteLog.warn(TAG, "task already exists for mediaId=" + pinnedMediaId);
                    continue;
                }

                try {
                    // The constructor throws if the media row is missing; that is caught below so
                    // one bad id does not stop the loop.
                    final MediaTask mediaTask = new MediaTask(appContext, pinnedMediaId);
                    mediaTask.setTag(encodedMediaId);

                    if (!addTask(mediaTask)) {
                        RouteLog.warn(TAG, "task already exists for mediaId=" + pinnedMediaId);
                    }
                } catch (final Exception e) {
                    RouteLog.error(TAG, "error adding media task", e);
                }
            }
        }

        // delete any local paths that aren't pinned
        final ArrayList<Long> deletedIds = new ArrayList<Long>();

        // Entries from getArtworkList are handled as media id and local path pairs; each whose id
        // is no longer pinned has its file deleted and its stored path cleared, even if the delete
        // fails.
        for (final LocalPathEntry localPathEntry : metadataDao.getArtworkList()) {
            final long mediaId = localPathEntry.getId();

            if (!pinnedMediaIds.contains(mediaId)) {
                // unpinned. delete the file and clear the store
                deletedIds.add(mediaId);

                final String localPath = localPathEntry.getPath();
                final File localPathFile = new File(localPath);

                if (!StorageLocator.deleteFile(localPathFile.getPath())) {
                    RouteLog.warn(TAG, "cacheOffline: error deleting " + localPath);
                } else {
                    RouteLog.info(TAG, "cacheOffline: deleted " + localPath);
                }

                // clear the local path
                metadataDao.updateLocalPath(mediaId, null);
            }
        }

        // remove any tasks for items that are now deleted
        if (deletedIds.size() > 0) {
            // Drops any MediaTask for an id whose local copy was just removed.
            removeMatching(new TaskFilter() {
                @Override
                public boolean matches(final DownloadTask task) {
                    return (task instanceof MediaTask) && deletedIds.contains(task.mediaId);
                }
            });
        }

        RouteLog.info(TAG, "cacheOffline end");
    }

    public interface TaskFilter {
        /**
         * Called with the tasks lock held by getMatching and removeMatching.
         */
        boolean matches(final DownloadTask task);
    }

    /**
     * Shared HTTP download flow for one item: subclasses supply source info and optionally the
     * target file in loadSourceInfo, and record the finished file in updateDatabase; download
     * calls both around the transfer.
     */
    public abstract static class DownloadTask extends Task {
        // task types
        public static final int TYPE_MEDIA = 2;
        public static final int TYPE_PODCAST_EPISODE = 1;

        public final Context context;
        public final long mediaId;
        public final int taskType;
        public final boolean userInitiated;
        /**
         * URL plus optional extra request headers; the second element may be null, and download
         * throws if the pair itself is still null after loadSourceInfo.
         */
        public Pair<Uri, Map<String, String>> sourceUri = null;

        // source info
        public String mimeType = null;
        /**
         * -1 until filled from a provider row; the transfer itself uses the response's content
         * length, not this value.
         */
        public long size = -1;
        public String title = null;
        public String subtitle = null;

        // http auth (if available)
        public String username = null;
        /**
         * Filled by PodcastEpisodeTask.loadSourceInfo; when either value is empty buildHttpClient
         * returns the shared client without authentication.
         */
        public String password = null;

        // file loaded to/from
        public File file = null;

        /**
         * Declared to throw so subclass constructors can fail when their database row is missing;
         * callers catch this before the task is added.
         */
        public DownloadTask(final Context context, final int taskType, final long mediaId, final boolean userInitiated) throws Exception {
            this.context = context;
            this.mediaId = mediaId;
            this.taskType = taskType;
            this.userInitiated = userInitiated;
        }

        /**
         * No connection always pauses; with a connection, user-initiated tasks proceed and
         * automatic ones proceed only when SettingsUtils.shouldUseArtworkCache returns true.
         * Checked before the request and again after every chunk.
         */
        public boolean shouldPauseForNetwork() {
            if (!NetworkUtils.isConnected(this.context)) {
                return true;
            }

            if (userInitiated) {
                return false;
            }

            return !SettingsUtils.shouldUseArtworkCache(this.context);
        }

        /**
         * Resets state without starting the service, for the batch methods that start it once
         * after their loop.
         */
        public boolean resumeTask() {
            return super.resume();
        }

        @Override
        public boolean resume() {
            // Also sends a DOWNLOAD intent so a worker exists to pick the task up; returns false
            // and sends nothing when the task was not paused or failed.
            if (super.resume()) {
                DownloadService.triggerDownload(context);
                return true;
            }

            return false;
        }

        public abstract void loadSourceInfo() throws Exception;
        public abstract void updateDatabase() throws Exception;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public long getSize() {
            return size;
        }

        public int getTaskType() {
            return taskType;
        }

        /**
         * Rebuilds the whole notification on each call; progress is scaled to a 0..1000 bar, e.g.
         * 0.4567 becomes 456. startForeground with the shared id replaces the current foreground
         * notification; nothing is posted when no service instance exists.
         */
        public final void updateNotification(final float progress, final boolean indeterminate) {
            final Intent intent = new Intent(context, DownloadsActivity.class);
            PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "downloads");
            builder
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setProgress(1000, (int)(progress * 1000), indeterminate)
                    .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                    .setVisibility(1)
                    .setContentIntent(pintent)
                    .setShowWhen(false)
                    .setOngoing(true);

            Service service = getInstance();

            if (service != null) {
                final Notification notification = builder.build();
                service.startForeground(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public int download() throws Exception {
            // Returning PAUSED_SYSTEM parks the task until resumeTask or restartAutoPausedTasks
            // moves it back to PENDING.
            if (shouldPauseForNetwork()) {
                return PAUSED_SYSTEM;
            }

            // Progress 0 with an indeterminate bar covers the time spent in loadSourceInfo and
            // connecting.
            setProgress(0);
            updateNotification(0, true);

            loadSourceInfo();

            if (sourceUri == null) {
                throw new Exception("null uri");
            }

            // When loadSourceInfo did not set file, a random name is built with the extension
            // taken from the URL, or from mimeType when the URL has none, e.g. a URL ending in
            // "ep.mp3" gives a UUID followed by ".mp3"; with no extension found the bare UUID is
            // used.
            if (file == null) {
                String filename = UUID.randomUUID().toString();
                String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.first.toString());

                if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType)) {
                    extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                }

                if (!TextUtils.isEmpty(extension)) {
                    filename += '.' + extension;
                }

                file = new File(getDownloadDir(), filename);
            }

            // The parent folder is created here because the subclass download dirs are subfolders
            // that may not exist yet.
            final File downloadDir = file.getParentFile();

            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            Exception exception = null;
            // Stays COMPLETE unless the loop stops for a pause; a caught exception is kept in
            // exception so cleanup runs before it is rethrown.
            int downloadResult = COMPLETE;
            Response response = null;
            BufferedSource is = null;
            BufferedSink fos = null;

            try {
                // With credentials set, a new client with its own auth cache is built for this
                // download; otherwise the shared client is used.
                final OkHttpClient client = DownloadService.createHttpClient(username, password);
                Request.Builder requestBuilder = new Request.Builder().url(sourceUri.first.toString());
                requestBuilder.addHeader("User-Agent", "ExampleVendor Player");

                // Extra headers from the source pair are added after the User-Agent header.
                if (sourceUri.second != null) {
                    final Map<String, String> map = sourceUri.second;

                    for (final String httpHeaderName : map.keySet()) {
                        requestBuilder.addHeader(httpHeaderName, sourceUri.second.get(httpHeaderName));
                    }
                }

                response = client.newCall(requestBuilder.build()).execute();

                // On 401 the subclass hook runs before the error is thrown, so PodcastEpisodeTask
                // can broadcast a login request; any unsuccessful code ends as FAILED through
                // execute2.
                if (!response.isSuccessful()) {
                    // failed
                    if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        onAuthRequired();
                    }

                    throw new IOException("http error " + response.code());
                }

                // A pause requested while connecting returns before the file is opened, so there
                // is no partial file to delete.
                if (isPaused()) {
                    return PAUSED_USER;
                }

                updateNotification(0, false);

                final long downloadSize = response.body().contentLength();

                final long freeSpace = FileTypes.getFreeCapacity(file.getParent());
                final long freeSpaceLimit = 128 * 1024 * 1024;

                // At least 128 MiB (134,217,728 bytes) must remain after the download: e.g. 500
                // MiB free and a 400 MiB body leaves 100 MiB, so the attempt fails with
                // "insufficient free space".
                if ((freeSpace - downloadSize) < freeSpaceLimit) {
                    throw new IOException("insufficient free space");
                }

                is = response.body().source();

                // Reads go straight into the sink's own buffer, avoiding a copy;
                // emitCompleteSegments then writes full segments to the file while a partial
                // segment stays buffered until flush.
                fos = Okio.buffer(Okio.sink(file));
                Buffer buffer = fos.getBuffer();
                long bytesRead = 0;

                long nextProgress = 0;
                // Progress is reported about every thousandth of the size, e.g. a 5,000,000-byte
                // body gives a step of 5,000 bytes.
                final long progressRate = downloadSize / 1000;
                long lastTime = 0;

                while (true) {
                    // read in chunks of 16364 bytes
                    long byteCount = 16 * 1024;
                    // 16 * 1024 - 20 = 16,364 bytes asked per read; read may return fewer, and -1
                    // at end of stream.
                    byteCount -= 20;
                    long read = is.read(buffer, byteCount);
                    if (read == -1) {
                        break;
                    }

                    // Checked after each read, so when stopping for a pause the chunk just read is
                    // not written out; the partial file is deleted below.
                    if (shouldPauseForNetwork()) {
                        downloadResult = PAUSED_SYSTEM;
                        break;
                    } else if (isPaused()) {
                        downloadResult = PAUSED_USER;
                        break;
                    }

                    fos.emitCompleteSegments();

                    bytesRead += read;

                    // nextProgress advances one step per report rather than jumping to bytesRead,
                    // so when a chunk spans several steps the following chunks keep reporting
                    // until it catches up.
                    if (bytesRead > nextProgress) {
                        nextProgress += progressRate;
                        setProgress((float) bytesRead / (float) downloadSize);
                    }

                    long time = System.currentTimeMillis();
                    // Notification updates are limited to one per 220 ms, plus one when bytesRead
                    // reaches the expected size so the bar ends full.
                    if ((time - lastTime) > 220 || bytesRead == downloadSize) {
                        lastTime = time;
                        updateNotification((float)bytesRead / (float)downloadSize, false);
                    }
                }

                // Writes the remaining buffered bytes to the file before updateDatabase records
                // it.
                fos.flush();
            } catch (Exception e) {
                exception = e;
            } finally {
                // Each stream is closed on every path, including the early PAUSED_USER return.
                IoUtils.closeQuietly(fos);
                IoUtils.closeQuietly(is);
                IoUtils.closeQuietly(response);
            }

            // A paused transfer deletes its partial file, so the next attempt downloads from the
            // start; the result is the pause state even if an exception was also caught.
            if (downloadResult != COMPLETE) {
                StorageLocator.deleteFile(file.getPath());
            } else {
                // The database is updated only after a transfer without error; a failure there is
                // handled like a transfer error, so the file is deleted and the exception
                // propagates to execute2, which marks the task FAILED.
                if (exception == null) {
                    try {
                        updateDatabase();
                    } catch (Exception e) {
                        exception = e;
                    }
                }

                if (exception != null) {
                    StorageLocator.deleteFile(file.getPath());
                    throw exception;
                } else {
                    // Every automatic download, media task or episode, runs
                    // PodcastUpdateService.enforceAutoDownloadLimit after success.
                    if (!userInitiated) {
                        PodcastUpdateService.enforceAutoDownloadLimit(context);
                    }
                }
            }

            return downloadResult;
        }

        /**
         * Default target is the cache dir from StorageLocator; both subclasses add their own
         * subfolder.
         */
        public File getDownloadDir() {
            return StorageLocator.getCacheDir(context);
        }

        /**
         * Hook for HTTP 401 responses; does nothing by default.
         */
        public void onAuthRequired() {
        }
    }

    /**
     * Same as startDownload; DownloadTask.resume uses it.
     */
    public static void triggerDownload(final Context context) {
        startDownload(context);
    }

    /**
     * Registers a queue listener weakly, so a collected listener is skipped rather than kept
     * alive; guarded by the tasks lock, not by the listener list.
     */
    public static void addListener(final TaskListener listener) {
        synchronized (tasks) {
            for (final WeakReference<TaskListener> ref : listeners) {
                if (ref.get() == listener) {
                    return;
                }
            }

            listeners.add(new WeakReference<TaskListener>(listener));
        }
    }

    public static void removeListener(final TaskListener listener) {
        synchronized (tasks) {
            WeakReference<TaskListener> found = null;

            for (final WeakReference<TaskListener> ref : listeners) {
                if (ref.get() == listener) {
                    found = ref;
                    break;
                }
            }

            if (found != null) {
                listeners.remove(found);
            }
        }
    }

    /**
     * Removes every episode task, queued or running, whose podcastId matches; media tasks are
     * untouched.
     */
    public static void removeTasksForPodcast(final long podcastId) {
        removeMatching(new TaskFilter() {
            @Override
            public boolean matches(final DownloadTask task) {
                return task instanceof PodcastEpisodeTask && PodcastEpisodeTask.getPodcastId((PodcastEpisodeTask) task) == podcastId;
            }
        });
    }

    /**
     * Matches on the tag key, e.g. (1, 255) removes the task tagged "1-000000ff".
     */
    public static void removeTaskById(final int taskType, final long id) {
        final String key = buildTaskKey(taskType, id);
        removeMatching(new TaskFilter() {
            @Override
            public boolean matches(final DownloadTask task) {
                return key.equals(task.getTag());
            }
        });
    }

    /**
     * Removing a running task also pauses it, so its download loop stops at the next chunk and
     * deletes the partial file; the removed task keeps PAUSED_USER.
     */
    public static void removeTask(final DownloadTask task) {
        // Read before taking the lock; listeners run inline on the main thread and are posted from
        // other threads.
        final boolean isMainThread = ThreadUtils.isMainThread();

        synchronized (tasks) {
            if (tasks.remove(task)) {
                if (task.isRunning()) {
                    task.pause();
                }

                for (final WeakReference<TaskListener> ref : listeners) {
                    final TaskListener listener = ref.get();

                    if (listener == null) {
                        continue;
                    }

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskRemoved(task);
                        }
                    };

                    if (isMainThread) {
                        runnable.run();
                    } else {
                        mainHandler.post(runnable);
                    }
                }
            }
        }
    }

    public static void removeMatching(final TaskFilter filter) {
        synchronized (tasks) {
            // Iterates a snapshot array because removeTask changes the list; holding the lock for
            // the whole pass keeps other threads from changing the list midway.
            for (final DownloadTask task : tasks.toArray(new DownloadTask[0])) {
                if (filter.matches(task)) {
                    removeTask(task);
                }
            }
        }
    }

    /**
     * Each of these helpers starts the service with one action; startForegroundService requires
     * the service to call startForeground, which onStartCommand does.
     */
    public static void startOfflineCache(final Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DOWNLOAD_OFFLINE_CACHE);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void downloadPodcastEpisode(final Context context, final long episodeId, final boolean userInitiated) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DOWNLOAD_PODCAST_EPISODE);
        intent.putExtra("user_initiated", userInitiated);
        intent.putExtra("episode_id", episodeId);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void startDownload(final Context context) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DOWNLOAD);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Downloads one library item for offline playback; it is never user-initiated, so
     * shouldPauseForNetwork applies the setting check.
     */
    public static class MediaTask extends DownloadTask {
        /**
         * Reads title, artist name and size up front so the task list can show them before any
         * download; throws when the row cannot be read.
         */
        public MediaTask(final Context context, final long mediaId) throws Exception {
            super(context, TYPE_MEDIA, mediaId, false);

            Cursor c = null;
            try {
                c = context.getContentResolver().query(NGMediaStore.Media.getMediaUriById(mediaId),
                                                       new String[] { "Title",
                                                                      "ArtistName",
                                                                      "Size"},
                                                       null, null, null);

                // moveToNext on a fresh cursor moves to the first row; false means there is no row
                // for this id.
                if (c == null || !c.moveToNext()) {
                    throw new Exception("error getting info for mediaId=" + mediaId);
                }

                title = c.getString(0);
                subtitle = c.getString(1);
                size = c.getLong(2);
            } finally {
                IoUtils.closeCursor(c);
            }
        }

        /**
         * Stores the path in LocalPath, which cacheOfflineMedia checks to skip items already on
         * disk; an update count other than one is only logged, so the task still ends COMPLETE.
         */
        @Override
        public void updateDatabase() throws Exception {
            // update the database
            final String localPath = file.getPath();
            ContentValues values = new ContentValues(1);
            values.put("LocalPath", localPath);

            if (context.getContentResolver().update(
                    NGMediaStore.Media.getMediaUriById(mediaId),
                    values, null, null) != 1) {
                RouteLog.warn(TAG, "error updating mediaId=" + mediaId + " with localPath=" + localPath);
            }
        }

        @Override
        public File getDownloadDir() {
            // Offline copies go in the "offline" subfolder of the cache dir.
            return new File(super.getDownloadDir(), "offline");
        }

        @Override
        public void loadSourceInfo() throws Exception {
            final NGMediaStore.Domain mediaStore = new NGMediaStore.Domain(context);
            final MediaItem2 item = mediaStore.getItem(mediaId);

            // A missing item or URI only logs and returns, leaving sourceUri null, so download
            // fails with "null uri".
            if (item == null) {
                RouteLog.warn(TAG, "error getting item for mediaId=" + mediaId);
                return;
            }

            sourceUri = item.getRemoteUri();

            if (sourceUri == null) {
                RouteLog.warn(TAG, "error getting uri for " + item);
                return;
            }

            final File downloadDir = getDownloadDir();

            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // Sets file before download builds its own name, so the codec-based extension from
            // getFileName is used instead of one from the URL.
            String filename = DownloadService.createFileName(context, item);
            file = new File(downloadDir, filename);
        }
    }

    /**
     * Downloads one podcast episode; URL, type and display text come from the episode row and
     * credentials from its podcast row.
     */
    public static class PodcastEpisodeTask extends DownloadTask {
        /**
         * -1 until the constructor reads it; used for the credentials lookup and by
         * removeTasksForPodcast.
         */
        public long podcastId = -1;

        public PodcastEpisodeTask(final Context context, final long mediaId, final boolean userInitiated) throws Exception {
            super(context, TYPE_PODCAST_EPISODE, mediaId, userInitiated);

            // get episode info
            Cursor c = null;
            try {
                c = context.getContentResolver().query(
                        NGPodcastStore.Episodes.getEpisodeUri(mediaId),
                        new String[] {
                                "PodcastId",
                                "PodcastTitle",
                                "Title",
                                "SourceUri",
                                "Type",
                                "Size"
                        },
                        null, null, null);

                if (c == null || !c.moveToNext()) {
                    throw new Exception("error getting info for episodeId=" + mediaId);
                }

                // Spaces are escaped before parsing, e.g. a path "my episode.mp3" becomes
                // "my%20episode.mp3"; the header map is null, so only the User-Agent is sent.
                sourceUri = new Pair<Uri, Map<String, String>>(Uri.parse(c.getString(3).replace(" ", "%20")), null);
                // Used by download for the file extension when the URL has none.
                mimeType = c.getString(4);
                podcastId = c.getLong(0);

                // The podcast title serves as subtitle and the episode title as title in the
                // notification and task list.
                subtitle = c.getString(1);
                title = c.getString(2);
                size = c.getLong(5);
            } finally {
                IoUtils.closeCursor(c);
            }
        }

        public static long getPodcastId(final PodcastEpisodeTask task) {
            return task.podcastId;
        }

        @Override
        public void updateDatabase() throws Exception {
            // update the database
            ContentValues values = new ContentValues();
            // Records the file path and its size on disk, clears PartialLocation, and pins the
            // episode only when the user started the download.
            values.put("Location", file.getPath());
            values.put("Size", file.length());
            values.putNull("PartialLocation");
            values.put("Pinned", userInitiated);

            context.getContentResolver().update(
                    NGPodcastStore.Episodes.getEpisodeUri(mediaId),
                    values, null, null);
        }

        @Override
        public File getDownloadDir() {
            // Episodes go in the "Podcasts" subfolder of the cache dir.
            return new File(super.getDownloadDir(), "Podcasts");
        }

        @Override
        public void loadSourceInfo() throws Exception {
            // get login info
            Cursor c = null;
            try {
                c = context.getContentResolver().query(NGPodcastStore.Podcasts.getPodcastUri(podcastId),
                        new String[] { "Username", "Password" },
                        null, null, null);

                // Credentials are optional: with no podcast row, or empty values, buildHttpClient
                // uses the shared client without authentication.
                if (c != null && c.moveToNext()) {
                    username = PodcastUpdateService.decodeCredential(c.getString(0));
                    password = PodcastUpdateService.decodeCredential(c.getString(1));
                }
            } finally {
                IoUtils.closeCursor(c);
            }
        }

        @Override
        public void onAuthRequired() {
            // Sent within the app through LocalBroadcastManager with podcast id, episode id,
            // podcast title and, when known, the username, so a receiver can ask for new
            // credentials.
            final Intent intent = new Intent("com.valreVel.podcast.auth_required");
            intent.putExtra("podcast_id", podcastId);
            intent.putExtra("episode_id", mediaId);
            intent.putExtra("podcast_title", subtitle);

            if (!TextUtils.isEmpty(username)) {
                intent.putExtra("username", username);
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Type in decimal, id as at least eight lowercase hex digits, e.g. (2, 10) gives "2-0000000a";
     * keys of the two task types cannot collide because the prefix differs.
     */
    public static String buildTaskKey(final int taskType, final long id) {
        return String.format(Locale.US, "%d-%08x", taskType, id);
    }

    public static DownloadTask getTaskById(final int taskType, final long id) {
        return findTaskByKey(buildTaskKey(taskType, id));
    }

    /**
     * Moves every paused or failed task back to PENDING and counts them; since resumeTask does not
     * start the service, it is started once afterwards when anything changed.
     */
    public static int resumeAllTasks(final Context context) {
        int resumed = 0;

        synchronized (tasks) {
            for (final DownloadTask task : tasks) {
                final int state = task.getState();

                if (state == Task.PAUSED_USER || state == Task.PAUSED_SYSTEM || state == Task.FAILED) {
                    task.resumeTask();
                    resumed++;
                }
            }
        }

        if (resumed > 0) {
            DownloadService.startDownload(context);
        }

        return resumed;
    }

    /**
     * Pauses pending and running tasks, running ones at their next chunk; the worker then finds no
     * PENDING task and stops the service.
     */
    public static int pauseAll() {
        int paused = 0;

        synchronized (tasks) {
            for (final DownloadTask task : tasks) {
                final int state = task.getState();

                if (state == Task.PENDING || state == Task.DOWNLOADING) {
                    task.pause();
                    paused++;
                }
            }
        }

        return paused;
    }

    /**
     * Retries only automatic tasks that failed or were paused by the system; user pauses and
     * user-initiated tasks are left alone.
     */
    public static int restartAutoPausedTasks(final Context context) {
        int autoPaused = 0;

        synchronized (tasks) {
            RouteLog.info(TAG, "downloadAutoPaused: evaluating " + tasks.size() + " tasks");

            for (final DownloadTask task : tasks) {
                if (task.userInitiated) {
                    RouteLog.info(TAG, "downloadAutoPaused: skipping user initiated task " + task.getTag());
                    continue;
                }

                final int state = task.getState();

                if (state == Task.FAILED || state == Task.PAUSED_SYSTEM) {
                    task.resumeTask();
                    autoPaused++;
                }
            }
        }

        if (autoPaused > 0) {
            RouteLog.info(TAG, "downloadAutoPaused: restarting " + autoPaused + " tasks");
            DownloadService.startDownload(context);
        }

        return autoPaused;
    }

    public static void resumeAutoPausedTasks(final Context context) {
        DownloadService.restartAutoPausedTasks(context);
    }

    /**
     * Creates an OkHttpClient with basic/digest authentication for the given credentials,
     * or returns the shared client when no credentials are set.
     */
    public static OkHttpClient buildHttpClient(final String username, final String password) {
        // Both values are required; with either missing the shared client is returned as is.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return App.getHttpClient();
        }

        // create and return new
        OkHttpClient.Builder builder = App.getHttpClient().newBuilder();

        // One cache map is shared by the decorator and the interceptor: the decorator stores the
        // authenticator that answered a challenge, and the interceptor uses it to authenticate
        // later requests up front.
        final ConcurrentHashMap<String, CachingAuthenticator> map = new ConcurrentHashMap<String, CachingAuthenticator>();
        Credentials credentials = new Credentials(username, password);

        BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);

        DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

        // The dispatcher picks digest or basic according to the scheme named in the server's
        // challenge.
        DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();

        builder
                .authenticator(new CachingAuthenticatorDecorator(authenticator, map))
                .addInterceptor(new AuthenticationCacheInterceptor(map));

        return builder.build();
    }

    /**
     * Takes the tasks lock itself, so it works with or without the caller already holding it.
     */
    public static DownloadService.DownloadTask findQueuedTask() {
        synchronized (tasks) {
            for (final DownloadService.DownloadTask task : tasks) {
                if (task.getState() == DownloadService.Task.PENDING) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * tag is compared with equals against each task's tag; tasks with no tag never match.
     */
    public static DownloadService.DownloadTask findTaskByKey(final Object tag) {
        synchronized (tasks) {
            for (final DownloadService.DownloadTask task : tasks) {
                if (tag.equals(task.getTag())) {
                    return task;
                }
            }
        }

        return null;
    }

    /**
     * Gets a copy of the full list of tasks.
     */
    public static List<DownloadTask> getList() {
        // The copy can be iterated without holding the lock while other threads change the queue.
        synchronized (tasks) {
            return new ArrayList<DownloadTask>(tasks);
        }
    }

    /**
     * Gets the tasks accepted by the given filter.
     */
    public static List<DownloadTask> getMatching(final TaskFilter filter) {
        // Returns a new list; the filter runs with the lock held.
        final ArrayList<DownloadTask> matching = new ArrayList<DownloadTask>();

        synchronized (tasks) {
            for (final DownloadTask task : tasks) {
                if (filter.matches(task)) {
                    matching.add(task);
                }
            }
        }

        return matching;
    }

    public static int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    /**
     * Moves a task.
     */
    public static void moveTask(final int index, final int newIndex) {
        // Removes then reinserts, e.g. [A, B, C] with moveTask(0, 2) becomes [B, C, A]; because
        // findQueuedTask takes the first PENDING entry, this changes download order.
        synchronized (tasks) {
            int count = tasks.size();

            if (index < 0 || index > count)  {
                throw new ArrayIndexOutOfBoundsException(index);
            }

            if (newIndex < 0 || newIndex > count) {
                throw new ArrayIndexOutOfBoundsException(newIndex);
            }

            DownloadTask task = tasks.remove(index);
            tasks.add(newIndex, task);

            // Listeners get the two indexes rather than the task, so they can repeat the same move
            // on their own lists.
            for (final WeakReference<TaskListener> ref : listeners) {
                final TaskListener listener = ref.get();

                if (listener == null) {
                    continue;
                }

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        listener.onTaskMoved(index, newIndex);
                    }
                };

                if (ThreadUtils.isMainThread()) {
                    runnable.run();
                } else {
                    mainHandler.post(runnable);
                }
            }
        }
    }

    /**
     * Random UUID name plus an extension chosen from the item's audio codec metadata; an item with
     * no codec value, or a codec not listed below, gets no extension.
     */
    public static String getFileName(final Context context, final MediaItem2 item) {
        String filename = UUID.randomUUID().toString();
        MediaMetadataCompat metadata = item.getMetadata();

        if (metadata.containsKey("android.media.metadata.CODEC_AUDIO")) {
            final long audioCodecValue = metadata.getLong("android.media.metadata.CODEC_AUDIO");
            // The stored long is used as an index into AudioCodec.values(), e.g. value 0 maps to
            // the first declared constant.
            final NGMediaStore.AudioCodec audioCodec = NGMediaStore.AudioCodec.values()[(int)audioCodecValue];

            switch (audioCodec) {
                case Mp3:
                    filename += ".mp3";
                    break;
                case Aac:
                // AAC and ALAC both get the m4a extension.
                case Alac:
                    filename += ".m4a";
                    break;
                case Vorbis:
                    filename += ".ogg";
                    break;
                case Flac:
                    filename += ".flac";
                    break;
                case Pcm:
                    filename += ".wav";
                    break;
                case WmaV1:
                case WmaV2:
                case WmaPro:
                case WmaLossless:
                    filename += ".wma";
                    break;
                default:
                    RouteLog.info(TAG, "unhandled audioCodec: " + audioCodec);
                    break;
            }
        }

        return filename;
    }
}

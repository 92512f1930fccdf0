/*
 * Runs an Android service that hosts an HTTP sync server on port 9968 and advertises it over
 * multicast DNS, so a peer on the network can find the device, push files and drive sync sessions.
 * Start intents carry a device name, passcode hash and auth token: handleIntent stores them,
 * registers the broadcast receiver once, and queues message 0 to SyncHandler. SyncHandler runs
 * server start, stop, wake and TXT-record work one message at a time on its own HandlerThread. A
 * session runs from onSyncStart to onSyncStop and holds the wake and Wi-Fi locks in between; it
 * can also be ended by a 60-second ping watchdog or a 10-second cancel timer. Session and timer
 * fields are shared by the handler thread, the timer threads, the receiver and the HTTP listener,
 * and timerLock guards the cancel timer. Each file the peer writes goes to the media scanner, and
 * onScanCompleted then corrects the media type of the record it produced.
 */
package com.valreVel.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import unnamed.AppPreferences;
import com.valreVel.cloudPlayer.HomeActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsActivity;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.MediaProviderUtils;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;

import javax.jmdns.ServiceInfo;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import unnamed.BonjourManager;
import unnamed.DebugFlags;
import unnamed.FileTypes;
import unnamed.PreferenceUtils;

public class SyncService extends Service implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * Set when the class loads and again by resetStartTime; getStartTime formats it and returns
     * null only when it is 0.
     */
    public static long startTime = System.currentTimeMillis();
    public HandlerThread handlerThread;
    public SyncHandler handler;
    /**
     * Set to true before launchServer runs, so a second start request only refreshes the TXT
     * records; stopServer sets it back to false as its last step.
     */
    public volatile boolean serverRunning = false;
    public volatile RequestListenerThread listenerThread = null;
    public volatile ServiceInfo serviceInfo = null;
    /**
     * Filled in once from the SerialNumber TXT entry and then kept, so every later launch
     * advertises under the same name.
     */
    public String serviceName = null;
    public String deviceName = null;
    public long deviceNameChangedTime = 0;
    /**
     * Each start intent compares its passcode hash and auth token with these fields, and any
     * change stamps authChangedTime.
     */
    public String passcodeHash = null;
    public long authChangedTime = 0;
    public String authToken = null;
    /**
     * Set by requestSyncCancel; getCancelTime reports the time only for a matching session id, and
     * onSyncStart resets the time to 0.
     */
    public long cancelTime = 0;
    public String cancelId = null;
    public TimerTask pingTask = null;
    public Timer pingTimer = null;
    public TimerTask lockTask = null;
    public Timer lockTimer = null;
    public TimerTask stopTask = null;
    public Timer stopTimer = null;
    /**
     * Guards stopTask and stopTimer. The ping and lock timers are guarded by locking on their own
     * Timer objects.
     */
    public Object timerLock = new Object();
    public boolean syncing = false;
    public String syncId = null;
    public int syncFileCount = 0;
    /**
     * Stored as a fraction, level divided by scale; for example, level 5 with scale 100 gives
     * 0.05, which isBatteryLow treats as low.
     */
    public float batteryLevel = 0.0f;
    public boolean plugged = false;
    public ReentrantLock serverLock = null;
    public volatile boolean wakeupPending = false;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public MediaScannerConnection mediaScanner;
    public PendingIntent wakeupIntent;
    public Notification notification = null;
    public boolean receiverRegistered = false;
    /**
     * Turns broadcasts into SyncHandler message codes. Any action not matched by name, such as a
     * connectivity change or MEDIA_MOUNTED, falls to the last branch and queues message 0; when
     * the server is already running, that message only refreshes the TXT records.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d("SyncService", "onReceive: " + action);
            if (action.equals("com.valreVel.intent.action.SYNC_WAKEUP")) {
                // The repeating alarm set in launchServer arrives here and becomes a wake-up
                // message.
                SyncService.getHandler(SyncService.this).sendEmptyMessage(2);
            } else if (action.equals("android.intent.action.BATTERY_CHANGED")) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    try {
                        final int level = extras.getInt("level");
                        final int scale = extras.getInt("scale");
                        SyncService.setBatteryLevel(SyncService.this, (float) level / scale);
                        SyncService.setPlugged(SyncService.this, extras.getInt("plugged") != 0);
                    }
                    catch (RuntimeException ex) {
                        Log.e("SyncService", "error getting battery status", (Throwable)ex);
                    }
                }
            }
            else if (action.equals("android.intent.action.SCREEN_OFF")) {
                // During a session, a screen-off event drops both locks and takes them again,
                // unless a call is active.
                if (SyncService.this.isSyncing()) {
                    if (!SyncService.isPhoneBusy(SyncService.this)) {
                        SyncService.releaseWakeLocksOf(SyncService.this);
                        SyncService.acquireWakeLocksOf(SyncService.this);
                        SyncService.setWakeupPending(SyncService.this, true);
                    }
                }
            }
            else if (action.equals("android.intent.action.SCREEN_ON")) {
                if (SyncService.this.isSyncing()) {
                    SyncService.isWakeupPending(SyncService.this);
                }
            }
            else if (action.equals("android.intent.action.MEDIA_EJECT") || action.equals("android.intent.action.MEDIA_UNMOUNTED")) {
                // Ejecting or unmounting storage stops the whole server, not only the current
                // session.
                SyncService.getHandler(SyncService.this).sendEmptyMessage(1);
            }
            else if (action.equals("com.valreVel.intent.action.NUDGE_JMDNS")) {
                SyncService.getHandler(SyncService.this).sendEmptyMessage(5);
            }
            else {
                // A connectivity change during a session restarts the 60-second ping watchdog, and
                // then queues message 0 like every other unmatched action.
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && SyncService.this.isSyncing()) {
                    SyncService.this.resetPingTimer();
                }
                SyncService.getHandler(SyncService.this).sendEmptyMessage(0);
            }
        }
    };
    /**
     * True while the database file is open. onSyncStop checks it and sets stopPending instead of
     * ending the session, and onFileClosed runs the stop it put off.
     */
    public boolean databaseWriting = false;
    public boolean stopPending = false;
    /**
     * SimpleDateFormat is not thread-safe, so each formatting call below synchronizes on this
     * instance.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static synchronized String getDeviceModel(final Context context, final boolean shortForm) {
        return Build.MODEL;
    }

    public static void resetStartTime() {
        SyncService.startTime = System.currentTimeMillis();
    }

    /**
     * These static forwarders let the anonymous receiver and the inner SyncHandler reach instance
     * members through the service.
     */
    public static void startServerOf(final SyncService syncService) {
        syncService.startServer();
    }

    public static void updateTxtRecords(final SyncService syncService) {
        syncService.updateServiceInfo();
    }

    public static void wakeUpServer(final SyncService syncService) {
        syncService.wakeUp();
    }

    public static ServiceInfo getServiceInfo(final SyncService syncService) {
        return syncService.serviceInfo;
    }

    public static void requestStopServer(final SyncService syncService) {
        syncService.stopServer();
    }

    public static boolean isWakeupPending(final SyncService syncService) {
        return syncService.wakeupPending;
    }

    public static boolean setWakeupPending(final SyncService syncService, final boolean wakeupPending) {
        return syncService.wakeupPending = wakeupPending;
    }

    public static void releaseWakeLocksOf(final SyncService syncService) {
        syncService.releaseWakeLocks();
    }

    public static void acquireWakeLocksOf(final SyncService syncService) {
        syncService.acquireWakeLocks();
    }

    public static boolean setPlugged(final SyncService syncService, final boolean plugged) {
        return syncService.plugged = plugged;
    }

    public static float setBatteryLevel(final SyncService syncService, final float batteryLevel) {
        return syncService.batteryLevel = batteryLevel;
    }

    public static boolean isPhoneBusy(final SyncService syncService) {
        return syncService.isPhoneInCall();
    }

    public static HandlerThread setHandlerThread(final SyncService syncService, final HandlerThread handlerThread) {
        return syncService.handlerThread = handlerThread;
    }

    public static SyncHandler getHandler(final SyncService syncService) {
        return syncService.handler;
    }

    /**
     * Puts the three extras that handleIntent reads into the start intent; without passcode_hash
     * and device_name the service stops itself. Because it starts through startForegroundService,
     * onStartCommand has to call startForeground, which it does on API 26 and up.
     */
    public static void startSyncService(final Context context) {
        final Intent intent = new Intent(context, (Class)SyncService.class);
        intent.putExtra("device_name", getDeviceModel(context, true));
        intent.putExtra("passcode_hash", AuthUtils.getPasscodeEncoded(context));
        intent.putExtra("auth_token", AuthUtils.getToken(context));
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stopSyncService(final Context context) {
        context.stopService(new Intent(context, (Class)SyncService.class));
    }

    /**
     * When a stop is already scheduled, this only broadcasts the cancel again. Otherwise it
     * records the cancel time and session id and schedules onSyncStop for 10 seconds later;
     * onSyncStop cancels that task if it runs sooner.
     */
    public final void requestSyncCancel() {
        synchronized (this.timerLock) {
            if (this.stopTask != null) {
                this.broadcastSyncCanceled();
                return;
            }
            Log.d("SyncService", "user requested sync cancel");
            this.cancelTime = System.currentTimeMillis();
            this.cancelId = this.syncId;
            this.stopTask = new TimerTask() {
                public void run() {
                    SyncService.this.onSyncStop();
                }
            };
            // stopServer cancels this timer and sets it to null, and a cancelled Timer cannot
            // accept new tasks, so it is created again here when needed.
            if (stopTimer == null) {
                this.stopTimer = new Timer();
            }
            this.stopTimer.schedule(this.stopTask, 10000L);
            this.broadcastSyncCanceled();
        }
    }

    /**
     * The threshold is 0.1, so, for example, a level of 9 on a scale of 100 counts as low.
     */
    public boolean isBatteryLow() {
        return batteryLevel < 0.1f;
    }

    public boolean isPlugged() {
        return this.plugged;
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    /**
     * Returns false when there is no session or the ids differ, including when id is null.
     */
    public boolean isSyncingWith(final String id) {
        return this.syncing && this.syncId != null && this.syncId.equals(id);
    }

    /**
     * Counts the file only when it belongs to the active session. It sends the file to the library
     * controller and, when connected, to MediaScannerConnection, whose result comes back in
     * onScanCompleted.
     */
    public void onFileSystemPut(final String id, final String path, final String mimeType) {
        if (this.isSyncingWith(id)) {
            ++this.syncFileCount;
        }
        Log.d("SyncService", "onFileSystemPut mimeType=" + mimeType);
        final Context applicationContext = this.getApplicationContext();
        MediaLibraryService.controller.scanUri(applicationContext, Uri.fromFile(new File(path)));
        if (this.mediaScanner != null && this.mediaScanner.isConnected()) {
            this.mediaScanner.scanFile(path, mimeType);
        }
    }

    public void onPaired() {
        PreferenceUtils.putBoolean(this, "PairingCompleted", true);
        this.sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_PAIRED"));
    }

    public void onFileOpened(final File file) {
        // Only a file with this exact name counts as the database write that can hold back a
        // session stop.
        if (file != null && file.getName().equals("MediaDatabase.sqlite3.new")) {
            this.databaseWriting = true;
        }
    }

    /**
     * The completed flag is not used. Closing the database file clears the write flag and runs any
     * stop that onSyncStop put off while the file was open.
     */
    public void onFileClosed(final File file, final boolean completed) {
        if (file != null && file.getName().equals("MediaDatabase.sqlite3.new")) {
            this.databaseWriting = false;
            if (this.stopPending) {
                Log.d("SyncService", "doing sync stop now that database write is done (desktop bug)");
                this.stopPending = false;
                this.onSyncStop();
            }
        }
    }

    /**
     * Clears the file count and the cancel time of any earlier session. It cancels a pending
     * lock-release task so the locks taken here are not dropped 10 seconds later, then starts the
     * ping watchdog.
     */
    public void onSyncStart(final String syncId) {
        final Context applicationContext = this.getApplicationContext();
        this.syncing = true;
        this.syncId = syncId;
        Log.d("SyncService", "onSyncStart: " + this.syncId);
        this.syncFileCount = 0;
        this.cancelTime = 0L;
        if (this.lockTask != null) {
            this.lockTask.cancel();
        }
        this.acquireWakeLocks();
        this.setSyncForeground(true);
        this.sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_STARTED"));
        this.resetPingTimer();
    }

    /**
     * While the database file is open, the stop is only recorded in stopPending, and onFileClosed
     * calls this method again later. Otherwise it cancels the pending cancel task, releases the
     * locks, leaves the foreground below API 26, broadcasts the stop, rescans, cancels the
     * watchdog and clears the session fields.
     */
    public void onSyncStop() {
        if (this.databaseWriting) {
            Log.d("SyncService", "delaying sync stop as we are still writing database (desktop bug)");
            this.stopPending = true;
            return;
        }
        this.syncFileCount = 0;
        final Context applicationContext = this.getApplicationContext();
        synchronized (this.timerLock) {
            if (this.stopTask != null) {
                this.stopTask.cancel();
                this.stopTask = null;
            }
        }
        this.releaseWakeLocks();
        this.setSyncForeground(false);
        this.sendBroadcast(new Intent("com.valreVel.intent.action.SYNC_STOPPED"));
        MediaLibraryService.controller.scanAirSync(applicationContext, null);
        // pingTimer is null when timeouts were disabled at session start or after stopServer has
        // run.
        if (this.pingTimer != null) {
            synchronized (this.pingTimer) {
                if (this.pingTask != null) {
                    this.pingTask.cancel();
                }
            }
        }
        this.syncId = null;
        this.syncing = false;
        this.wakeupPending = false;
    }

    /**
     * Both locks are set to non-counted in onCreate, so one release drops each of them no matter
     * how many acquires came before. This relies on onCreate having created them.
     */
    public final void releaseWakeLocks() {
        if (this.wifiLock.isHeld()) {
            this.wifiLock.release();
        }
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Paired with acquireWakeLocks(HttpContext): it acts only when that request took the locks and
     * no session is running. Each call replaces the earlier task, so a burst of requests keeps the
     * locks until 10 seconds after the last one.
     */
    public void scheduleLockRelease(final HttpContext httpContext) {
        if (!this.syncing && httpContext.getAttribute("locksAcquired") != null) {
            if (this.lockTimer == null) {
                this.lockTimer = new Timer("LockTimer");
            }
            synchronized (this.lockTimer) {
                if (this.lockTask != null) {
                    this.lockTask.cancel();
                }
                this.lockTask = new TimerTask() {
                    public void run() {
                        SyncService.releaseWakeLocksOf(SyncService.this);
                    }
                };
                this.lockTimer.schedule(this.lockTask, 10000L);
            }
        }
    }

    /**
     * Each call replaces the pending watchdog task, so a session lasts as long as calls keep
     * arriving less than 60 seconds apart. When the task fires, it queues a wake-up message for 2
     * seconds later and ends the session.
     */
    public void resetPingTimer() {
        if (!DebugFlags.isSyncTimeoutDisabled(this)) {
            if (this.pingTimer == null) {
                this.pingTimer = new Timer("PingTimer");
            }
            synchronized (this.pingTimer) {
                if (this.pingTask != null) {
                    this.pingTask.cancel();
                }
                this.pingTask = new TimerTask() {
                    public void run() {
                        Log.d("SyncService", "we didn't get expected ping... syncStop!");
                        SyncService.getHandler(SyncService.this).sendEmptyMessageDelayed(2, 2000L);
                        SyncService.this.onSyncStop();
                    }
                };
                this.pingTimer.schedule(this.pingTask, 60000L);
            }
        }
        else {
            Log.d("SyncService", "sync timeout is currently disabled in the settings");
            // With timeouts disabled, any pending watchdog is cancelled and cleared, so a session
            // can run indefinitely.
            if (this.pingTimer != null) {
                synchronized (this.pingTimer) {
                    if (this.pingTask != null) {
                        this.pingTask.cancel();
                        this.pingTask = null;
                    }
                }
            }
        }
    }

    /**
     * On API 26 and up the service has been in the foreground since onCreate, so this does nothing
     * there. Below that, the service is in the foreground only during a session, using
     * notification id 323.
     */
    public final void setSyncForeground(final boolean foreground) {
        if (Build.VERSION.SDK_INT >= 26) {
            return;
        }
        if (!foreground) {
            this.stopForeground(true);
        }
        else {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext(), "general");
            builder.setOngoing(true);
            builder.setShowWhen(false);
            builder.setOnlyAlertOnce(true);
            builder.setSmallIcon(com.valreVel.androidPlayerPro.R.drawable.notify_airsync);
            builder.setCategory("transport");
            builder.setVisibility(1);
            final Intent intent = new Intent((Context)this, (Class)HomeActivity.class);
            intent.addFlags(268435456);
            intent.addFlags(67108864);
            builder.setContentIntent(PendingIntent.getActivity((Context)this, 0, intent, 0));
            builder.setContentTitle("valreVel Player");
            builder.setContentText("AirSync in progress");
            this.startForeground(323, builder.build());
        }
    }

    /**
     * Runs on the handler thread through message 0. If launchServer throws, stopServer undoes
     * whatever was set up and clears serverRunning, so a later message 0 tries a full launch
     * again.
     */
    public final void startServer() {
        if (this.serverRunning) {
            this.updateServiceInfo();
            return;
        }
        this.serverRunning = true;
        try {
            this.launchServer();
        }
        catch (Exception ex) {
            Log.e("SyncService", "startServer", (Throwable)ex);
            this.stopServer();
        }
    }

    /**
     * Routes the device, auth, file system, sync and ping paths to their handlers. The shared
     * HttpContext carries this service under the key "service" so handlers can reach it.
     */
    public final void launchServer() throws UnknownHostException, IOException {
        Log.d("SyncService", "starting sync server");
        final HttpRequestHandlerRegistry httpRequestHandlerRegistry = new HttpRequestHandlerRegistry();
        httpRequestHandlerRegistry.register("/device/*", new CommandHandler("DeviceCmd"));
        httpRequestHandlerRegistry.register("/auth/*", new CommandHandler("AuthCmd"));
        httpRequestHandlerRegistry.register("/fs/*", new CommandHandler("FileSystemCmd"));
        httpRequestHandlerRegistry.register("/sync/*", new CommandHandler("SyncCmd"));
        httpRequestHandlerRegistry.register("/ping", new PingHandler());
        final BasicHttpContext basicHttpContext = new BasicHttpContext();
        basicHttpContext.setAttribute("service", this);
        this.serverLock = new ReentrantLock();
        try {
            this.listenerThread = new RequestListenerThread(9968, httpRequestHandlerRegistry, basicHttpContext);
        }
        catch (BindException ex) {
            try {
                Thread.sleep(5000L);
            }
            catch (InterruptedException ex3) {
                throw ex;
            }
            this.listenerThread = new RequestListenerThread(9968, httpRequestHandlerRegistry, basicHttpContext);
        }
        this.listenerThread.setDaemon(false);
        this.listenerThread.start();
        // The service name is the Base64 of the SerialNumber record, so a null serial would throw
        // here and startServer would stop the server.
        final Hashtable<String, String> buildTxtRecords = this.buildTxtRecords();
        if (this.serviceName == null) {
            this.serviceName = Base64.encodeToString(buildTxtRecords.get("SerialNumber").getBytes(), 3);
        }
        // Keeps the previous ServiceInfo so that, once the new one is registered, a previous one
        // that differs can be unregistered.
        final ServiceInfo serviceInfo = this.serviceInfo;
        Log.d("SyncService", "Creating new service info");
        this.serviceInfo = ServiceInfo.create("_dntp._tcp.local.", this.serviceName, 9968, 0, 0, buildTxtRecords);
        BonjourManager.getInstance(this).registerService(this.serviceInfo);
        if (serviceInfo != null && !this.serviceInfo.equals(serviceInfo)) {
            Log.d("SyncService", "Unregistering old service");
            BonjourManager.getInstance(this).unregisterService(serviceInfo);
        }
        // Fires the wake-up broadcast every 21,600,000 ms (6 hours), with the first one 6 hours
        // from now, and the receiver turns it into message 2.
        final Intent intent = new Intent("com.valreVel.intent.action.SYNC_WAKEUP");
        this.wakeupIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
        ((AlarmManager)this.getSystemService("alarm")).setInexactRepeating(2, SystemClock.elapsedRealtime() + 21600000L, 21600000L, this.wakeupIntent);
        // Saves the current Wi-Fi sleep policy in preferences and then writes 2; stopServer puts
        // the saved value back, or 0 when none was saved. A failure here is only logged.
        try {
            PreferenceUtils.putInt(this, "wifi_sleep_policy", Settings.System.getInt(this.getContentResolver(), "wifi_sleep_policy"));
            Settings.System.putInt(this.getContentResolver(), "wifi_sleep_policy", 2);
        }
        catch (Exception ex2) {
            Log.e("SyncService", "failed to set WiFi sleep policy", (Throwable)ex2);
        }
    }

    /**
     * Every resource is checked before it is released, so this also works after a launch that
     * failed part way or for a server that never started.
     */
    public final void stopServer() {
        Log.d("SyncService", "stopping sync server");
        if (this.wakeupIntent != null) {
            ((AlarmManager)this.getSystemService("alarm")).cancel(this.wakeupIntent);
            this.wakeupIntent = null;
        }
        if (this.serviceInfo != null) {
            BonjourManager.getInstance(this).unregisterService(this.serviceInfo);
        }
        if (this.syncing) {
            this.onSyncStop();
        }
        if (this.listenerThread != null) {
            try {
                this.listenerThread.interrupt();
                this.listenerThread.terminate();
            }
            catch (Exception ex) {
                Log.e("SyncService", "failed to terminate listener thread");
            }
            finally {
                this.listenerThread = null;
            }
        }
        // Cancelling the lock timer also discards its pending release task, so the locks are
        // released here directly.
        if (this.lockTimer != null) {
            this.lockTimer.cancel();
            this.lockTimer = null;
            this.releaseWakeLocks();
        }
        if (this.pingTimer != null) {
            this.pingTimer.cancel();
            this.pingTimer = null;
        }
        synchronized (this.timerLock) {
            if (this.stopTimer != null) {
                this.stopTimer.cancel();
                this.stopTimer = null;
            }
        }
        try {
            final int policy = PreferenceUtils.getInt(this, "wifi_sleep_policy", 0);
            Settings.System.putInt(this.getContentResolver(), "wifi_sleep_policy", policy);
        }
        catch (Exception ex2) {
            Log.e("SyncService", "failed to restore WiFi sleep policy", (Throwable)ex2);
        }
        this.serverRunning = false;
        this.setSyncForeground(false);
        Log.d("SyncService", "Stopped");
    }

    /**
     * Rebuilds the TXT records and pushes them to the current ServiceInfo. Message 3 is queued
     * only when serviceInfo is set.
     */
    public final void updateServiceInfo() {
        final Hashtable<String, String> buildTxtRecords = this.buildTxtRecords();
        try {
            Log.d("SyncService", "Updating " + this.serviceInfo);
            this.serviceInfo.setText(buildTxtRecords);
        }
        catch (IllegalStateException ex) {
            Log.e("SyncService", "ZeroConf update txt records error", (Throwable)ex);
        }
    }

    /**
     * Returns true for call states 1 and 2, and false when no telephony service is available.
     */
    public final boolean isPhoneInCall() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        if (telephonyManager != null) {
            final int callState = telephonyManager.getCallState();
            if (callState == 2 || callState == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds both locks for 20 seconds on the handler thread, so other queued messages wait that
     * long. It does nothing during a session, when the locks are already held.
     */
    public final void wakeUp() {
        if (this.syncing) {
            return;
        }
        this.acquireWakeLocks();
        try {
            Thread.sleep(20000L);
        }
        catch (InterruptedException ex) {
            Log.d("SyncService", "wakeup sleep", (Throwable)ex);
        }
        this.releaseWakeLocks();
    }

    /**
     * The isHeld checks make repeated calls harmless, and with non-counted locks one release later
     * undoes them all.
     */
    public final void acquireWakeLocks() {
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
        if (!this.wifiLock.isHeld()) {
            this.wifiLock.acquire();
        }
    }

    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Creates the non-counted locks, connects the media scanner and starts the handler thread
     * before any start intent can queue messages. On API 26 and up it enters the foreground with a
     * notification whose action sends SYNC_DISABLE back to handleIntent.
     */
    public void onCreate() {
        Log.d("SyncService", "onCreate()");
        this.wakeLock = ((PowerManager)this.getSystemService("power")).newWakeLock(268435482, "SyncService");
        this.wakeLock.setReferenceCounted(false);
        this.wifiLock = ((WifiManager)this.getSystemService("wifi")).createWifiLock((Build.VERSION.SDK_INT >= 12) ? 3 : 1, "SyncService");
        this.wifiLock.setReferenceCounted(false);
        (this.mediaScanner = new MediaScannerConnection(this.getApplicationContext(), this)).connect();
        (this.handlerThread = new HandlerThread("SyncService")).start();
        this.handler = new SyncHandler(this.handlerThread.getLooper());
        if (Build.VERSION.SDK_INT >= 26) {
            final Context applicationContext = this.getApplicationContext();
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, "general");
            builder.setOngoing(true);
            builder.setShowWhen(false);
            builder.setOnlyAlertOnce(true);
            builder.setSmallIcon(com.valreVel.androidPlayerPro.R.drawable.notify_airsync);
            builder.setCategory("transport");
            builder.setVisibility(1);
            final Intent intent = new Intent((Context)this, (Class)SettingsActivity.class);
            intent.addFlags(268435456);
            intent.addFlags(67108864);
            builder.setContentIntent(PendingIntent.getActivity((Context)this, 0, intent, 0));
            builder.setContentTitle("AirSync server is running");
            builder.setContentText("Tap to disable in app settings");
            final Intent intent2 = new Intent(applicationContext, (Class)SyncService.class);
            intent2.setAction("com.valreVel.intent.action.SYNC_DISABLE");
            builder.addAction(0, "Disable server", PendingIntent.getService(applicationContext, 0, intent2, 0));
            this.notification = builder.build();
            this.startForeground(323, this.notification);
        }
    }

    /**
     * Queues stop (1) and then finish (4). Case 1 clears the queue but sends 4 again when it was
     * pending, so the handler thread still quits after the server stops.
     */
    public void onDestroy() {
        Log.d("SyncService", "onDestroy()");
        if (this.handler != null) {
            Log.d("SyncService", "Send stop message");
            this.handler.sendEmptyMessage(1);
        }
        if (this.receiverRegistered) {
            Log.d("SyncService", "Unregister receiver");
            this.unregisterReceiver(this.receiver);
            this.receiverRegistered = false;
        }
        if (this.mediaScanner != null && this.mediaScanner.isConnected()) {
            this.mediaScanner.disconnect();
        }
        this.releaseWakeLocks();
        if (this.handler != null) {
            Log.d("SyncService", "Send finish self signal");
            this.handler.sendEmptyMessage(4);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            this.stopForeground(true);
        }
        Log.d("SyncService", "Done onDestroy");
    }

    public void onMediaScannerConnected() {
    }

    /**
     * From API 19 on, for URIs whose path contains "/file/", it sets media_type from the MIME
     * type: 4 for the playlist type, 2 for audio, 3 for video, 1 for images, and it skips other
     * types. The playlist test comes first because "audio/x-mpegurl" also starts with "audio/".
     */
    public void onScanCompleted(final String path, final Uri uri) {
        Log.d("SyncService", String.format("onScanCompleted: %s %s", path, uri));
        if (uri == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            final String mimeType = FileTypes.getMimeType(path);
            if (mimeType != null && uri.getPath().indexOf("/file/") != -1) {
                int mediaType;
                if (mimeType.equals("audio/x-mpegurl")) {
                    mediaType = 4;
                }
                else if (mimeType.startsWith("audio/")) {
                    mediaType = 2;
                }
                else if (mimeType.startsWith("video/")) {
                    mediaType = 3;
                }
                else if (mimeType.startsWith("image/")) {
                    mediaType = 1;
                }
                else {
                    mediaType = -1;
                }
                if (mediaType != -1) {
                    final Context applicationContext = this.getApplicationContext();
                    final ContentValues contentValues = new ContentValues(1);
                    contentValues.put("media_type", Integer.valueOf(mediaType));
                    try {
                        // The update is expected to change exactly one row; any other count is
                        // logged.
                        if (applicationContext.getContentResolver().update(uri, contentValues, (String)null, (String[])null) != 1) {
                            Log.e("SyncService", "error updating Google DB file record: " + uri);
                        }
                    }
                    catch (Exception ex) {
                        Log.e("SyncService", "error updating Google DB file record: " + uri, (Throwable)ex);
                    }
                    // Audio files, for example "audio/mpeg", which maps to 2, are also handed to
                    // MediaProviderUtils.
                    if (mediaType == 2) {
                        MediaProviderUtils.onAudioFileScanned(applicationContext, path);
                    }
                }
            }
        }
    }

    public void onStart(final Intent intent, final int startId) {
        Log.d("SyncService", "onStart");
        this.handleIntent(intent, startId);
    }

    /**
     * On API 26 and up it calls startForeground on every start, as startForegroundService
     * requires. Returning 1 lets the system restart the service with a null intent, which
     * handleIntent handles.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d("SyncService", "onStartCommand");
        if (Build.VERSION.SDK_INT >= 26) {
            this.startForeground(323, this.notification);
        }
        if (!DebugFlags.isSyncTimeoutDisabled(this.getApplicationContext()) && intent != null) {
            intent.getAction();
        }
        this.handleIntent(intent, startId);
        return 1;
    }

    /**
     * Does nothing during a session, which already owns the locks. Otherwise it cancels any
     * pending release, takes the locks and marks the request context so scheduleLockRelease will
     * later release them.
     */
    public void acquireWakeLocks(final HttpContext httpContext) {
        if (this.syncing) {
            return;
        }
        if (this.lockTimer != null) {
            synchronized (this.lockTimer) {
                if (this.lockTask != null) {
                    this.lockTask.cancel();
                }
            }
        }
        this.acquireWakeLocks();
        httpContext.setAttribute("locksAcquired", "1");
    }

    public final void broadcastSyncCanceled() {
        final Intent intent = new Intent("com.valreVel.intent.action.SYNC_CANCELED");
        intent.putExtra("cancelTimestamp", this.cancelTime);
        this.sendBroadcast(intent);
    }

    public float getBatteryLevel() {
        return this.batteryLevel;
    }

    /**
     * Returns the time as "yyyy-MM-dd HH:mm:ss" only for a non-zero cancel time whose session id
     * matches; otherwise it returns null.
     */
    public String getCancelTime(final String id) {
        if (this.cancelTime != 0L && this.cancelId != null && this.cancelId.equals(id)) {
            synchronized (this.dateFormat) {
                return this.dateFormat.format(new Date(this.cancelTime));
            }
        }
        return null;
    }

    public String getStartTime() {
        if (SyncService.startTime == 0L) {
            return null;
        }
        synchronized (this.dateFormat) {
            return this.dateFormat.format(new Date(SyncService.startTime));
        }
    }

    public String getDeviceNameTime() {
        if (this.deviceNameChangedTime == 0L) {
            return null;
        }
        synchronized (this.dateFormat) {
            return this.dateFormat.format(new Date(this.deviceNameChangedTime));
        }
    }

    /**
     * Hardware and DeviceName are added only when present and non-empty. DisplayResolution is
     * width by height, for example "1080x1920".
     */
    public Hashtable<String, String> buildTxtRecords() {
        final Hashtable<String, String> hashtable = new Hashtable<String, String>();
        hashtable.put("DNTPVersion", "1");
        hashtable.put("OSName", "Android");
        hashtable.put("OSVersion", String.format("%s (%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        hashtable.put("Brand", Build.BRAND);
        hashtable.put("Device", Build.DEVICE);
        hashtable.put("Fingerprint", Build.FINGERPRINT);
        hashtable.put("Id", Build.ID);
        hashtable.put("Manufacturer", Build.MANUFACTURER);
        hashtable.put("Model", Build.MODEL);
        hashtable.put("Product", Build.PRODUCT);
        hashtable.put("SerialNumber", DebugFlags.getSerialNumber(this));
        final String hardware = DebugFlags.getSystemProperty("ro.hardware");
        if (hardware != null) {
            hashtable.put("Hardware", hardware);
        }
        if (this.deviceName != null && this.deviceName.length() > 0) {
            hashtable.put("DeviceName", this.deviceName);
        }
        hashtable.put("Flags", String.valueOf(1));
        final WindowManager windowManager = (WindowManager)this.getSystemService("window");
        if (windowManager != null) {
            final Display defaultDisplay = windowManager.getDefaultDisplay();
            if (defaultDisplay != null) {
                hashtable.put("DisplayResolution", String.format("%sx%s", defaultDisplay.getWidth(), defaultDisplay.getHeight()));
            }
        }
        return hashtable;
    }

    public String getPasscodeHash() {
        return this.passcodeHash;
    }

    public String getAuthChangedTime() {
        if (this.authChangedTime == 0L) {
            return null;
        }
        synchronized (this.dateFormat) {
            return this.dateFormat.format(new Date(this.authChangedTime));
        }
    }

    /**
     * The checks run in order. A null intent restarts the service with fresh extras; a disable
     * action turns AirSync off and stops; a cancel_sync extra cancels the session; missing extras
     * stop the service. After that, each value is compared with its stored copy.
     */
    public final void handleIntent(final Intent intent, final int startId) {
        if (intent == null) {
            Log.e("SyncService", "Starting with null Intent, restarting service");
            startSyncService(this.getApplicationContext());
            return;
        }
        if ("com.valreVel.intent.action.SYNC_DISABLE".equals((Object)intent.getAction())) {
            SettingsUtils.setAirSyncEnabled(this.getApplicationContext(), false);
            this.stopSelf();
            return;
        }
        if (intent.hasExtra("cancel_sync")) {
            this.requestSyncCancel();
            return;
        }
        if (!intent.hasExtra("passcode_hash") || !intent.hasExtra("device_name")) {
            Log.e("SyncService", "missing intent data... aborting.");
            this.stopSelf();
            return;
        }
        final String stringExtra = intent.getStringExtra("passcode_hash");
        if (this.passcodeHash == null) {
            this.passcodeHash = stringExtra;
        }
        else if (!this.passcodeHash.equals((Object)stringExtra)) {
            this.authChangedTime = System.currentTimeMillis();
            this.passcodeHash = stringExtra;
        }
        final String stringExtra2 = intent.getStringExtra("auth_token");
        if (this.authToken == null) {
            this.authToken = stringExtra2;
        }
        else if (!this.authToken.equals((Object)stringExtra2)) {
            this.authChangedTime = System.currentTimeMillis();
            this.authToken = stringExtra2;
        }
        final String stringExtra3 = intent.getStringExtra("device_name");
        Log.d("SyncService", "device name is now: " + stringExtra3);
        if (this.deviceName == null) {
            this.deviceName = stringExtra3;
        }
        else if (!this.deviceName.equals((Object)stringExtra3)) {
            Log.d("SyncService", "device name is now: " + stringExtra3);
            Log.d("SyncService", "mServiceInfo: " + this.serviceInfo);
            this.deviceNameChangedTime = System.currentTimeMillis();
            this.deviceName = stringExtra3;
            if (this.serviceInfo != null) {
                this.handler.sendEmptyMessage(3);
            }
        }
        // The receiver is registered only once. The second filter needs the "file" data scheme
        // because the media intents carry a file URI, and it uses the same receiver.
        if (!this.receiverRegistered) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("com.valreVel.intent.action.SYNC_WAKEUP");
            intentFilter.addAction("android.intent.action.BATTERY_CHANGED");
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("com.valreVel.intent.action.NUDGE_JMDNS");
            intentFilter.setPriority(Integer.MAX_VALUE - 1);
            this.registerReceiver(this.receiver, intentFilter);
            this.receiverRegistered = true;
            final IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("android.intent.action.MEDIA_EJECT");
            intentFilter2.addAction("android.intent.action.MEDIA_MOUNTED");
            intentFilter2.addAction("android.intent.action.MEDIA_UNMOUNTED");
            intentFilter2.addDataScheme("file");
            this.registerReceiver(this.receiver, intentFilter2);
        }
        // Always ends by queuing message 0, so a running server refreshes its TXT records and a
        // stopped one launches.
        this.handler.sendEmptyMessage(0);
    }

    // Message codes: 0 start server, 1 stop server, 2 wake up, 3 update TXT records, 4 finish, 5 nudge service
    public class SyncHandler extends Handler
    {
        /**
         * Built on the service's HandlerThread looper, so server work runs one message at a time
         * off the main thread.
         */
        public SyncHandler(final Looper looper) {
            super(looper);
        }

        public void handleMessage(final Message message) {
            Log.d("SyncService", "Handling Message: " + message.what);
            switch (message.what) {
                case 0: {
                    Log.d("SyncService", "START_SERVER");
                    startServerOf(SyncService.this);
                    break;
                }
                case 1: {
                    Log.d("SyncService", "STOP_SERVER");
                    // The check for a pending finish (4) comes before the queue is cleared; for
                    // example, after onDestroy sends 1 and then 4, the 4 is sent again once the
                    // server has stopped.
                    final boolean hasMessages = this.hasMessages(4);
                    this.removeCallbacksAndMessages(null);
                    requestStopServer(SyncService.this);
                    if (hasMessages) {
                        this.sendEmptyMessage(4);
                        break;
                    }
                    break;
                }
                case 2: {
                    Log.d("SyncService", "WAKEUP_SERVER");
                    wakeUpServer(SyncService.this);
                    break;
                }
                case 3: {
                    Log.d("SyncService", "UPDATE_TXTRECORDS");
                    updateTxtRecords(SyncService.this);
                    break;
                }
                case 4: {
                    Log.d("SyncService", "Finishing self");
                    if (getServiceInfo(SyncService.this) != null) {
                        BonjourManager.getInstance(SyncService.this).unregisterService(getServiceInfo(SyncService.this));
                    }
                    // Once the looper quits, later messages sent to this handler are not
                    // delivered.
                    this.getLooper().quit();
                    setHandlerThread(SyncService.this, (HandlerThread)null);
                    break;
                }
                case 5: {
                    // Passes the current ServiceInfo to BonjourManager, which may be null when the
                    // server is not running.
                    BonjourManager.getInstance(SyncService.this).nudgeService(getServiceInfo(SyncService.this));
                    break;
                }
            }
            Log.d("SyncService", "Finished handling message");
        }
    }
}

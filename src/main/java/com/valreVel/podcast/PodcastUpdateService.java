/*
 * onStartCommand queues each intent as a message carrying its start id on a HandlerThread.
 * handleMessage runs handleIntent there and then stops the service for that start id. Subscribing
 * finds or adds the podcast through fetchFeed, inserts a subscription row and calls updateFeed.
 * updateFeed adds new episodes through addEpisodes, stamps the next due time and calls
 * scheduleUpdate. The alarm that scheduleUpdate sets later sends a scheduled update intent back to
 * this service. Changes are announced through local broadcasts carrying podcast_id.
 */
package com.valreVel.podcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rometools.rome.feed.synd.SyndEnclosure;
import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.valreVel.cloudPlayer.DownloadService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGPodcastStore;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.EpisodeQuery;
import unnamed.WebServiceClient;

/**
 * Subscribes to podcast feeds and keeps the subscribed ones up to date: each feed is fetched, parsed
 * with ROME and its new episodes are added to the podcast provider. Intents are handled one at a time
 * on a background thread; the service stops itself when the last one is done.
 */
public class PodcastUpdateService extends Service implements Handler.Callback {
    private static final String TAG = "PodcastUpdateService";

    public HandlerThread handlerThread;
    public Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread, so two intents never change the podcast provider at the same time.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start id travels in arg1 so handleMessage can stop the matching start.
        // START_NOT_STICKY means a killed service is not restarted with a null intent.
        handler.sendMessage(handler.obtainMessage(0, startId, 0, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages already due finish before the worker thread ends.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        Intent intent = (Intent) msg.obj;
        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (Exception e) {
                Log.e(TAG, "error handling " + intent, e);
            }
        }
        // Runs even when handling threw. stopSelfResult stops the service only if this is the
        // latest start id, so queued intents are still handled.
        stopSelfResult(msg.arg1);
        return true;
    }

    public void handleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        // -1 stands for "no podcast" throughout this method.
        long podcastId = intent.getLongExtra("podcast_id", -1);
        // Credentials are stored before the action runs, so an updateFeed triggered by the same
        // intent already fetches with them.
        if (intent.hasExtra("username")) {
            ContentValues values = new ContentValues(2);
            values.put("Username", encodeCredential(intent.getStringExtra("username")));
            values.put("Password", encodeCredential(intent.getStringExtra("password")));
            getContentResolver().update(NGPodcastStore.Podcasts.getPodcastUri(podcastId), values, null, null);
        }
        if ("com.valreVel.podcast.subscribe".equals(action)) {
            ArrayList<String> urls = intent.getStringArrayListExtra("podcast_urls");
            if (urls == null) urls = new ArrayList<>();
            if (intent.hasExtra("podcast_url")) urls.add(intent.getStringExtra("podcast_url"));
            for (String url : urls) {
                long id = findPodcast(context, url);
                // A stored URL reuses its row. An unknown URL is added by fetching its feed, and
                // -1 from a failed fetch makes subscribe do nothing.
                subscribe(context, id != -1 ? id : addPodcast(context, url));
            }
            if (podcastId != -1) subscribe(context, podcastId);
            broadcast(context, "com.valreVel.podcast.subscribed_podcasts_updated", -1);
        } else if ("com.valreVel.podcast.unsubscribe".equals(action)) {
            // A podcast_url overrides podcast_id. An unknown URL gives -1, and then nothing is
            // deleted.
            if (intent.hasExtra("podcast_url")) podcastId = findPodcast(context, intent.getStringExtra("podcast_url"));
            if (podcastId != -1) {
                // Only subscription rows are removed. The podcast and its episodes stay in the
                // provider.
                getContentResolver().delete(NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId), null, null);
            }
            broadcast(context, "com.valreVel.podcast.subscribed_podcasts_updated", -1);
        } else if ("com.valreVel.podcast.update_feed".equals(action)) {
            updateFeed(context, podcastId);
        } else if ("com.valreVel.podcast.update_subscribed_podcasts".equals(action)) {
            // the run that scheduleUpdate's alarm starts refreshes only the podcasts whose NextUpdate has passed; the user's refresh, every one
            boolean due = intent.getBooleanExtra("scheduled", false);
            // The map is keyed by podcast id. On a scheduled run, a podcast with NextUpdate 1000
            // is refreshed when now is 2000, and one with 3000 is not.
            HashMap<Long, String> subscribed = EpisodeQuery.queryMap(context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(),
                    "FeedUrl", due ? "SubscriptionCount> 0 AND NextUpdate<=?" : "SubscriptionCount> 0",
                    due ? new String[]{ String.valueOf(System.currentTimeMillis()) } : null, null);
            if (subscribed != null) {
                for (long id : subscribed.keySet()) updateFeed(context, id);
            }
            broadcast(context, "com.valreVel.podcast.subscribed_podcasts_updated", -1);
        } else if ("com.valreVel.podcast.download_episode".equals(action)) {
            long[] episodeIds = intent.getLongArrayExtra("episode_ids");
            // Without an id array, the single episode_id extra is used, defaulting to -1.
            if (episodeIds == null) episodeIds = new long[]{ intent.getLongExtra("episode_id", -1) };
            for (long episodeId : episodeIds) DownloadService.downloadPodcastEpisode(context, episodeId, true);
        } else if ("com.valreVel.podcast.delete_episode".equals(action)) {
            deleteEpisode(context, intent.getLongExtra("episode_id", -1));
        }
    }

    /** Drops the episode's download task and its downloaded file; the episode stays listed. */
    public static void deleteEpisode(Context context, long episodeId) {
        // The download task goes first, then the file, then both location columns, so the episode
        // shows as not downloaded.
        DownloadService.removeTaskById(DownloadService.DownloadTask.TYPE_PODCAST_EPISODE, episodeId);
        Uri episodeUri = NGPodcastStore.Episodes.getEpisodeUri(episodeId);
        String location = EpisodeQuery.queryString(context, episodeUri, "Location", null, null, null, null);
        if (location != null) new File(location).delete();
        ContentValues values = new ContentValues(2);
        values.putNull("Location");
        values.putNull("PartialLocation");
        context.getContentResolver().update(episodeUri, values, null, null);
    }

    /**
     * Keeps the newest episodes of each podcast that were downloaded automatically (not pinned), as
     * many as the podcast download count setting; the older ones are deleted.
     */
    public static void enforceAutoDownloadLimit(Context context) {
        int limit = SettingsUtils.getPodcastDownloadCount(context);
        android.database.Cursor cursor = context.getContentResolver().query(NGPodcastStore.Episodes.getEpisodesUri(),
                new String[]{ "_id", "PodcastId" }, "Location IS NOT NULL AND Pinned=?", new String[]{ "0" },
                "PodcastId, PublicationDate DESC");
        if (cursor == null) return;
        HashMap<Long, Integer> kept = new HashMap<>();
        ArrayList<Long> deleted = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Integer count = kept.get(cursor.getLong(1));
                int n = count == null ? 1 : count + 1;
                kept.put(cursor.getLong(1), n);
                if (n > limit) deleted.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // Deletion happens after the cursor is closed, from the collected ids.
        for (long episodeId : deleted) deleteEpisode(context, episodeId);
    }

    public static long findPodcast(Context context, String feedUrl) {
        // Gives -1 when no podcast row has this feed URL.
        return EpisodeQuery.queryLong(context, NGPodcastStore.Podcasts.getPodcastsUri(), "_id", "FeedUrl=?", new String[]{ feedUrl }, null, -1);
    }

    /** Adds the podcast a feed describes; -1 when the feed can't be fetched or read. */
    public long addPodcast(Context context, String feedUrl) {
        // The first fetch carries no credentials.
        SyndFeed feed = fetchFeed(context, feedUrl, null, null);
        if (feed == null) return -1;
        ContentValues values = new ContentValues();
        values.put("FeedUrl", feedUrl);
        values.put("Title", feed.getTitle());
        values.put("Description", feed.getDescription());
        values.put("Author", feed.getAuthor());
        if (feed.getImage() != null) values.put("ImageUri", feed.getImage().getUrl());
        Uri uri = getContentResolver().insert(NGPodcastStore.Podcasts.getPodcastsUri(), values);
        if (uri == null) return -1;
        // The new row's id is the last path segment of the returned URI.
        long podcastId = Long.parseLong(uri.getLastPathSegment());
        // This runs before subscribe inserts the subscription row, so these first episodes start
        // no automatic download.
        addEpisodes(context, podcastId, feed);
        return podcastId;
    }

    public void subscribe(Context context, long podcastId) {
        if (podcastId == -1) return;
        // The subscription row is inserted only when none exists, so subscribing again adds no
        // duplicate.
        if (EpisodeQuery.count(context, NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId)) == 0) {
            ContentValues values = new ContentValues(1);
            values.put("PodcastId", podcastId);
            getContentResolver().insert(NGPodcastStore.Subscriptions.getSubscriptionsUri(), values);
        }
        // The feed is fetched again even right after addPodcast.
        updateFeed(context, podcastId);
    }

    /** Fetches the podcast's feed again and adds the episodes it doesn't have yet. */
    public void updateFeed(Context context, long podcastId) {
        Uri podcastUri = NGPodcastStore.Podcasts.getPodcastUri(podcastId);
        String feedUrl = EpisodeQuery.queryString(context, podcastUri, "FeedUrl", null, null, null, null);
        if (feedUrl != null) {
            // Both credentials are null when none were stored.
            String username = decodeCredential(EpisodeQuery.queryString(context, podcastUri, "Username", null, null, null, null));
            String password = decodeCredential(EpisodeQuery.queryString(context, podcastUri, "Password", null, null, null, null));
            SyndFeed feed = fetchFeed(context, feedUrl, username, password);
            if (feed != null) {
                addEpisodes(context, podcastId, feed);
                long now = System.currentTimeMillis();
                ContentValues values = new ContentValues(2);
                values.put("LastUpdate", now);
                // The refresh interval is in hours. With 6, NextUpdate is now + 21600000 ms.
                values.put("NextUpdate", now + SettingsUtils.getPodcastRefreshInterval(context) * 3600000L);
                getContentResolver().update(podcastUri, values, null, null);
            }
        }
        // Rescheduling and the broadcast happen even when the fetch failed or the podcast has no
        // feed URL.
        scheduleUpdate(context);
        broadcast(context, "com.valreVel.podcast.feed_updated", podcastId);
    }

    /** Sets the run that refreshes the subscribed podcasts at the earliest NextUpdate still ahead. */
    public static void scheduleUpdate(Context context) {
        // Picks the earliest NextUpdate still in the future among subscribed podcasts, or -1 when
        // there is none and no alarm is set.
        long next = EpisodeQuery.queryLong(context, NGPodcastStore.Podcasts.getSubscribedPodcastsUri(), "NextUpdate",
                "SubscriptionCount> 0 AND NextUpdate>?", new String[]{ String.valueOf(System.currentTimeMillis()) }, "NextUpdate", -1);
        if (next == -1) return;
        Intent intent = new Intent(context, PodcastUpdateService.class).setAction("com.valreVel.podcast.update_subscribed_podcasts").putExtra("scheduled", true);
        // The same request code and intent give the same PendingIntent each time, so every call
        // replaces the previous alarm rather than adding one.
        PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, next, pending);
    }

    public SyndFeed fetchFeed(Context context, String feedUrl, String username, String password) {
        // One retry, then the fetch gives up.
        WebServiceClient client = new WebServiceClient(context, feedUrl).setRetryCount(1);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // Basic authorization is sent only when both username and password are non-empty:
            // "Basic " followed by the unwrapped Base64 of "username:password" in UTF-8.
            client.setAuthorization("Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        WebServiceClient.Response response = client.fetchRoot();
        // Both a missing response and an unsuccessful status give null, which callers treat as a
        // failed fetch.
        if (response == null || !response.isSuccess()) {
            Log.w(TAG, "error fetching " + feedUrl + ": " + (response == null ? "no response" : response.statusCode));
            return null;
        }
        try {
            return new SyndFeedInput().build(new StringReader(response.getText()));
        } catch (Exception e) {
            Log.e(TAG, "error parsing " + feedUrl, e);
            return null;
        }
    }

    /**
     * Adds each entry with an enclosure that the podcast doesn't hold yet, marked new; of a subscribed
     * podcast, the newest of them, as many as the podcast download count setting, are downloaded automatically.
     */
    public void addEpisodes(Context context, long podcastId, SyndFeed feed) {
        ContentResolver resolver = getContentResolver();
        Uri episodesUri = NGPodcastStore.Episodes.getPodcastEpisodesUri(podcastId);
        ArrayList<ContentValues> added = new ArrayList<>();
        for (SyndEntry entry : feed.getEntries()) {
            List<SyndEnclosure> enclosures = entry.getEnclosures();
            // Only the first enclosure counts, and entries without an enclosure URL are skipped.
            if (enclosures.isEmpty() || TextUtils.isEmpty(enclosures.get(0).getUrl())) continue;
            SyndEnclosure enclosure = enclosures.get(0);
            // An entry is new when no episode of this podcast already has its enclosure URL as
            // SourceUri.
            if (EpisodeQuery.count(context, episodesUri, "SourceUri=?", new String[]{ enclosure.getUrl() }) > 0) continue;
            ContentValues values = new ContentValues();
            values.put("PodcastId", podcastId);
            values.put("Title", entry.getTitle());
            values.put("SourceUri", enclosure.getUrl());
            values.put("Type", enclosure.getType());
            values.put("Size", enclosure.getLength());
            values.put("IsNew", 1);
            if (entry.getDescription() != null) values.put("Synopsis", entry.getDescription().getValue());
            if (entry.getPublishedDate() != null) values.put("PublicationDate", entry.getPublishedDate().getTime());
            added.add(values);
        }
        if (!added.isEmpty()) {
            // The rows go to the general episodes URI, and each row names its podcast through
            // PodcastId.
            resolver.bulkInsert(NGPodcastStore.Episodes.getEpisodesUri(), added.toArray(new ContentValues[0]));
            if (EpisodeQuery.count(context, NGPodcastStore.Subscriptions.getPodcastSubscriptionsUri(podcastId)) > 0) {
                // Sorted newest first, with undated episodes last. Dates 300, 100 and none with a
                // download count of 2 download the 300 and 100 episodes.
                added.sort(Comparator.comparing((ContentValues v) -> v.getAsLong("PublicationDate"), Comparator.nullsLast(Comparator.reverseOrder())));
                for (ContentValues values : added.subList(0, Math.min(added.size(), SettingsUtils.getPodcastDownloadCount(context)))) {
                    // bulkInsert returns no ids, so each episode's id is looked up again by its
                    // SourceUri.
                    DownloadService.downloadPodcastEpisode(context, EpisodeQuery.queryLong(context, episodesUri, "_id", "SourceUri=?",
                            new String[]{ values.getAsString("SourceUri") }, null, -1), false);
                }
            }
        }
    }

    public static void broadcast(Context context, String action, long podcastId) {
        // Podcast-wide updates pass -1 as podcast_id.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("podcast_id", podcastId));
    }

    /** Base64 only, no encryption: the credential is as safe as the app's private database that holds it. */
    public static String encodeCredential(String value) {
        return value == null ? null : Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeCredential(String value) {
        // The inverse of encodeCredential, null for null.
        return value == null ? null : new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}

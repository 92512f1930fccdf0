/*
 * Stores podcast search results in the podcast provider, and records and reads links between
 * related podcasts. syncPodcasts walks a JSON array of podcasts and skips entries without a feed
 * URL or title. It treats the feed URL as a podcast's identity, tags rows that already exist by
 * the search id, and bulk-inserts the new ones. syncRelatedPodcasts and addRelatedPodcast create
 * links between two podcasts that must already be stored, and getRelatedPodcastIds reads those
 * links back. getCategories builds, on first use, a fixed list of categories pairing an id with
 * icon and label resources.
 */
package com.valreVel.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.androidPlayerPro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.EpisodeQuery;
import unnamed.IoUtils;

public final class PodcastProviderUtil {
    /**
     * Filled by getCategories on its first call while holding the class lock; null until then.
     */
    public static Category[] categories;

    public static Long[] getRelatedPodcastIds(ContentResolver resolver, long podcastId)
    {
        // Each row returned for this URI holds two podcast ids, and the podcast asked for may sit
        // in either column.
        Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastUri(podcastId);
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor == null)
            {
                return null;
            }

            // Sized from the row count, so the result holds one id per link row, including any
            // repeated ids.
            Long[] ids = new Long[cursor.getCount()];

            int i = 0;
            int p1index = cursor.getColumnIndex("Podcast1Id");
            int p2index = cursor.getColumnIndex("Podcast2Id");
            while (cursor.moveToNext())
            {
                // Example: for podcast 7, a row (7, 12) yields 12 and a row (12, 7) also yields
                // 12.
                long p1 = cursor.getLong(p1index);
                long p2 = cursor.getLong(p2index);
                // collect the id that is not the source podcast
                ids[i++] = (p1 == podcastId) ? p2 : p1;
            }

            // An empty array means the podcast has no links; null means the query returned no
            // cursor or reading it failed.
            return ids;
        }
        catch (Exception ex)
        {
            Log.e("NGPodcastProviderUtil", "error getting related podcast ids", ex);
        }
        finally
        {
            IoUtils.closeQuietly(cursor);
        }

        return null;
    }

    /**
     * searchId decides how rows are tagged: 0 or more is a search id, -2 marks featured podcasts,
     * and -3 (or any other negative value) adds neither tag.
     */
    public static void syncPodcasts(Context context, JSONArray podcasts, long searchId)
    {
        final int podcastCount = podcasts.length();

        List<Long> ids = new ArrayList<Long>();
        List<ContentValues> inserts = new ArrayList<ContentValues>(podcastCount);
        Map<String, JSONArray> related = new HashMap<String, JSONArray>();

        // A single argument array reused for the FeedUrl lookup on each pass of the loop.
        String[] args = new String[1];

        ContentResolver contentResolver = context.getContentResolver();

        for (int i = 0; i < podcastCount; i++)
        {
            JSONObject podcast = podcasts.optJSONObject(i);
            if (podcast == null)
            {
                continue;
            }

            // Accepts two spellings for each field: the first key is tried, and the second key's
            // value is the default. An entry carrying only feedUrl still yields its URL.
            String feedUrl = podcast.optString("feed_url", podcast.optString("feedUrl"));
            if (TextUtils.isEmpty(feedUrl))
            {
                Log.e("NGPodcastProviderUtil", "missing feed_url: " + podcast.toString());
                continue;
            }

            String title = podcast.optString("title", podcast.optString("collectionName"));
            if (TextUtils.isEmpty(title))
            {
                Log.e("NGPodcastProviderUtil", "missing title: " + podcast.toString());
                continue;
            }

            args[0] = feedUrl;

            // A podcast with this feed URL already stored is not inserted again; only its id is
            // kept, for the tagging after the loop.
            long podcastId = EpisodeQuery.queryLong(context, NGPodcastStore.Podcasts.getPodcastsUri(), "_id", "FeedUrl=?", args, null, -1);
            if (podcastId != -1)
            {
                Log.d("NGPodcastProviderUtil", "updating podcast: " + title);

                // update the podcast's search id if applicable
                ids.add(podcastId);
                continue;
            }

            // Only podcasts not yet stored get a full row, so existing rows keep their stored
            // title, description and image.
            ContentValues values = new ContentValues();

            values.put("Title", title);
            values.put("Description", podcast.optString("description"));
            values.put("ImageUri", podcast.optString("image_url", podcast.optString("artworkUrl600")));
            values.put("FeedUrl", feedUrl);

            // An author given as "unknown" in any letter case becomes empty, and the Author column
            // is then left unset.
            String author = normalizeAuthor(podcast.optString("author", podcast.optString("artistName")));
            if (author.length() > 0)
            {
                values.put("Author", author);
            }

            // New rows carry the search id or the featured flag directly, so only podcasts that
            // already existed need the tagging after the loop.
            if (searchId >= 0)
            {
                Log.d("NGPodcastProviderUtil", "inserting podcast: " + title);
                values.put("SearchId", searchId);
            }
            else if (searchId == -2)
            {
                Log.d("NGPodcastProviderUtil", "inserting featured podcast: " + title);
                values.put("Featured", 1);
            }
            else if (searchId == -3)
            {
                Log.d("NGPodcastProviderUtil", "inserting related podcast: " + title);
            }

            inserts.add(values);
        }

        // Existing podcasts are tagged once the loop has finished; with -3 or another negative id
        // other than -2 they are left unchanged.
        if (ids.size() > 0)
        {
            if (searchId >= 0)
            {
                List<ContentValues> values = new ArrayList<ContentValues>();
                for (int i = 0; i < ids.size(); i++)
                {
                    long id = ids.get(i);
                    // Looks up the directory row for this search and podcast, so that running the
                    // same search again does not add a duplicate pair.
                    long directoryId = EpisodeQuery.queryLong(context, NGPodcastStore.Directory.getDirectoryUri(), "_id", "SearchId=? AND PodcastId=?", new String[] { String.valueOf(searchId), String.valueOf(id) }, null, -1);
                    if (directoryId == -1)
                    {
                        ContentValues value = new ContentValues(2);
                        value.put("SearchId", searchId);
                        value.put("PodcastId", id);
                        values.add(value);
                    }
                }

                if (values.size() > 0)
                {
                    int affected = contentResolver.bulkInsert(NGPodcastStore.Directory.getDirectoryUri(), values.toArray(new ContentValues[values.size()]));
                    Log.d("NGPodcastProviderUtil", "updated " + affected + " podcasts");
                }
            }
            else if (searchId == -2)
            {
                ContentValues values = new ContentValues(1);
                values.put("Featured", 1);

                // The ids are Long values, so the list holds only digits and commas; ids 4 and 9
                // give "_id IN (4,9)".
                String where = "_id IN (" + TextUtils.join(",", ids) + ")";

                int affected = contentResolver.update(NGPodcastStore.Podcasts.getPodcastsUri(), values, where, null);
                Log.d("NGPodcastProviderUtil", "updated " + affected + " podcasts with featured flag");
            }
        }

        // insert podcasts
        if (inserts.size() > 0)
        {
            // All new podcasts are written in one bulk call, after the existing rows have been
            // tagged.
            int affected = contentResolver.bulkInsert(NGPodcastStore.Podcasts.getPodcastsUri(), inserts.toArray(new ContentValues[inserts.size()]));
            Log.d("NGPodcastProviderUtil", "inserted " + affected + " podcasts");
        }

        // insert related podcasts
        if (related.size() > 0)
        {
            Iterator<Map.Entry<String, JSONArray>> iterator = related.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, JSONArray> entry = iterator.next();
                String feedUrl = entry.getKey();
                JSONArray relatedPodcasts = entry.getValue();
                // Links the podcast with this feed URL to its related podcasts, then removes the
                // entry from the map.
                syncRelatedPodcasts(context, feedUrl, relatedPodcasts);
                iterator.remove();
            }
        }
    }

    /**
     * Rejects -1, the not-found value returned by the id lookups in this class, and rejects a
     * podcast linked to itself.
     */
    public static void addRelatedPodcast(Context context, long sourcePodcastId, long relatedPodcastId)
    {
        if (sourcePodcastId == -1 || relatedPodcastId == -1)
        {
            throw new IllegalArgumentException("invalid podcast id(s)");
        }

        if (sourcePodcastId == relatedPodcastId)
        {
            throw new IllegalArgumentException("podcast ids cannot be the same");
        }

        ContentResolver contentResolver = context.getContentResolver();
        // getRelatedPodcastIds takes whichever id is not the source, so a link stored with the ids
        // in either order is recognised and not inserted twice.
        Long[] existingIds = getRelatedPodcastIds(contentResolver, sourcePodcastId);
        if (existingIds == null || Arrays.asList(existingIds).contains(relatedPodcastId))
        {
            // lookup failed or already associated
            return;
        }

        Uri uri = NGPodcastStore.RelatedPodcasts.getRelatedPodcastsUri();
        ContentValues values = new ContentValues();
        // The source id is written as Podcast1Id; lookups read both columns, so the order does not
        // affect later reads.
        values.put("Podcast1Id", sourcePodcastId);
        values.put("Podcast2Id", relatedPodcastId);
        
        contentResolver.insert(uri, values);
    }

    /**
     * Unlike syncPodcasts, a missing source or related podcast throws IllegalStateException
     * instead of being skipped, so both must have been stored first. Links made before the throw
     * remain in place.
     */
    public static void syncRelatedPodcasts(Context context, String sourceFeedUrl, JSONArray relatedPodcasts)
    {
        Uri uri = NGPodcastStore.Podcasts.getPodcastsUri();

        String[] args = new String[1];
        args[0] = sourceFeedUrl;

        long sourcePodcastId = EpisodeQuery.queryLong(context, uri, "_id", "FeedUrl=?", args, null, -1);
        if (sourcePodcastId == -1)
        {
            throw new IllegalStateException("podcast is missing");
        }

        for (int i = 0; i < relatedPodcasts.length(); i++)
        {
            JSONObject relatedPodcast = relatedPodcasts.optJSONObject(i);
            if (relatedPodcast == null)
            {
                continue;
            }

            // Only the feed_url key is read here, not the alternative feedUrl key that
            // syncPodcasts also accepts.
            String relatedFeedUrl = relatedPodcast.optString("feed_url");
            if (TextUtils.isEmpty(relatedFeedUrl))
            {
                Log.e("NGPodcastProviderUtil", "missing feed_url: " + relatedPodcast.toString());
                continue;
            }

            if (relatedFeedUrl.equals(sourceFeedUrl))
            {
                continue; // no sense in correlating the podcast to itself
            }

            // Reuses the argument array, replacing the source feed URL after the source id has
            // already been resolved.
            args[0] = relatedFeedUrl;

            long relatedPodcastId = EpisodeQuery.queryLong(context, uri, "_id", "FeedUrl=?", args, null, -1);
            if (relatedPodcastId == -1)
            {
                throw new IllegalStateException("related podcast is missing");
            }

            // link the two podcasts
            addRelatedPodcast(context, sourcePodcastId, relatedPodcastId);
        }
    }

    public static String normalizeAuthor(String author)
    {
        // Example: "Unknown" and null both give "", and any other name is returned unchanged.
        return (author == null || "unknown".equalsIgnoreCase(author)) ? "" : author;
    }
    
    /**
     * Builds the array under the class lock on the first call, so concurrent first calls build it
     * only once; later calls return the same array.
     */
    public static Category[] getCategories()
    {
        synchronized (PodcastProviderUtil.class)
        {
            if (categories == null)
            {
                List<Category> list = new ArrayList<Category>();
                // Each entry pairs a numeric category id with a drawable and a string resource;
                // callers receive the categories in the order they are added here.
                list.add(new Category(1301, R.drawable.podcast_category_arts, R.string.podcast_category_arts));
                list.add(new Category(1321, R.drawable.podcast_category_business, R.string.podcast_category_business));
                list.add(new Category(1303, R.drawable.podcast_category_comedy, R.string.podcast_category_comedy));
                list.add(new Category(1304, R.drawable.podcast_category_education, R.string.podcast_category_education));
                list.add(new Category(1323, R.drawable.podcast_category_games, R.string.podcast_category_games));
                list.add(new Category(1325, R.drawable.podcast_category_govt, R.string.podcast_category_govt));
                list.add(new Category(1307, R.drawable.podcast_category_health, R.string.podcast_category_health));
                list.add(new Category(1305, R.drawable.podcast_category_kids, R.string.podcast_category_kids));
                list.add(new Category(1310, R.drawable.podcast_category_music, R.string.podcast_category_music));
                list.add(new Category(1311, R.drawable.podcast_category_news, R.string.podcast_category_news));
                list.add(new Category(1314, R.drawable.podcast_category_religion, R.string.podcast_category_religion));
                list.add(new Category(1315, R.drawable.podcast_category_science, R.string.podcast_category_science));
                list.add(new Category(1324, R.drawable.podcast_category_culture, R.string.podcast_category_culture));
                list.add(new Category(1316, R.drawable.podcast_category_sports, R.string.podcast_category_sports));
                list.add(new Category(1318, R.drawable.podcast_category_tech, R.string.podcast_category_tech));
                list.add(new Category(1309, R.drawable.podcast_category_media, R.string.podcast_category_media));
                categories = list.toArray(new Category[list.size()]);
            }
        }

        return categories;
    }

    /**
     * Holds a category id and the resource ids for its icon and label, as filled in by
     * getCategories.
     */
    public static final class Category
    {
        public int categoryId;
        public int iconRes;
        public int labelRes;

        public Category(int categoryId, int iconRes, int labelRes)
        {
            this.categoryId = categoryId;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }
}

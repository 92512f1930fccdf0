package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.valreVel.providers.NGPodcastStore;
import com.valreVel.providers.PodcastProviderUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Pages of the podcast directory: the directory web service that the setting PodcastDirectoryUrl
 * names answers GET ?term=… or ?category=… with &offset=&limit= as JSON ({"results":[podcast…]});
 * the podcasts are stored as the results of a SearchHistory row, which the directory list reads.
 * Each call returns the number of podcasts received, or -1 when the service can't be reached.
 */
public final class PodcastDirectory {
    public static int searchPodcasts(Context context, String terms, int start, int count) {
        return loadPage(context, "SearchTerms", terms, "term", start, count);
    }

    public static int loadCategoryPodcasts(Context context, int categoryId, int start, int count) {
        return loadPage(context, "CategoryId", String.valueOf(categoryId), "category", start, count);
    }

    public static int loadPage(Context context, String column, String value, String param, int start, int count) {
        String base = AppPreferences.getString(context, "PodcastDirectoryUrl", "");
        if (base.isEmpty()) return -1;
        JSONArray results;
        try {
            URL url = new URL(base + (base.contains("?") ? "&" : "?") + param + "=" + URLEncoder.encode(value, "UTF-8")
                    + "&offset=" + start + "&limit=" + count);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                results = new JSONObject(out.toString("UTF-8")).getJSONArray("results");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("PodcastDirectory", "directory request failed", e);
            return -1;
        }
        Uri historyUri = NGPodcastStore.SearchHistory.getSearchHistoryUri();
        long searchId = EpisodeQuery.queryLong(context, historyUri, "_id", column + "=?", new String[]{value}, null, -1);
        if (searchId == -1) {
            ContentValues values = new ContentValues(2);
            values.put(column, value);
            values.put("LastUpdate", System.currentTimeMillis());
            searchId = Long.parseLong(context.getContentResolver().insert(historyUri, values).getLastPathSegment());
        }
        PodcastProviderUtil.syncPodcasts(context, results, searchId);
        return results.length();
    }
}

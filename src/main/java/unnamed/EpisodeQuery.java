package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Content-resolver queries of the library. */
public final class EpisodeQuery {
    /** _id to the column's value of the matching rows; null when the query fails. */
    public static HashMap<Long, String> queryMap(Context context, Uri uri, String column, String selection, String[] args, String sort) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_id", column}, selection, args, sort);
            if (cursor == null) return null;
            HashMap<Long, String> map = new HashMap<>();
            while (cursor.moveToNext()) map.put(cursor.getLong(0), cursor.getString(1));
            return map;
        } catch (Exception e) {
            RouteLog.error("EpisodeQuery", "query error: " + uri, e);
            return null;
        } finally {
            IoUtils.close(cursor);
        }
    }

    /** The column's long values of the matching rows, in order; null when the query fails. */
    public static ArrayList<Long> queryIds(Context context, Uri uri, String column, String selection, String[] args, String sort) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, sort);
            if (cursor == null) return null;
            ArrayList<Long> ids = new ArrayList<>();
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
            return ids;
        } catch (Exception e) {
            RouteLog.error("EpisodeQuery", "query error: " + uri, e);
            return null;
        } finally {
            IoUtils.close(cursor);
        }
    }

    /** The number of matching rows; 0 when the query fails. */
    public static int count(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_id"}, selection, args, null);
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            IoUtils.close(cursor);
        }
    }

    /** "_id IN (1,2,3)" for the ids; null when there are none. */
    public static String buildOrphanWhere(List<Long> ids) {
        if (ids == null || ids.isEmpty()) return null;
        StringBuilder where = new StringBuilder("_id IN (");
        for (int i = 0; i < ids.size(); i++) where.append(i == 0 ? "" : ",").append(ids.get(i).longValue());
        return where.append(')').toString();
    }
}

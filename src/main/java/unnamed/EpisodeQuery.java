package unnamed;

import android.content.ContentValues;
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

    /** The column of the first matching row, or the fallback when there is none or the query fails. */
    public static String queryString(Context context, Uri uri, String column, String selection, String[] args, String sort, String fallback) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, sort);
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : fallback;
        } catch (Exception e) {
            RouteLog.error("EpisodeQuery", "query error: " + uri, e);
            return fallback;
        } finally {
            IoUtils.close(cursor);
        }
    }

    public static long queryLong(Context context, Uri uri, String column, String selection, String[] args, String sort, long fallback) {
        String value = queryString(context, uri, column, selection, args, sort, null);
        return value == null ? fallback : Long.parseLong(value);
    }

    public static int queryInt(Context context, Uri uri, String column, String selection, String[] args, String sort, int fallback) {
        return (int) queryLong(context, uri, column, selection, args, sort, fallback);
    }

    /** Writes the value into the column of the matching rows; returns how many changed. */
    public static int updateLong(Context context, Uri uri, String column, String selection, String[] args, long value) {
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        return context.getContentResolver().update(uri, values, selection, args);
    }

    public static int updateInt(Context context, Uri uri, String column, String selection, String[] args, int value) {
        return updateLong(context, uri, column, selection, args, value);
    }

    public static int count(Context context, Uri uri) {
        return count(context, uri, null, null);
    }
    /** The sort term in the other direction: "Year DESC" and "Year" swap, "TrackNumber ASC" gives "TrackNumber DESC". */
    public static String reverseSortOrder(String sortTerm) {
        if (sortTerm.endsWith(" DESC")) return sortTerm.substring(0, sortTerm.length() - 5);
        if (sortTerm.endsWith(" ASC")) return sortTerm.substring(0, sortTerm.length() - 4) + " DESC";
        return sortTerm + " DESC";
    }
}

package com.valreVel.cloudPlayer;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valreVel.media.DTMediaMetadataRetriever;
import com.valreVel.providers.NGMediaStore;

import java.io.File;

import unnamed.FileTypes;
import unnamed.MediaDomain;
import unnamed.MediaItem2;

/**
 * Files opened from outside the library (a VIEW intent), keyed by their uri string. The tags are
 * read from the file; an unreadable file shows its name. Nothing is stored for these items.
 */
public class FileMediaDomain extends MediaDomain {
    public FileMediaDomain(Context context) {
        super(context);
    }

    @Override
    public MediaItem2 getItem(Object id) {
        Uri uri = Uri.parse((String) id);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, getClass().getName() + ":" + id);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, uri.getLastPathSegment());
        DTMediaMetadataRetriever retriever = new DTMediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri, null);
            String title = retriever.extractMetadata("title");
            if (!TextUtils.isEmpty(title))
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, retriever.extractMetadata("artist"));
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, retriever.extractMetadata("album"));
            String duration = retriever.extractMetadata("duration");
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration == null ? 0 : Long.parseLong(duration));
        } catch (Exception e) {
            Log.w("FileMediaDomain", "no tags read from " + uri, e);
        } finally {
            retriever.release();
        }
        boolean isFile = "file".equals(uri.getScheme());
        String mimeType = isFile ? FileTypes.getMimeType(uri.getPath()) : context.getContentResolver().getType(uri);
        long size = isFile ? new File(uri.getPath()).length() : 0;
        MediaItem2 item = new MediaItem2(context, uri, NGMediaStore.SourceType.Local, null, size, null, mimeType, builder.build());
        item.setDomain(id, this);
        return item;
    }

    @Override
    public boolean setRating(Object id, RatingCompat rating) {
        return false;
    }
}

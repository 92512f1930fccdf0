/*
 * Transaction that moves media rows to new file locations. For each media id in the map, it stores
 * the new LocalPath and points FolderId at the folder that now holds the file.
 */
package com.valreVel.providers;

import android.content.ContentValues;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.FileTypes;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class UpdateMediaPaths extends NGMediaProvider.Transaction {
    public UpdateMediaPaths(NGMediaProvider mediaProvider, String name, HashMap paths) {
        mediaProvider.super(name);
        this.mediaProvider = mediaProvider;
        this.paths = paths;
    }

    @Override
    public void execute(SupportSQLiteDatabase database) {
        Iterator<Long> it = paths.keySet().iterator();
        while (it.hasNext()) {
            Long id = it.next();
            String path = (String) paths.get(id);
            File file = new File(path);
            // Example: the path /sdcard/Music/a.mp3 gives parent /sdcard/Music, which is resolved
            // and then looked up as a folder id.
            String res = FileTypes.resolveFolderPath(mediaProvider.getContext(), file.getParent());
            ContentValues values = new ContentValues(1);
            values.put("LocalPath", path);
            long folderId = mediaProvider.getFolderId(database, res);

            // A folderId of -1 stores null, so the row is not left pointing at its old folder.
            if (folderId != -1) {
                values.put("FolderId", folderId);
            } else {
                values.putNull("FolderId");
            }

            int count = database.update("Media", 0, values, "_id=?", new String[]{String.valueOf(id)});

            // Exactly one row should match the _id; any other count is logged and the loop
            // continues.
            if (count != 1)
                NGMediaProvider.logger.debug("error updating newPath for mediaId=" + id);
        }
    }

    public final NGMediaProvider mediaProvider;
    public final HashMap paths;
}

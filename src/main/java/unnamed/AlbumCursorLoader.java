package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;

/**
 * The cursor loader of the list screens. Built without a uri, it loads createEmptyCursor()
 * instead of querying.
 */
public class AlbumCursorLoader extends CursorLoader {
    public AlbumCursorLoader(Context context) {
        super(context);
    }

    public AlbumCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public Cursor createEmptyCursor() {
        return null;
    }

    @Override
    public Cursor loadInBackground() {
        if (getUri() == null) {
            return createEmptyCursor();
        }
        return super.loadInBackground();
    }
}

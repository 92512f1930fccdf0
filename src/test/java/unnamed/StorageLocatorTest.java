/*
 * Checks that a file on a non-emulated volume resolves to a DocumentFile only once a persisted
 * tree grant covers its folder, and that deleting that document removes the real file. A test
 * ContentProvider registered under the storage documents authority handles the delete call. It
 * maps "volume:path" document ids back onto files under the volume root.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StorageLocatorTest {
    private static final String STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    /** Test-only: the system's storage documents, named "volume:path", deleted as the volume's files. */
    public static class StorageDocuments extends ContentProvider {
        /**
         * Set by the test before the provider is registered; static because Robolectric creates
         * the provider instance.
         */
        static File root;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The document id is taken from the URI passed in the EXTRA_URI extra of the call.
            String id = DocumentsContract.getDocumentId(extras.getParcelable(DocumentsContract.EXTRA_URI));
            // Anything other than a delete fails with IllegalArgumentException. So does an id on
            // another volume, or a file that cannot be deleted. For example,
            // "<volume>:Music/song.wav" deletes Music/song.wav under root.
            if (!DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method) || !id.startsWith(root.getName() + ":")
                    || !new File(root, id.substring(id.indexOf(':') + 1)).delete())
                throw new IllegalArgumentException("no document " + id);
            // A null Bundle is the answer for a successful delete.
            return null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A file on a removable volume is deleted as a document of the folder tree the user granted, and only then. */
    @Test
    public void aFileUnderAGrantedTreeIsDeletedAsADocument() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The first storage root, marked as not emulated so it is handled as a removable volume.
        File root = StorageLocator.getStorageRoots(app).get(0);
        ShadowEnvironment.setExternalStorageEmulated(root, false);
        StorageDocuments.root = root;
        Robolectric.setupContentProvider(StorageDocuments.class, STORAGE_DOCUMENTS);
        File song = new File(root, "Music/song.wav");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), new byte[]{1});
        File other = new File(root, "Podcasts/talk.mp3");

        // Before any grant there is no document for the file.
        assertNull(StorageLocator.getDocumentFile(app, song));
        // The tree id "<volume>:Music" grants read and write on the Music folder only.
        app.getContentResolver().takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(STORAGE_DOCUMENTS,
                root.getName() + ":Music"), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A file under Podcasts lies outside the granted Music tree, so it still gets no document.
        assertNull(StorageLocator.getDocumentFile(app, other));
        DocumentFile document = StorageLocator.getDocumentFile(app, song);

        // The delete goes through the provider's call method, which removes the file on disk.
        assertTrue(document.delete());
        assertFalse(song.exists());
    }
}

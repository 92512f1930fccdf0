// Stand-in for Firebase Storage (not served here): a path in FirebaseStorage's in-memory files.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(storage, path + "/" + name);
    }

    /** Writes the stored file to the local file; fails when nothing is stored at this path. */
    public Task<Void> getFile(File destination) {
        try {
            byte[] bytes;
            synchronized (storage.files) {
                bytes = storage.files.get(path);
            }
            if (bytes == null) throw new FileNotFoundException("Object does not exist at location: " + path);
            Files.write(destination.toPath(), bytes);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** Stores the bytes of a file: uri. */
    public Task<Void> putFile(Uri uri) {
        try {
            byte[] bytes = Files.readAllBytes(new File(uri.getPath()).toPath());
            synchronized (storage.files) {
                storage.files.put(path, bytes);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}

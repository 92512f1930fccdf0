// Stand-in for the Firebase Realtime Database (not served here): only the
// members the app calls. The tree is kept in memory as nested maps; listeners are called at once.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}

// Stand-in for Firebase (not served here): only the members the app calls, in memory.
package com.google.firebase.firestore;

public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}

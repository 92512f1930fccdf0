// Stand-in for Firebase Remote Config (not served here): no server is reached, so no value is ever
// fetched and each key reads as Remote Config's static default for its type.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** False, the default of a boolean key that has no fetched value. */
    public boolean getBoolean(String key) {
        return false;
    }
}

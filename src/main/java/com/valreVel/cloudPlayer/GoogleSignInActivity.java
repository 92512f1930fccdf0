package com.valreVel.cloudPlayer;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Signs the user in for cloud playlists through the app's account sign-in (BaseActivity.launchSignIn,
 * request 111). Answers 3 when a user is signed in, 2 when no one is. With the extra "Trial" a signed-in
 * user gets 4: signing in starts no trial.
 */
public class GoogleSignInActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            launchSignIn();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                setResult(2);
            } else {
                setResult(getIntent().getBooleanExtra("Trial", false) ? 4 : 3);
            }
            finish();
        }
    }
}

package com.valreVel.cloudPlayer;

import android.app.Activity;
import android.os.Bundle;

import com.firebase.ui.auth.AuthUI;

/** Signs the user out of cloud playlists; answers RESULT_OK once signed out, 2 when signing out failed. */
public class GoogleSignOutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthUI.getInstance().signOut(this).addOnCompleteListener(task -> {
            setResult(task.isSuccessful() ? RESULT_OK : 2);
            finish();
        });
    }
}

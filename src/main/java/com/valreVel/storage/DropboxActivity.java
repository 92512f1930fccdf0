package com.valreVel.storage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;

import unnamed.eh;
import unnamed.pg2;
import unnamed.rf0;
import unnamed.ue2;
import unnamed.xe2;
import unnamed.zf0;

public class DropboxActivity extends AppCompatActivity {

    private static final String DBX_API_KEY = "YOUR_DROPBOX_APP_KEY";
    // Set once the auth screen has taken over, so the result is read on return.
    public boolean waitingForAuth = false;

    public static void showAuthExpiredNotification(Context context) {
        xe2.b(context)
                .d(67556999,
                new ue2.e(context, "general").y(R.drawable.ic_stat_error_outline)
                .l(context.getString(R.string.auth_expired, context.getString(R.string.dropbox)))
                .k(context.getString(R.string.tap_to_reauth))
                .j(PendingIntent.getActivity(context, 0, new Intent(context, DropboxActivity.class), 0)).E(1).u(true)
                .f(true).x(false).r(true).b());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            eh.h(this, DBX_API_KEY, zf0.e("CloudPlayer").b(
                    new pg2(pg2.e())).a());
        } catch (Exception e) {
            Log.e("DropboxActivity", "dropbox auth error", e);
            finish();
        }
    }

    @Override
    public void onPause() {
        waitingForAuth = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (waitingForAuth) {
            waitingForAuth = false;
            String accessToken = eh.b();
            rf0 userAccount = eh.a();

            if (!TextUtils.isEmpty(accessToken) && userAccount != null) {
                Context appContext = getApplicationContext();

                SettingsUtils.storeDropboxCredential(appContext, accessToken, userAccount);
                MediaLibraryService.controller.requestScan(appContext, NGMediaStore.SourceType.Dropbox, 0);

                Bundle params = new Bundle();
                params.putString("group_id", "Dropbox");
                App.logEventWithParams(appContext, "join_group", params);
            }

            finish();
        }
    }
}

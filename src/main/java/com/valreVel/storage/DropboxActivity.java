/*
 * Runs Dropbox sign-in and builds the Dropbox client settings. onCreate hands control to the
 * Dropbox PKCE auth screen, and onPause marks that the screen has left the foreground. onResume
 * then reads the credential, stores it, starts a Dropbox scan and closes the activity. The static
 * notification helper points back at this activity, so a tap on it starts sign-in again.
 */
package com.valreVel.storage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;

import okhttp3.OkHttpClient;
import unnamed.AppPreferences;

public class DropboxActivity extends AppCompatActivity {

    private static final String DBX_API_KEY = "YOUR_DROPBOX_APP_KEY";
    // Set once the auth screen has taken over, so the result is read on return.
    public boolean waitingForAuth = false;

    /**
     * Posts under one fixed id, so repeated calls update a single notification, and
     * setOnlyAlertOnce keeps those updates silent. Tapping it reopens this activity, which starts
     * sign-in again.
     */
    public static void showAuthExpiredNotification(Context context) {
        NotificationManagerCompat.from(context)
                .notify(67556999,
                new NotificationCompat.Builder(context, "general").setSmallIcon(R.drawable.ic_stat_error_outline)
                .setContentTitle(context.getString(R.string.auth_expired, context.getString(R.string.dropbox)))
                .setContentText(context.getString(R.string.tap_to_reauth))
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, DropboxActivity.class), 0)).setPriority(1).setOnlyAlertOnce(true)
                .setAutoCancel(true).setShowWhen(false).setLocalOnly(true).build());
    }

    /**
     * The Dropbox client's settings. The setting DropboxApiUrl, where set, sends its calls to that server in place of
     * Dropbox's own hosts, keeping their paths.
     */
    public static DbxRequestConfig requestConfig(Context context) {
        OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient();
        final String apiUrl = AppPreferences.getString(context, "DropboxApiUrl", null);
        if (apiUrl != null) {
            // encodedPath starts with a slash, which substring(1) drops. A request for
            // /2/files/list_folder therefore goes to apiUrl followed by 2/files/list_folder, so
            // apiUrl must end with its own slash.
            client = client.newBuilder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(apiUrl + chain.request().url().encodedPath().substring(1)).build())).build();
        }
        return DbxRequestConfig.newBuilder("CloudPlayer").withHttpRequestor(new OkHttp3Requestor(client)).build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Auth.startOAuth2PKCE(this, DBX_API_KEY, requestConfig(this));
        } catch (Exception e) {
            // If auth cannot start, the activity closes at once, before any result is read.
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

        // The first onResume after onCreate comes before any pause, so it skips this block; only
        // the return from the auth screen reads the result.
        if (waitingForAuth) {
            waitingForAuth = false;
            String accessToken = Auth.getOAuth2Token();
            DbxCredential userAccount = Auth.getDbxCredential();

            // Both a token and a credential are required; otherwise nothing is saved, but the
            // activity still finishes below.
            if (!TextUtils.isEmpty(accessToken) && userAccount != null) {
                Context appContext = getApplicationContext();

                SettingsUtils.storeDropboxCredential(appContext, accessToken, userAccount);
                // The scan flags are 0 here, unlike the OneDrive path, which takes its flags from
                // the intent.
                MediaLibraryService.controller.scanStorage(appContext, NGMediaStore.SourceType.Dropbox, 0);

                Bundle params = new Bundle();
                params.putString("group_id", "Dropbox");
                App.logEventWithParams(appContext, "join_group", params);
            }

            finish();
        }
    }
}

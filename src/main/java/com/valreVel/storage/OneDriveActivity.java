/*
 * Shows a provider login page in a WebView and turns its redirect into stored OneDrive tokens. The
 * page address comes from the intent's data. When a finished page matches the native-client
 * redirect, its code query parameter is exchanged through OneDriveClient. The callback stores the
 * tokens, starts a OneDrive scan with the intent's scanFlags and sets RESULT_OK. Each failure path
 * and the success path finish the activity.
 */
package com.valreVel.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.valreVel.cloudPlayer.App;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.providers.NGMediaStore;

public class OneDriveActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // scanFlags defaults to 0 when the intent or the extra is absent. It is copied into a
        // final local so the callback can read it.
        int scanFlags = 0;
        if (intent != null) {
            scanFlags = intent.getIntExtra("scanFlags", 0);
        }
        final int flags = scanFlags;

        WebView wv = new WebView(this);
        setContentView(wv);

        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The login flow ends on the redirect page, which carries the auth code.
                if (url.startsWith("https://login.microsoftonline.com/common/oauth2/nativeclient")) {
                    Uri uri = Uri.parse(url);
                    // For a redirect ending in nativeclient?code=abc, getQueryParameter returns
                    // abc. A redirect without a code yields null, which ends the activity.
                    String authCode = uri.getQueryParameter("code");

                    if (TextUtils.isEmpty(authCode)) {
                        Log.e("OneDriveActivity", "redirect uri is missing code parameter");
                        finish();
                    } else {
                        Context appContext = getApplicationContext();

                        OneDriveClient.exchangeAuthCode(appContext, authCode, new OneDriveClient.AuthCallback() {
                            @Override
                            public void onFailure() {
                                Log.e("OneDriveActivity", "getToken failed");
                                finish();
                            }

                            @Override
                            public void onSuccess(Intent data) {
                                // If the tokens cannot be stored, no scan or event happens and the
                                // caller gets the default cancelled result, but the activity still
                                // closes.
                                if (SettingsUtils.storeOneDriveTokensFromIntent(appContext, data)) {
                                    MediaLibraryService.controller.scanStorage(appContext, NGMediaStore.SourceType.OneDrive, flags);

                                    Bundle params = new Bundle();
                                    params.putString("group_id", "OneDrive");
                                    App.logEventWithParams(appContext, "join_group", params);

                                    setResult(Activity.RESULT_OK);
                                }
                                finish();
                            }

                        });
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        // Starts the flow; onPageFinished above sees each page load, including the final redirect.
        wv.loadUrl(getIntent().getData().toString());
    }
}

/*
 * Talks to the OneDrive HTTP API for one signed-in account. It keeps a refresh token, an access
 * token and an expiry time, and renews the access token before each API call once that time has
 * passed, saving new tokens through SettingsUtils before using them. The business flag switches
 * the sign-in endpoints, the request bodies, the API base address and how change-feed paging is
 * carried. Static methods build the sign-in screen intent and turn an authorization code or a
 * token reply into an Intent of token extras, which restoreTokens reads back. fetchChanges pages
 * through the delta feed into a DeltaState, collecting wanted files, folder entries and removed
 * ids; each DriveItem then turns its id into a playable address through getItemContentUri.
 */
package com.valreVel.storage;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.SettingsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import unnamed.AppPreferences;
import unnamed.FileTypes;
import unnamed.PathTree;
import unnamed.ParamMap;
import unnamed.RouteLog;
import unnamed.WebServiceClient;

public class OneDriveClient {
    private static final String TAG = "OneDriveClient";

    /**
     * fetchDriveInfo reports through this; onFailure covers a failed token refresh, an HTTP error
     * and an unparsable reply alike.
     */
    public static interface DriveInfoCallback {
        void onSuccess(DriveInfo driveInfo);
        void onFailure();
    }

    /**
     * Builds the form-encoded refresh_token grant posted by refreshAccessToken and
     * refreshAccessTokenAsync. Business and non-business accounts use different client
     * registrations and redirect addresses, and only the non-business form adds a client_secret
     * field.
     */
    public String buildRefreshRequestBody() {
        if (business) {
            return String.format("client_id=%s&redirect_uri=%s&refresh_token=%s&grant_type=refresh_token",
                    Uri.encode("YOUR_AAD_CLIENT_ID"),
                    Uri.encode("https://login.microsoftonline.com/common/oauth2/nativeclient"),
                    Uri.encode(refreshToken));
        } else {
            return String.format("client_id=%s&redirect_uri=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token",
                    "YOUR_LIVE_CLIENT_ID",
                    Uri.encode("https://login.live.com/oauth20_desktop.srf"),
                    "YOUR_LIVE_CLIENT_SECRET".replace("Xv", "D7"),
                    Uri.encode(refreshToken));
        }
    }

    /**
     * Shared by every request. The three token fields are replaced together by restoreTokens.
     * expiresAt is a wall-clock time in milliseconds, so -1 (the default, and what restoreTokens
     * falls back to) counts as already expired and forces a refresh on the next call.
     */
    public Context context = null;
    public String refreshToken = null, accessToken = null;
    public long expiresAt = -1;
    /**
     * Chooses business endpoints everywhere, including the token path and login address used on
     * refresh.
     */
    public boolean business;

    public OneDriveClient(Context context, String refreshToken, String accessToken, long expiresAt, boolean business) {
        this.context = context;
        this.expiresAt = expiresAt;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.business = business;
    }

    /**
     * Blocking counterpart of fetchDriveInfo: it refreshes first if the token has expired, then
     * reads the drive resource. It returns null on refresh failure, on an HTTP error or on any
     * parse error.
     */
    public DriveInfo getDriveInfo() {
        if (expiresAt <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                return null;
            }
        }
        WebServiceClient client = new WebServiceClient(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        WebServiceClient.Response response = client.fetchPath("drive");
        if (response != null && response.isSuccess()) {
            try {
                return new DriveInfo(response.getText());
            } catch (Exception e) {
                RouteLog.errorWithCause(TAG, "error parsing driveInfo response", e);
                return null;
            }
        }
        RouteLog.error(TAG, "error getting drive info" + ((response != null) ? " " + response.statusCode : ""));
        return null;
    }

    /**
     * The request is wrapped in a Runnable so the same code runs either at once or after an
     * asynchronous refresh. It reads accessToken only when it runs, so it picks up the token that
     * restoreTokens has just stored.
     */
    public void fetchDriveInfo(final DriveInfoCallback driveInfoCallback) {
        Runnable taskRunnable = new Runnable() {
            @Override
            public void run() {
                WebServiceClient client = new WebServiceClient(context, getBaseUrl(), 1);
                client.setBearerToken(accessToken);
                client.getAsyncSimple("drive", new WebServiceClient.ResponseCallback() {
                            @Override
                            public void onResponse(WebServiceClient.Response response2) {
                                if (response2 != null && response2.isSuccess()) {
                                    DriveInfo driveInfo = null;
                                    try {
                                        driveInfo = new DriveInfo(response2.getText());
                                    } catch (Exception e) {
                                        RouteLog.errorWithCause(TAG, "error parsing driveInfo response", e);
                                    }
                                    // A parse failure leaves driveInfo null, so it is reported as
                                    // a failure and never as a success with partial data.
                                    if (driveInfo == null) {
                                        driveInfoCallback.onFailure();
                                    } else {
                                        driveInfoCallback.onSuccess(driveInfo);
                                    }
                                } else {
                                    RouteLog.error(TAG, "error getting drive info" + ((response2 != null) ? " " + response2.statusCode : ""));
                                    driveInfoCallback.onFailure();
                                }
                            }
                        }
                );
            }
        };
        // If the refresh fails, the caller gets onFailure and no drive request is sent.
        if (expiresAt <= System.currentTimeMillis()) {
            refreshAccessTokenAsync(new TokenRefreshCallback() {
                @Override
                public void onSuccess() {
                    taskRunnable.run();
                }

                @Override
                public void onFailure() {
                    driveInfoCallback.onFailure();
                }
            });
        } else {
            taskRunnable.run();
        }
    }

    public static class DriveInfo {
        public String userId = null,
                displayName = null;
        public long totalSpace = -1,
                remainingSpace = -1;

        /**
         * owner.user.id and quota.total/remaining are required, so a missing one throws
         * JSONException, which both callers turn into a failure. An absent or empty display name
         * becomes "OneDrive".
         */
        public DriveInfo(String content) throws JSONException {
            JSONObject root = new JSONObject(content);

            JSONObject owner = root.getJSONObject("owner").getJSONObject("user");
            userId = owner.getString("id");
            displayName = owner.optString("displayName");
            if (TextUtils.isEmpty(displayName))
                displayName = "OneDrive";

            JSONObject quota = root.getJSONObject("quota");
            totalSpace = quota.getLong("total");
            remainingSpace = quota.getLong("remaining");
        }

        @Override
        public String toString() {
            return "DriveInfo { userId=" + userId + ", userDisplayName=[" + displayName + "], totalSpace=" + totalSpace + ", remainingSpace=" + remainingSpace + "}";
        }
    }

    public static interface TokenRefreshCallback {
        void onSuccess();

        void onFailure();
    }

    public static interface AuthCallback {
        void onSuccess(Intent authIntent);

        void onFailure();
    }

    /**
     * Trades the authorization code from the sign-in screen for tokens. It always uses the
     * business login endpoint and client registration, and it hands the parsed token Intent to the
     * callback; an unparsable reply counts as a failure.
     */
    public static void exchangeAuthCode(Context context, String authCode, final AuthCallback authCallback) {
        String url = getLoginUrl(context, true);
        String path = "token";
        String body = String.format("client_id=%s&redirect_uri=%s&code=%s&grant_type=authorization_code",
                Uri.encode("YOUR_AAD_CLIENT_ID"),
                Uri.encode("https://login.microsoftonline.com/common/oauth2/nativeclient"),
                Uri.encode(authCode));
        WebServiceClient client = new WebServiceClient(context, url, 1);
        client.postAsyncWithBody(path, null, "application/x-www-form-urlencoded", body, new WebServiceClient.ResponseCallback() {
            @Override
            public void onResponse(WebServiceClient.Response response2) {
                if (response2 != null && response2.isSuccess()) {
                    Intent intent = toTokenIntent(response2.getText());
                    if (intent == null) {
                        authCallback.onFailure();
                    } else {
                        authCallback.onSuccess(intent);
                    }
                } else {
                    RouteLog.error(TAG, "error exchanging auth code for token" + ((response2 != null) ? " " + response2.statusCode : ""));
                    authCallback.onFailure();
                }
            }
        });
    }

    /**
     * Delegates straight to parseTokenResponse; the asynchronous paths call this name and
     * refreshAccessToken calls the other, with the same result.
     */
    public static Intent toTokenIntent(String refreshTokenResponse) {
        return parseTokenResponse(refreshTokenResponse);
    }

    /**
     * Turns a token endpoint JSON reply into an Intent whose extras restoreTokens and
     * SettingsUtils read. It returns null if any of the five fields is missing or expires_in is
     * not a number.
     */
    public static Intent parseTokenResponse(String responseText) {
        try {
            Intent resultIntent = new Intent();
            JSONObject root = new JSONObject(responseText);
            // The expiry is moved 30 seconds earlier so the token is renewed before the server
            // would refuse it. For example, expires_in "3600" read at time T gives T + 3,570,000
            // ms.
            long expiresAt = System.currentTimeMillis() + (Long.parseLong(root.getString("expires_in")) - 30) * 1000;
            resultIntent.putExtra("refresh_token", root.getString("refresh_token"));
            resultIntent.putExtra("access_token", root.getString("access_token"));
            resultIntent.putExtra("token_type", root.getString("token_type"));
            resultIntent.putExtra("expires", expiresAt);
            resultIntent.putExtra("scope", root.getString("scope"));
            return resultIntent;
        } catch (Exception e) {
            RouteLog.errorWithCause(TAG, "error parsing token response", e);
        }
        return null;
    }

    /**
     * Makes an Intent for OneDriveActivity whose data is the business authorize address, asking
     * for a code with file read/write and offline access scopes. scanFlags is added only when it
     * is non-zero, so 0 leaves the extra absent.
     */
    public static Intent buildAuthIntent(Context context, int scanFlags) {
        Intent authIntent = new Intent(context, OneDriveActivity.class);
        authIntent.setData(Uri.parse(String.format(getLoginUrl(context, true) + "authorize?client_id=%s&scope=%s&response_type=code&redirect_uri=%s",
                "YOUR_AAD_CLIENT_ID",
                Uri.encode("https://graph.microsoft.com/files.readwrite offline_access"),
                Uri.encode("https://login.microsoftonline.com/common/oauth2/nativeclient"))));
        if (scanFlags != 0) {
            authIntent.putExtra("scanFlags", scanFlags);
        }
        return authIntent;
    }

    public static void startAuthActivity(Activity activity, int scanFlags, int requestCode) {
        activity.startActivityForResult(buildAuthIntent(activity, scanFlags), requestCode);
    }

    /**
     * The new tokens are saved with SettingsUtils first and copied into the fields only after
     * that. If saving fails, the client keeps its old tokens and reports failure.
     */
    public void refreshAccessTokenAsync(final TokenRefreshCallback tokenRefreshCallback) {
        String body = buildRefreshRequestBody();

        String path = business ? "token" : "oauth20_token.srf";
        String url = getLoginUrl(context, business);

        WebServiceClient client = new WebServiceClient(context, url, 1);
        client.postAsyncWithBody(path, null, "application/x-www-form-urlencoded", body, new WebServiceClient.ResponseCallback() {
            @Override
            public void onResponse(WebServiceClient.Response response2) {
                if (response2 != null && response2.isSuccess()) {
                    Intent intent = toTokenIntent(response2.getText());
                    if (intent == null || !SettingsUtils.storeOneDriveTokensFromIntent(context, intent)) {
                        RouteLog.error(TAG, "invalid token response");
                        tokenRefreshCallback.onFailure();
                    } else {
                        restoreTokens(intent);
                        tokenRefreshCallback.onSuccess();
                    }
                } else {
                    RouteLog.error(TAG, "error refreshing access token" + ((response2 != null) ? " " + response2.statusCode : ""));
                    tokenRefreshCallback.onFailure();
                }
            }
        });
    }

    /**
     * Blocking refresh used by every synchronous API method. On success the fields hold the new
     * tokens; on any failure they are left unchanged.
     */
    public boolean refreshAccessToken() {
        // returns false on error
        String body = buildRefreshRequestBody();

        String path = business ? "token" : "oauth20_token.srf";
        String url = getLoginUrl(context, business);

        WebServiceClient client = new WebServiceClient(context, url, 1);
        WebServiceClient.Response response = client.postWithRetry(path, null, "application/x-www-form-urlencoded", body);
        if (response != null && response.isSuccess()) {
            Intent intent = parseTokenResponse(response.getText());
            if (intent == null || !SettingsUtils.storeOneDriveTokensFromIntent(context, intent)) {
                RouteLog.error(TAG, "invalid token response");
                return false;
            }
            restoreTokens(intent);
            return true;
        } else {
            RouteLog.error(TAG, "error refreshing access token" + ((response != null) ? " " + response.statusCode : ""));
            // A 400 from the token endpoint means the refresh token itself was refused, so the
            // notification opens the sign-in screen; other errors are only logged. The fixed
            // notification id makes repeated refusals replace one notification instead of
            // stacking, and setOnlyAlertOnce keeps the replacements silent.
            if (response != null && response.statusCode == 400) {
                // Refresh token rejected, have the user go through auth flow again.
                NotificationManagerCompat.from(context).notify(67554999,
                        new NotificationCompat.Builder(context, "general")
                                .setSmallIcon(R.drawable.ic_stat_error_outline)
                                .setContentTitle(context.getString(R.string.auth_expired, context.getString(R.string.onedrive)))
                                .setContentText(context.getString(R.string.tap_to_reauth))
                                .setContentIntent(PendingIntent.getActivity(context, 0, OneDriveClient.buildAuthIntent(context, 0), 0))
                                .setPriority(1)
                                .setOnlyAlertOnce(true)
                                .setAutoCancel(true)
                                .setShowWhen(false)
                                .setLocalOnly(true)
                                .build());
            }
            return false;
        }
    }

    /**
     * Reads back the extras written by parseTokenResponse. A missing expires extra gives -1, which
     * the expiry checks treat as expired.
     */
    public final void restoreTokens(Intent resultIntent) {
        refreshToken = resultIntent.getStringExtra("refresh_token");
        accessToken = resultIntent.getStringExtra("access_token");
        expiresAt = resultIntent.getLongExtra("expires", -1);
    }

    /**
     * API base address, which an OneDriveApiUrl setting can override. Every item path used below
     * is relative to it.
     */
    public final String getBaseUrl() {
        return AppPreferences.getString(context, "OneDriveApiUrl",
                business ? "https://graph.microsoft.com/v1.0/me/" : "https://api.onedrive.com/v1.0/");
    }

    /**
     * The sign-in and API addresses are read from the settings OneDriveLoginUrl and OneDriveApiUrl;
     * without them, the service's own addresses.
     */
    public static String getLoginUrl(Context context, boolean business) {
        return AppPreferences.getString(context, "OneDriveLoginUrl",
                business ? "https://login.microsoftonline.com/common/oauth2/v2.0/" : "https://login.live.com/");
    }

    /**
     * A 404 counts as success because the item is already gone, so repeating a delete does no
     * harm.
     */
    public boolean deleteItem(String itemId) {
        if (expiresAt <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                RouteLog.error(TAG, "delete: error refreshing token");
                return false;
            }
        }
        WebServiceClient client = new WebServiceClient(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        WebServiceClient.Response response = client.deleteSimple("drive/items/" + Uri.encode(itemId));
        if (response != null && (response.isSuccess() || response.statusCode == 404))
            return true;
        RouteLog.error(TAG, "item delete error" + ((response != null) ? " " + response.statusCode : ""));
        return false;
    }

    /**
     * Builds an item's path below the drive root from its parentReference.path. It returns null
     * for any other path form, on errors, and for an item without a parent unless that item's name
     * is "root".
     */
    public String getItemPath(String itemId) {
        if (expiresAt <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                RouteLog.error(TAG, "getItemPath: error refreshing token");
                return null;
            }
        }
        WebServiceClient client = new WebServiceClient(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        WebServiceClient.Response response = client.fetchPath("drive/items/" + Uri.encode(itemId));
        if (response != null && response.isSuccess()) {
            try {
                JSONObject root = new JSONObject(response.getText());
                String name = root.getString("name");
                JSONObject parentReference = root.optJSONObject("parentReference");
                if (parentReference != null) {
                    String path = parentReference.getString("path");
                    if (!path.startsWith("/drive/root:")) {
                        RouteLog.debug(TAG, "getItemPath: unhandled path=" + path);
                        return null;
                    }
                    // This strips the 12-character "/drive/root:" prefix. For example, path
                    // "/drive/root:/Music/Rock%20Hits" with name "a.mp3" leaves
                    // "/Music/Rock%20Hits", which loses its slash, is decoded and gives
                    // "Music/Rock Hits/a.mp3".
                    String relativePath = path.substring(12);
                    if (relativePath.length() == 0) {
                        return name;  // item sits directly in the root
                    } else if (relativePath.startsWith("/")) {
                        relativePath = Uri.decode(relativePath.substring(1));
                        return relativePath + "/" + name;
                    } else {
                        RouteLog.debug(TAG, "getItemPath: unhandled path=" + path);
                        return null;
                    }
                } else { // parentReference isn't present if we are at the root
                    if ("root".equals(name))
                        return name;
                }
            } catch (Exception e) {
                RouteLog.errorWithCause(TAG, "getItemPath: error parsing response", e);
            }
        } else {
            RouteLog.error(TAG, "getItemPath error" + ((response != null) ? " " + response.statusCode : ""));
        }
        return null;
    }

    /**
     * DriveItem.getContentUri relies on this; it returns null if the refresh fails or the reply is
     * not a redirect.
     */
    public Uri getItemContentUri(String id) {
        if (expiresAt <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                RouteLog.error(TAG, "getUri: error refreshing token");
                return null;
            }
        }

        WebServiceClient client = new WebServiceClient(context, getBaseUrl(), 1);
        client.setBearerToken(accessToken);
        // No redirect is followed because this request only needs the redirect. A success without a
        // redirect returns null like an error.
        client.setRedirectLimit(0);
        WebServiceClient.Response response = client.fetchPath("drive/items/" + Uri.encode(id) + "/content");
        if (response != null && response.isRedirect()) {
            return Uri.parse(response.redirectUrl);
        } else {
            RouteLog.error(TAG, "item content error" + ((response != null) ? " " + response.statusCode : ""));
            return null;
        }
    }

    /**
     * Holds the fetchChanges position between calls: nextLink and deltaToken choose the next
     * request, and folders, files and removedIds receive each page's output.
     */
    public static class DeltaState extends PathTree<OneDriveClient.DriveItem, String> {
        public String resolveItemId(String id) {
            return resolvePath(id, "root");
        }
    }

    /**
     * Fetches one page of the change feed into state and returns false on a refresh, HTTP or parse
     * failure. Call it again and again, since each call reads the nextLink and deltaToken left by
     * the one before.
     */
    public boolean fetchChanges(DeltaState state, List<String> formats, List<String> excludedPaths) {
        String deltaUrl;
        if (expiresAt <= System.currentTimeMillis()) {
            if (!refreshAccessToken()) {
                RouteLog.error(TAG, "changes: error refreshing token");
                return false;
            }
        }
        WebServiceClient.Response response;
        if (business) {
            WebServiceClient client = null;
            // Business paging follows full addresses sent by the server: a pending nextLink comes
            // first, then the saved deltaLink. With neither of them, or an empty value, the whole
            // feed is requested from the start.
            deltaUrl = state.nextLink;
            if (deltaUrl == null) {
                deltaUrl = state.deltaToken;
            }
            if (!TextUtils.isEmpty(deltaUrl)) {
                client = new WebServiceClient(context, deltaUrl, 1);
                client.setBearerToken(accessToken);
                response = client.fetchRoot();
            } else {
                client = new WebServiceClient(context, getBaseUrl(), 1);
                client.setBearerToken(accessToken);
                response = client.fetchPath("drive/root/delta");
            }

            if (response != null && response.isSuccess()) {
            } else {
                RouteLog.error(TAG, "delta error" + ((response != null) ? " " + response.statusCode : ""));
                // A 410 means the saved position is no longer valid, so the feed restarts from the
                // beginning. Any other error fails the call before state is touched.
                if (response != null && response.statusCode == 410) {
                    // gone, re-fetch without the token param
                    client = new WebServiceClient(context, getBaseUrl(), 1);
                    RouteLog.info(TAG, "retrying delta request without change token");
                    client.setBearerToken(accessToken);
                    response = client.fetchPath("drive/root/delta");
                    if (response != null && response.isSuccess()) {
                    } else {
                        RouteLog.error(TAG, "delta retry error" + ((response != null) ? " " + response.statusCode : ""));
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else {
            // Non-business paging passes the saved token as a query parameter on a fixed path;
            // without a token the whole feed is returned.
            ParamMap<String, String> aqp = ParamMap.create();
            if (state.deltaToken != null) {
                aqp.put("token", state.deltaToken);
            }
            WebServiceClient client = new WebServiceClient(context, getBaseUrl(), 1);
            client.setBearerToken(accessToken);
            response = client.doGetWithRetry("drive/root/view.delta", aqp);
            if (response != null && response.isSuccess()) {
            } else {
                RouteLog.error(TAG, "delta error" + ((response != null) ? " " + response.statusCode : ""));
                if (response != null && response.statusCode == 410) {
                    // gone, re-fetch without the token param
                    aqp.removeParam("token");
                    RouteLog.info(TAG, "retrying delta request without change token");
                    response = client.doGetWithRetry("drive/root/view.delta", aqp);
                    if (response != null && response.isSuccess()) {
                    } else {
                        RouteLog.error(TAG, "delta retry error" + ((response != null) ? " " + response.statusCode : ""));
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        ArrayList<OneDriveClient.DriveItem> items = new ArrayList<OneDriveClient.DriveItem>();
        ArrayList<String> deletedItems = new ArrayList<String>();
        // state.folders is reused, not copied, so folder entries added while parsing stay in state
        // even if parsing later fails.
        HashMap<String, Pair<String, String>> folderPaths = state.folders;
        if (folderPaths == null) {
            folderPaths = new HashMap<String, Pair<String, String>>();
        }

        String deltaToken;
        String nextLink;

        try {
            JSONObject root = new JSONObject(response.getText());
            if (business) {
                // optString gives "" when a business page has no deltaLink, as on pages that carry
                // a nextLink instead; a later call treats that empty value like having no token.
                // The non-business token is required, so a page without it fails.
                deltaToken = root.optString("@odata.deltaLink");  // business value
            } else {
                deltaToken = root.getString("@delta.token");
            }
            JSONArray value = root.getJSONArray("value");
            for (int i = 0; i < value.length(); i++) {
                JSONObject item = value.getJSONObject(i);
                String itemId = item.getString("id");
                String name = item.optString("name", null);
                String parentId = null;
                JSONObject parentReference = item.optJSONObject("parentReference");
                if (parentReference != null) {
                    parentId = parentReference.optString("id");
                }
                // A folder only feeds the path map, as a (name, parent id) pair; a folder with no
                // name or no parent is not recorded.
                if (item.has("folder")) {
                    if (name != null && parentId != null) {
                        folderPaths.put(itemId, new Pair<String, String>(name, parentId));
                    }
                } else if (item.has("deleted")) {
                    deletedItems.add(itemId);
                } else if (!excludedPaths.contains(itemId.toLowerCase())) {
                    // A nameless item is logged and skips the extension test, but the size and
                    // name check below drops it anyway.
                    if (name == null) {
                        RouteLog.debug(TAG, "missing name: " + item.toString(4));
                    } else {
                        String fileExt = FileTypes.getExtension(name);
                        if (fileExt == null || !formats.contains(fileExt))
                            continue;
                    }

                    long size = item.optLong("size", -1);
                    // Items with no size, with no name, or whose name starts with a dot are
                    // skipped.
                    if (size == -1 || name == null || name.startsWith(".")) {
                        continue;
                    }

                    // Audio tags are copied only when they are non-empty or positive, so missing
                    // fields stay out of the metadata instead of being stored as empty or zero.
                    MediaMetadataCompat metadataJson = null;
                    JSONObject metadata = item.optJSONObject("audio");
                    if (metadata != null) {
                        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
                        String album = metadata.optString("album");
                        if (!TextUtils.isEmpty(album)) {
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
                        }
                        String albumArtist = metadata.optString("albumArtist");
                        if (!TextUtils.isEmpty(albumArtist)) {
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, albumArtist);
                        }
                        String artist = metadata.optString("artist");
                        if (!TextUtils.isEmpty(artist)) {
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
                        }
                        String composer = metadata.optString("composers");
                        if (!TextUtils.isEmpty(composer)) {
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_COMPOSER, composer);
                        }
                        long disc = metadata.optLong("disc");
                        if (disc > 0) {
                            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, disc);
                        }
                        long duration = metadata.optLong("duration");
                        if (duration > 0) {
                            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
                        }
                        String genre = metadata.optString("genre");
                        if (!TextUtils.isEmpty(genre)) {
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre);
                        }
                        String title = metadata.optString("title");
                        if (!TextUtils.isEmpty(title)) {
                            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
                        }
                        long track = metadata.optLong("track");
                        if (track > 0) {
                            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, track);
                        }
                        long year = metadata.optLong("year");
                        if (year > 0) {
                            metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year);
                        }
                        metadataJson = metadataBuilder.build();
                    }
                    String mimeType = null;
                    JSONObject fileDesc = item.optJSONObject("file");
                    if (fileDesc != null) {
                        mimeType = fileDesc.optString("mimeType");
                    }
                    // DriveItem is an inner class, so each item is bound to this client, and its
                    // getContentUri uses this client's tokens.
                    items.add(new OneDriveClient.DriveItem(itemId, name, parentId, size, mimeType, metadataJson));
                }
            }

            // A missing nextLink gives null, which makes the next call use the delta token.
            nextLink = root.optString("@odata.nextLink", null);
            if (value.length() == 0) {
                RouteLog.debug(TAG, "done (0 items left)");
            }
        } catch (Exception e) {
            RouteLog.errorWithCause(TAG, "error parsing delta response", e);
            return false;
        }

        // Parents not described in this page are resolved to a full path through getItemPath and
        // stored with a null parent, which marks a complete path instead of a name plus a parent.
        // Because of the containsKey check, each parent is looked up at most once per page unless
        // its lookup fails.
        for (DriveItem item : items) {
            if (item.parentId != null && !folderPaths.containsKey(item.parentId)) {
                String folderPath = getItemPath(item.parentId);
                if (folderPath != null) {
                    folderPaths.put(item.parentId, new Pair<String, String>(folderPath, null));
                }
            }
        }

        // State is replaced only after the whole page has parsed, so a failed call leaves files,
        // removedIds and the paging position as they were.
        state.folders = folderPaths;
        state.files = items;
        state.removedIds = deletedItems;
        state.deltaToken = deltaToken;
        state.nextLink = nextLink;

        return true;
    }

    /**
     * One wanted file from the change feed; being non-static ties it to the client that produced
     * it.
     */
    public class DriveItem {
        public String mId = null, mName = null, parentId = null, mimeType = null, pathHint = null;
        public long size = -1, revision = 0;
        public MediaMetadataCompat metadata = null;

        public DriveItem(String id, String name, String parentId, long size, String mimeType, MediaMetadataCompat metadata) {
            this.mId = id;
            this.mName = name;
            this.parentId = parentId;
            this.size = size;
            this.mimeType = mimeType;
            this.metadata = metadata;
        }

        /**
         * Pairs the redirect address with no extra headers; returns null when getItemContentUri
         * fails.
         */
        public Pair<Uri, Map<String, String>> getContentUri() {
            Uri uri = getItemContentUri(mId);
            if (uri == null) {
                return null;
            }
            return new Pair<Uri, Map<String, String>>(uri, null);
        }
    }
}

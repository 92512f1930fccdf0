/*
 * Calls the Google Drive v2 REST API for one account, asking for a fresh OAuth token before each
 * request. fetchAbout works asynchronously: the token is fetched on a background thread, handed
 * back through a Handler, and then used for the "about" request. syncChanges, getFileInfo,
 * trashFile and getDownloadUri block the caller. syncChanges reads one page of the change feed and
 * sorts it into removed ids, a folder map and accepted files. It keeps its cursor (changeId,
 * nextPageToken) and the folder map in the ChangesPage passed in, so calling it again with the
 * same page continues where the last call stopped.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.auth.UserRecoverableAuthException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDriveClient {
    /**
     * Used to create the HTTP clients, to read the API address setting, to request tokens and to
     * start the auth recovery screen.
     */
    public Context context = null;
    public String accountName = null;

    public GoogleDriveClient(Context context, String accountName) {
        this.context = context;
        this.accountName = accountName;
    }

    public static class ChangesPage extends BaseChangeSet<DriveFile, Long> {
        public String resolveRootName(String id) {
            return lookup(id, "My Drive");
        }
    }

    /**
     * A fileSize of -1 means unknown; syncChanges never builds a DriveFile with that value because
     * it skips such entries.
     */
    public static class DriveFile {
        public String mId;
        public String mName;
        public String parentId;
        public long fileSize = -1;

        public DriveFile(String id, String title, String parentId, long fileSize) {
            this.mId = id;
            this.mName = title;
            this.parentId = parentId;
            this.fileSize = fileSize;
        }
    }

    /**
     * Exactly one of the callback's methods runs, and it runs on the thread that called this
     * method, because getTokenAsync posts through a Handler made there.
     */
    public void fetchAbout(final AboutCallback callback) {
        getTokenAsync(new TokenCallback() {
            @Override
            public void onToken(String token) {
                WebServiceClient client = new WebServiceClient(getContext(GoogleDriveClient.this), getApiUrl(getContext(GoogleDriveClient.this)), 1);
                client.setBearerToken(token);
                client.getAsyncSimple("about", new WebServiceClient.ResponseCallback() {
                    @Override
                    public void onResponse(WebServiceClient.Response response) {
                        // A null response and a non-success status both end in onFailure; the
                        // status code is logged only when a response exists.
                        if(response == null || !response.isSuccess()) {
                            RouteLog.e("GoogleDriveClient", "about error" + (response != null ? " " + response.statusCode : ""));
                            callback.onFailure();
                            return;
                        }
                        DriveAbout about;
                        try {
                            // DriveAbout needs all five fields, so any missing or non-numeric
                            // field also ends in onFailure.
                            about = new DriveAbout(response.getText());
                        } catch(Exception e) {
                            RouteLog.exception("GoogleDriveClient", "error parsing about response", e);
                            callback.onFailure();
                            return;
                        }
                        callback.onSuccess(about);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                callback.onFailure();
            }
        });
    }

    /**
     * Returns true only after the page's fields have been replaced with the new results; on a
     * missing token, an HTTP error or a parse error it returns false and leaves the page
     * unchanged.
     */
    public boolean syncChanges(ChangesPage page, List<String> allowedMimeTypes, List<String> excludedIds) {
        WebServiceClient client;
        WebServiceClient.Response resp;
        String token = tryGetToken();
        if(TextUtils.isEmpty(token)) return false;
        // nextPageToken holds the full nextLink URL of the previous response, so it serves as the
        // base address and is fetched as it is, with no added parameters.
        if(page.nextPageToken != null) {
            client = new WebServiceClient(context, page.nextPageToken, 1);
            client.setBearerToken(token);
            resp = client.fetchRoot();
        } else {
            ParamMap<String, String> params = ParamMap.create();
            // On the first sync changeId is null and startChangeId is left out of the request.
            if(page.changeId != null) {
                params.put("startChangeId", String.valueOf(page.changeId));
            }
            params.put("includeTeamDriveItems", "true");
            params.put("supportsTeamDrives", "true");
            params.put("maxResults", "200");
            client = new WebServiceClient(context, getApiUrl(context), 1);
            client.setBearerToken(token);
            resp = client.doGetWithRetry("changes", params);
        }
        if(resp != null && resp.isSuccess()) {
            List<DriveFile> files = new ArrayList<>();
            List<String> removed = new ArrayList<>();
            // The map goes from folder id to (title, parent id). It is carried across pages, so
            // folders seen on earlier pages or fetched before need no new request.
            HashMap<String, Pair<String, String>> parentMap = page.parentMap;
            if(parentMap == null) {
                parentMap = new HashMap<>();
            }
            Long largestChangeId;
            String nextPageToken;
            try {
                JSONObject obj = new JSONObject(resp.getText());
                JSONArray items = obj.getJSONArray("items");
                for(int i  = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // A deleted entry may have no file object, so only its fileId is taken.
                    if(item.has("deleted") && item.getBoolean("deleted")) {
                        String fileId = item.optString("fileId");
                        if(fileId != null) {
                            removed.add(fileId);
                        }
                        continue;
                    }

                    JSONObject file = item.optJSONObject("file");
                    if(file == null) {
                        RouteLog.warn("GoogleDriveClient", "non-file object: " + item.toString(4));
                        continue;
                    }

                    String fileId = file.getString("id");

                    JSONObject labels = file.optJSONObject("labels");
                    // A file trashed by either flag is reported as removed, the same as a deleted
                    // one.
                    if((file.has("explicitlyTrashed") && file.getBoolean("explicitlyTrashed"))
                            || (labels != null && labels.has("trashed")
                            && labels.getBoolean("trashed"))
                            ) {
                        removed.add(fileId);
                        continue;
                    }

                    String title = file.getString("title");
                    String mimeType = file.optString("mimeType");
                    String parentId = null;
                    // seems like there should only be one parent, ever?
                    JSONArray parents = file.optJSONArray("parents");
                    if(parents != null && parents.length() > 0) {
                        parentId = parents.getJSONObject(0).optString("id");
                    }
                    // Folders go only into the folder map, never into files, and a folder with no
                    // parent is not recorded at all.
                    if("application/vnd.google-apps.folder".equals(mimeType)) {
                        if(parentId != null) {
                            parentMap.put(fileId, new Pair<String, String>(title, parentId));
                        }
                        continue;
                    }
                    // The id is lowercased before the lookup, so excludedIds must hold lowercase
                    // ids to match anything.
                    if(excludedIds.contains(fileId.toLowerCase())) {
                        continue;
                    }
                    // The type comes from the title, not from Drive's mimeType, so
                    // allowedMimeTypes holds file extensions.
                    String fileType = FileTypes.getExtension(title);
                    // A title with no extension yields null and is skipped.
                    if(fileType == null || !allowedMimeTypes.contains(fileType)) {
                        continue;
                    }
                    long fileSize = file.optLong("fileSize", -1);
                    // -1 is the default for a missing fileSize, and such entries are skipped.
                    if(fileSize == -1) {
                        continue;
                    }

                    DriveFile dbFile = new DriveFile(fileId, title, parentId, fileSize);
                    files.add(dbFile);
                }
                // getLong throws if largestChangeId is absent, and the whole page then fails even
                // though its items were parsed.
                largestChangeId = obj.getLong("largestChangeId");
                nextPageToken = obj.optString("nextLink", null);
            } catch(Exception e) {
                RouteLog.exception("GoogleDriveClient", "error parsing changes response", e);
                return false;
            }

            // resolve parent folders if possible
            for(DriveFile file : files) {
                resolveFolderPath(file.parentId, parentMap);
            }

            // The page is only written once parsing and resolving have finished.
            page.parentMap = parentMap;
            page.files = files;
            page.removedIds = removed;
            // The next sync starts just after the newest change seen. For example, with
            // largestChangeId 500 the next request asks for startChangeId 501, once nextPageToken
            // has run out.
            page.changeId = largestChangeId + 1;
            page.nextPageToken = nextPageToken;
            return true;
        } else {
            RouteLog.e("GoogleDriveClient", "changes error" + (resp != null ? " " + resp.statusCode : ""));
            // On a 401 the rejected token is passed to AuthTokenHelper.clearToken; a failure there
            // is only logged, and the method still returns false.
            if(resp != null && resp.statusCode == 401) {
                try {
                    AuthTokenHelper.clearToken(context, token);
                } catch(Exception e) {
                    RouteLog.exception("GoogleDriveClient", "error clearing token", e);
                }
            }
            return false;
        }
    }

    // returns <title, parent id>
    public Pair<String, String> getFileInfo(String fileId) {
        String token = tryGetToken();
        if(TextUtils.isEmpty(token)) return null;
        WebServiceClient client = new WebServiceClient(context, getApiUrl(context), 1);
        client.setBearerToken(token);
        WebServiceClient.Response resp = client.fetchPath("files/" + Uri.encode(fileId));
        if(resp != null && resp.isSuccess()) {
            try {
                JSONObject obj = new JSONObject(resp.getText());
                String title = obj.getString("title");
                JSONArray parents = obj.getJSONArray("parents");
                String parentId = null;
                if(parents.length() > 0) {
                    parentId = parents.getJSONObject(0).optString("id");
                }
                return new Pair<String, String>(title, parentId);
            } catch(Exception e) {
                RouteLog.exception("GoogleDriveClient", "getFile: error parsing response", e);
                return null;
            }
        } else {
            RouteLog.e("GoogleDriveClient", "get file error" + (resp != null ? " " + resp.statusCode : ""));
            return null;
        }
    }

    /**
     * Climbs from parentId toward the top, taking each folder from parentMap or else from
     * getFileInfo and storing it in the map. It stops after a folder whose parent id is null, or
     * as soon as a lookup fails. Example: if parentId is B, the map holds B→("B","A"), and the
     * fetch for A returns ("A", null), then A is added and the loop ends.
     */
    public void resolveFolderPath(String parentId, HashMap<String, Pair<String, String>> parentMap) {
        if(parentId == null) return;
        Pair<String, String> folder = null;
        while(true) {
            if(parentMap.containsKey(parentId)) {
                folder = parentMap.get(parentId);
            } else {
                folder = getFileInfo(parentId);
            }
            if(folder == null) {
                return;
            }
            // Cached entries are written back unchanged; fetched ones are stored here so later
            // calls reuse them.
            parentMap.put(parentId, folder);
            if((parentId = folder.second) == null) {
                break;
            }
        }
    }

    /**
     * Parses the "about" response; the constructor throws JSONException if any of its five fields
     * is missing.
     */
    public static class DriveAbout {

        private static final String
                FIELD_NAME = "name";

        public String name;
        public long quotaBytesTotal;
        public long quotaBytesUsed;
        public long quotaBytesUsedAggregate;
        public long quotaBytesUsedInTrash;

        public DriveAbout(String json) throws JSONException {
            JSONObject obj = new JSONObject(json);
            name = obj.getString(FIELD_NAME);
            quotaBytesTotal = obj.getLong("quotaBytesTotal");
            quotaBytesUsed = obj.getLong("quotaBytesUsed");
            quotaBytesUsedAggregate = obj.getLong("quotaBytesUsedAggregate");
            quotaBytesUsedInTrash = obj.getLong("quotaBytesUsedInTrash");
        }

        public String toString() {
            return String.format("About { name=[%s] quotaBytesTotal=%d quotaBytesUsedAggregate=%d }",
                    name, quotaBytesTotal, quotaBytesUsedAggregate);
        }
    }

    public interface AboutCallback {
        void onFailure();
        void onSuccess(DriveAbout about);
    }

    /**
     * Asks for a token with the full Drive scope. A UserRecoverableAuthException opens the screen
     * that lets the user fix the problem and is then thrown again, so this call still fails.
     */
    public final String requestToken() throws Exception {
        try {
            return AuthTokenHelper.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/drive", null);
        } catch(UserRecoverableAuthException e) {
            // let the user resolve the auth problem, then report the failure
            Intent intent = e.getIntent();
            // The flag is needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            throw e;
        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one. The token is fetched on a new thread. An empty token leads to onError(null), and a
     * thrown exception to onError with that exception.
     */
    public void getTokenAsync(final TokenCallback callback) {
        final Handler handler = new Handler();
        final GoogleDriveClient that = this;
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final String token = fetchToken(that);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(TextUtils.isEmpty(token)) {
                                callback.onError(null);
                            } else {
                                callback.onToken(token);
                            }
                        }
                    });
                } catch(final Exception e) {
                    RouteLog.exception("GoogleDriveClient", "getTokenAsync error", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
        thread.start();
    }

    public static String fetchToken(GoogleDriveClient client) throws Exception {
        return client.requestToken();
    }

    /**
     * The address of the Drive API is read from the setting GoogleDriveApiUrl; without it, the
     * service's own address.
     */
    public static String getApiUrl(Context context) {
        return AppPreferences.getString(context, "GoogleDriveApiUrl", "https://www.googleapis.com/drive/v2/");
    }

    public static Context getContext(GoogleDriveClient client) {
        return client.context;
    }

    /**
     * Turns every failure, including the recoverable auth case after its screen has been shown,
     * into a logged null.
     */
    public final String tryGetToken() {
        try {
            return requestToken();
        } catch(Exception e) {
            RouteLog.exception("GoogleDriveClient", "error getting token", e);
            return null;
        }
    }

    // returns Uri and headers with valid authentication for a file
    public Pair<Uri, Map<String, String>> getDownloadUri(String fileId) {
        String token = tryGetToken();
        if(token == null) {
            RouteLog.e("GoogleDriveClient", "getUri: error getting token");
            return null;
        }
        Uri uri = Uri.parse(getApiUrl(context) + "files/" + Uri.encode(fileId) + "?alt=media");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return new Pair<>(uri, headers);
    }

    public boolean trashFile(String fileId) {
        String token = tryGetToken();
        if(TextUtils.isEmpty(token)) return false;
        WebServiceClient client = new WebServiceClient(context, getApiUrl(context), 1);
        client.setBearerToken(token);
        WebServiceClient.Response resp = client.postSimple("files/" + Uri.encode(fileId) + "/trash");
        // A 404 counts as success, since the file is already gone.
        if(resp != null && (resp.isSuccess() || resp.statusCode == HttpURLConnection.HTTP_NOT_FOUND)) {
            return true;
        } else {
            RouteLog.e("GoogleDriveClient", "trash error" + (resp != null ? " " + resp.statusCode : ""));
            return false;
        }
    }

    public interface TokenCallback {
        void onToken(String token);
        void onError(Exception error);
    }
}

// Stand-in for the cloud drives' web services, which can't be reached here: the OneDrive sign-in (authorize,
// token) and API (drive, delta, items, content, delete), the Google Drive v2 API (about, changes, files,
// download, trash) and the Dropbox sign-in (1/connect) and API v2 (account, space usage, list_folder with
// its cursor, temporary links, delete). It serves, on 127.0.0.1, the files of one folder as the drive's items: an item's id is
// its path in the folder ("root" for the folder itself), each change found in the folder gets the next
// change number, and the change tokens (Dropbox cursors too) are those numbers. The settings OneDriveLoginUrl,
// OneDriveApiUrl, GoogleDriveApiUrl and DropboxApiUrl point the clients at it (see the url methods).
package com.valreVel.storage;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class CloudDriveServer {
    private static class Entry {
        File file;
        boolean folder;
        long size, modified, change;
        boolean deleted;
    }

    private final File folder;
    private final File trash;
    private final HttpServer server;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Set<String> codes = new HashSet<String>(), refreshTokens = new HashSet<String>(),
            accessTokens = new HashSet<String>();
    private long lastChange = 0;

    /** Serves the files of folder; files trashed through the Google Drive API move to folder + ".trash". */
    public CloudDriveServer(File folder) throws IOException {
        this.folder = folder;
        this.trash = new File(folder.getPath() + ".trash");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String oneDriveLoginUrl() {
        return url() + "login/";
    }

    public String oneDriveApiUrl() {
        return url() + "onedrive/";
    }

    public String googleDriveApiUrl() {
        return url() + "drive/v2/";
    }

    public String dropboxApiUrl() {
        return url() + "dropbox/";
    }

    /** A sign-in done on the account's own screen, for a client that gets its token from the device (Google). */
    public synchronized String signIn() {
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        return token;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.startsWith("/login/")) {
                login(exchange, path.substring(7), query);
                return;
            }
            if (path.equals("/dropbox/oauth2/token")) {
                login(exchange, "token", query);
                return;
            }
            if (path.startsWith("/download/")) {
                Entry entry = entries.get(Uri.decode(path.substring(10)));
                sendFile(exchange, entry);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Any token issued here is accepted by all three APIs and never expires, even though
            // the token answer states expires_in 3600, whereas the real services tie a token to
            // their own API and reject it once it has expired.
            if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, "{\"error\":\"invalid token\"}");
                return;
            }
            scan();
            if (path.startsWith("/onedrive/")) {
                oneDrive(exchange, method, path.substring(10), query);
            } else if (path.startsWith("/drive/v2/")) {
                googleDrive(exchange, method, path.substring(10), query);
            } else if (path.startsWith("/dropbox/2/")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                dropbox(exchange, path.substring(11), body.startsWith("{") ? new JSONObject(body) : new JSONObject());
            } else {
                send(exchange, 404, "{}");
            }
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    // OAuth 2: authorize answers as if the user signed in, with a redirect that carries a code; token trades a
    // code or a refresh token for new tokens.
    private void login(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        if (path.equals("connect")) {
            // Dropbox's app sign-in: a token, or with PKCE (extra_query_params) a code, goes back to the app's
            // db-<key> scheme
            String code = UUID.randomUUID().toString();
            codes.add(code);
            boolean pkce = query.containsKey("extra_query_params");
            exchange.getResponseHeaders().add("Location", "db-" + query.get("k") + "://1/connect?oauth_token=" + (pkce ? "oauth2code:" : "oauth2:")
                    + "&oauth_token_secret=" + (pkce ? code : signIn()) + "&uid=" + Uri.encode(folder.getName()) + "&state=" + Uri.encode(query.get("state")));
            send(exchange, 302, "");
            return;
        }
        if (path.equals("authorize")) {
            String code = UUID.randomUUID().toString();
            codes.add(code);
            // The redirect carries only the code: a state parameter is not returned, though OAuth
            // 2 servers send it back with the code. The client_id and redirect_uri are not checked
            // either.
            exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
            send(exchange, 302, "");
            return;
        }
        Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        boolean valid = "authorization_code".equals(form.get("grant_type")) ? codes.remove(form.get("code"))
                : refreshTokens.contains(form.get("refresh_token"));
        if (!valid) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.add(refreshToken);
        send(exchange, 200, new JSONObject().put("token_type", "Bearer").put("scope", "files.readwrite offline_access")
                .put("expires_in", 3600).put("access_token", signIn()).put("refresh_token", refreshToken)
                .put("uid", folder.getName()).put("account_id", dropboxAccountId()).toString());
    }

    private void oneDrive(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException, JSONException {
        if (path.equals("drive")) {
            send(exchange, 200, new JSONObject()
                    .put("owner", new JSONObject().put("user", new JSONObject().put("id", folder.getName()).put("displayName", folder.getName())))
                    .put("quota", new JSONObject().put("total", folder.getTotalSpace()).put("remaining", folder.getUsableSpace())).toString());
        } else if (path.equals("drive/root/delta")) {
            // without a token: every item there is; with one: the changes after it
            long since = query.containsKey("token") ? Long.parseLong(query.get("token")) : -1;
            JSONArray value = new JSONArray();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry entry = e.getValue();
                if (!e.getKey().equals("root") && (since < 0 ? !entry.deleted : entry.change > since)) {
                    value.put(entry.deleted ? new JSONObject().put("id", e.getKey()).put("deleted", new JSONObject()) : oneDriveItem(e.getKey(), entry));
                }
            }
            send(exchange, 200, new JSONObject().put("value", value)
                    .put("@odata.deltaLink", oneDriveApiUrl() + "drive/root/delta?token=" + lastChange).toString());
        } else if (path.startsWith("drive/items/")) {
            String[] parts = path.substring(12).split("/");
            String id = Uri.decode(parts[0]);
            Entry entry = entries.get(id);
            if (entry == null || entry.deleted) {
                send(exchange, 404, "{}");
            } else if (parts.length > 1 && parts[1].equals("content")) {
                exchange.getResponseHeaders().add("Location", url() + "download/" + Uri.encode(id));
                send(exchange, 302, "");
            } else if (method.equals("DELETE")) {
                // File.delete removes only files and empty folders, so deleting a folder that
                // still has contents fails with 500 here, whereas OneDrive deletes the folder
                // together with its children.
                send(exchange, entry.file.delete() ? 204 : 500, "");
            } else {
                send(exchange, 200, oneDriveItem(id, entry).toString());
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    private JSONObject oneDriveItem(String id, Entry entry) throws JSONException {
        JSONObject item = new JSONObject().put("id", id).put("name", id.equals("root") ? "root" : entry.file.getName());
        if (!id.equals("root")) {
            String parent = parentId(id);
            item.put("parentReference", new JSONObject().put("id", parent)
                    .put("path", parent.equals("root") ? "/drive/root:" : "/drive/root:/" + Uri.encode(parent, "/")));
        }
        if (entry.folder) {
            item.put("folder", new JSONObject());
        } else {
            item.put("size", entry.size).put("file", new JSONObject().put("mimeType", "application/octet-stream"));
        }
        return item;
    }

    private void googleDrive(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException, JSONException {
        if (path.equals("about")) {
            long used = 0;
            for (Entry entry : entries.values()) {
                used += entry.deleted ? 0 : entry.size;
            }
            send(exchange, 200, new JSONObject().put("name", folder.getName()).put("quotaBytesTotal", folder.getTotalSpace())
                    .put("quotaBytesUsed", used).put("quotaBytesUsedAggregate", used).put("quotaBytesUsedInTrash", 0).toString());
        } else if (path.equals("changes")) {
            // startChangeId: the changes from that number on; without it every item there is
            long start = query.containsKey("startChangeId") ? Long.parseLong(query.get("startChangeId")) : -1;
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry entry = e.getValue();
                if (!e.getKey().equals("root") && (start < 0 ? !entry.deleted : entry.change >= start)) {
                    items.put(entry.deleted ? new JSONObject().put("fileId", e.getKey()).put("deleted", true)
                            : new JSONObject().put("fileId", e.getKey()).put("file", googleFile(e.getKey(), entry)));
                }
            }
            // All changes come in one answer with no page token, whereas Google Drive v2 pages its
            // change list.
            send(exchange, 200, new JSONObject().put("items", items).put("largestChangeId", lastChange).toString());
        } else if (path.startsWith("files/")) {
            String[] parts = path.substring(6).split("/");
            String id = Uri.decode(parts[0]);
            Entry entry = entries.get(id);
            if (entry == null || entry.deleted) {
                send(exchange, 404, "{}");
            } else if (parts.length > 1 && parts[1].equals("trash") && method.equals("POST")) {
                File target = new File(trash, id);
                target.getParentFile().mkdirs();
                // The answer still gives labels.trashed false. Because the file leaves the folder,
                // the next scan also reports the item as deleted. Google Drive instead returns the
                // file marked as trashed and keeps it listed with that label.
                send(exchange, entry.file.renameTo(target) ? 200 : 500, googleFile(id, entry).toString());
            } else if ("media".equals(query.get("alt"))) {
                sendFile(exchange, entry);
            } else {
                send(exchange, 200, googleFile(id, entry).toString());
            }
        } else {
            send(exchange, 404, "{}");
        }
    }

    private JSONObject googleFile(String id, Entry entry) throws JSONException {
        JSONObject file = new JSONObject().put("id", id).put("title", id.equals("root") ? "My Drive" : entry.file.getName())
                .put("mimeType", entry.folder ? "application/vnd.google-apps.folder" : "application/octet-stream")
                .put("labels", new JSONObject().put("trashed", false));
        JSONArray parents = new JSONArray();
        if (!id.equals("root")) {
            parents.put(new JSONObject().put("id", parentId(id)));
        }
        file.put("parents", parents);
        if (!entry.folder) {
            file.put("fileSize", String.valueOf(entry.size));
        }
        return file;
    }

    // Dropbox: a path is "/" + the item's id, compared in lower case; a cursor is a change number.
    private void dropbox(HttpExchange exchange, String call, JSONObject args) throws IOException, JSONException {
        if (call.equals("users/get_current_account")) {
            String name = folder.getName();
            send(exchange, 200, new JSONObject().put("account_id", dropboxAccountId())
                    .put("name", new JSONObject().put("given_name", name).put("surname", "").put("familiar_name", name)
                            .put("display_name", name).put("abbreviated_name", name.substring(0, 1)))
                    .put("email", name + "@example.com").put("email_verified", true).put("disabled", false).put("locale", "en")
                    .put("referral_link", url()).put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                    .put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1")).toString());
        } else if (call.equals("users/get_space_usage")) {
            long used = 0;
            for (Entry entry : entries.values()) {
                used += entry.deleted ? 0 : entry.size;
            }
            send(exchange, 200, new JSONObject().put("used", used).put("allocation",
                    new JSONObject().put(".tag", "individual").put("allocated", folder.getTotalSpace())).toString());
        } else if (call.equals("files/list_folder") || call.equals("files/list_folder/continue")) {
            // a first listing: every item there is; a cursor: the changes after it
            long since = args.has("cursor") ? Long.parseLong(args.getString("cursor")) : -1;
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry entry = e.getValue();
                if (!e.getKey().equals("root") && (since < 0 ? !entry.deleted : entry.change > since)) {
                    list.put(dropboxItem(e.getKey(), entry));
                }
            }
            send(exchange, 200, new JSONObject().put("entries", list).put("cursor", String.valueOf(lastChange)).put("has_more", false).toString());
        } else {
            String id = null;
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                // Only a "/" path is matched. Dropbox also accepts the "id:" form that dropboxItem
                // hands out as a path argument, but here that form ends in not_found.
                if (!e.getValue().deleted && ("/" + e.getKey()).equalsIgnoreCase(args.optString("path"))) {
                    id = e.getKey();
                }
            }
            if (id == null) {
                send(exchange, 409, new JSONObject().put("error_summary", "path/not_found/").put("error", new JSONObject()
                        .put(".tag", "path_lookup").put("path_lookup", new JSONObject().put(".tag", "not_found"))).toString());
            } else if (call.equals("files/get_temporary_link")) {
                send(exchange, 200, new JSONObject().put("metadata", dropboxItem(id, entries.get(id)))
                        .put("link", url() + "download/" + Uri.encode(id)).toString());
            } else if (call.equals("files/delete")) {
                Entry entry = entries.get(id);
                // Dropbox deletes a folder together with its contents, but here File.delete fails
                // on a folder that is not empty and the answer is 500.
                send(exchange, entry.file.delete() ? 200 : 500, dropboxItem(id, entry).toString());
            } else {
                send(exchange, 404, "{}");
            }
        }
    }

    private String dropboxAccountId() {
        return ("dbid:" + folder.getName() + "0000000000000000000000000000000000000000").substring(0, 40);
    }

    private JSONObject dropboxItem(String id, Entry entry) throws JSONException {
        JSONObject item = new JSONObject().put(".tag", entry.deleted ? "deleted" : entry.folder ? "folder" : "file")
                .put("name", new File(id).getName()).put("path_lower", ("/" + id).toLowerCase(java.util.Locale.ROOT)).put("path_display", "/" + id);
        if (!entry.deleted) {
            item.put("id", "id:" + id);
        }
        if (!entry.deleted && !entry.folder) {
            String modified = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ROOT).format(new java.util.Date(entry.modified));
            item.put("size", entry.size).put("client_modified", modified).put("server_modified", modified)
                    .put("rev", String.format(java.util.Locale.ROOT, "%09x", entry.change));
        }
        return item;
    }

    private static String parentId(String id) {
        int slash = id.lastIndexOf('/');
        return slash == -1 ? "root" : id.substring(0, slash);
    }

    // Compares the folder with what was seen before: each new, changed or removed item gets the next change
    // number. Folders come before the files in them.
    private void scan() {
        TreeMap<String, File> found = new TreeMap<String, File>();
        found.put("root", folder);
        list(folder, "", found);
        for (Map.Entry<String, File> e : found.entrySet()) {
            File file = e.getValue();
            Entry entry = entries.get(e.getKey());
            if (entry == null) {
                entry = new Entry();
                entries.put(e.getKey(), entry);
            } else if (!entry.deleted && entry.size == file.length() && entry.modified == file.lastModified()) {
                continue;
            }
            entry.file = file;
            entry.folder = file.isDirectory();
            entry.size = entry.folder ? 0 : file.length();
            entry.modified = file.lastModified();
            entry.deleted = false;
            entry.change = ++lastChange;
        }
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (!e.getValue().deleted && !found.containsKey(e.getKey())) {
                e.getValue().deleted = true;
                e.getValue().change = ++lastChange;
            }
        }
    }

    private static void list(File dir, String prefix, Map<String, File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            found.put(prefix + file.getName(), file);
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", found);
            }
        }
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                params.put(Uri.decode(eq == -1 ? pair : pair.substring(0, eq)), eq == -1 ? "" : Uri.decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private void sendFile(HttpExchange exchange, Entry entry) throws IOException {
        if (entry == null || entry.deleted || entry.folder || !entry.file.isFile()) {
            send(exchange, 404, "{}");
            return;
        }
        byte[] data = Files.readAllBytes(entry.file.toPath());
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}

// Replacement for the internet-radio directory that RadioTimeHelper calls (its address is hidden in the code and
// can't be reached here): serves Browse, Describe, Search and Tune as OPML JSON on 127.0.0.1 from a data file of
// categories and stations (stations.json beside this file), and the stations' playlists it lists, with "{base}"
// in its links standing for this server's address. Point the setting RadioTimeBaseUrl at getBaseUrl().
package radiotime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers each request from the single JSON object read at construction: paths under /playlists/
 * return that key's lines from the playlists map, Tune returns a station's streams, and Describe,
 * Search and Browse wrap their outlines in a head/body object whose title is the name of the
 * station given by id, or empty. Each "{base}" in those lines becomes getBaseUrl(), and Browse and
 * station links are built from it too, so every link points back at the free port picked at start.
 */
public class DirectoryServer extends NanoHTTPD {
    private final JsonObject data;

    public DirectoryServer(File dataFile) throws IOException {
        super("127.0.0.1", 0);
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> query = session.getParms();
        String path = session.getUri();
        if (path.startsWith("/playlists/")) {
            JsonArray lines = data.getAsJsonObject("playlists").getAsJsonArray(path.substring("/playlists/".length()));
            if (lines == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no playlist");
            return newFixedLengthResponse(Response.Status.OK, path.contains(".pls") ? "audio/x-scpls" : "audio/x-mpegurl", lines(lines));
        }
        JsonObject station = query.containsKey("id") ? find(data.getAsJsonArray("stations"), "guide_id", query.get("id")) : null;
        JsonArray body = new JsonArray();
        switch (path) {
            case "/Tune.ashx":
                if (station == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no station");
                return newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl", lines(station.getAsJsonArray("streams")));
            case "/Describe.ashx":
                if (station != null) body.add(describe(station));
                break;
            case "/Search.ashx":
                String words = query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                for (JsonElement s : data.getAsJsonArray("stations"))
                    if (!words.isEmpty() && text(s.getAsJsonObject(), "name").toLowerCase(Locale.ROOT).contains(words))
                        body.add(outline(s.getAsJsonObject()));
                break;
            case "/Browse.ashx":
                // Without an id the root: the top categories. A category lists its sub-categories as links and
                // its stations as one group.
                JsonObject category = findCategory(data.getAsJsonArray("categories"), query.get("id"));
                if (category == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no category");
                if (category.has("categories")) {
                    for (JsonElement c : category.getAsJsonArray("categories")) {
                        JsonObject link = new JsonObject();
                        link.addProperty("element", "outline");
                        link.addProperty("type", "link");
                        link.addProperty("text", text(c.getAsJsonObject(), "text"));
                        link.addProperty("key", text(c.getAsJsonObject(), "key"));
                        link.addProperty("URL", getBaseUrl() + "/Browse.ashx?id=" + text(c.getAsJsonObject(), "id"));
                        body.add(link);
                    }
                }
                if (category.has("stations") && category.getAsJsonArray("stations").size() > 0) {
                    JsonObject group = new JsonObject();
                    group.addProperty("element", "outline");
                    group.addProperty("text", "Stations");
                    group.addProperty("key", "stations");
                    JsonArray children = new JsonArray();
                    for (JsonElement id : category.getAsJsonArray("stations")) {
                        JsonObject s = find(data.getAsJsonArray("stations"), "guide_id", id.getAsString());
                        if (s != null) children.add(outline(s));
                    }
                    group.add("children", children);
                    body.add(group);
                }
                break;
            default:
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown call");
        }
        JsonObject head = new JsonObject();
        head.addProperty("title", station != null ? text(station, "name") : "");
        head.addProperty("status", "200");
        JsonObject result = new JsonObject();
        result.add("head", head);
        result.add("body", body);
        return newFixedLengthResponse(Response.Status.OK, "application/json", result.toString());
    }

    private JsonObject describe(JsonObject station) {
        JsonObject item = new JsonObject();
        for (String name : new String[] {"guide_id", "name", "slogan", "frequency", "genre_name", "logo", "location", "url"})
            if (station.has(name)) item.add(name, station.get(name));
        return item;
    }

    private JsonObject outline(JsonObject station) {
        JsonObject item = new JsonObject();
        item.addProperty("element", "outline");
        item.addProperty("type", "audio");
        item.addProperty("text", text(station, "name"));
        item.addProperty("guide_id", text(station, "guide_id"));
        item.addProperty("URL", getBaseUrl() + "/Tune.ashx?id=" + text(station, "guide_id"));
        for (String name : new String[] {"bitrate", "formats", "logo"})
            if (station.has(name)) item.add(name.equals("logo") ? "image" : name, station.get(name));
        if (station.has("slogan")) item.add("subtext", station.get("slogan"));
        return item;
    }

    private String lines(JsonArray lines) {
        StringBuilder text = new StringBuilder();
        for (JsonElement line : lines) text.append(line.getAsString().replace("{base}", getBaseUrl())).append('\n');
        return text.toString();
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }

    private static JsonObject find(JsonArray array, String name, String value) {
        for (JsonElement e : array)
            if (value.equals(text(e.getAsJsonObject(), name))) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject findCategory(JsonArray categories, String id) {
        if (id == null) {
            JsonObject root = new JsonObject();
            root.add("categories", categories);
            return root;
        }
        for (JsonElement e : categories) {
            JsonObject c = e.getAsJsonObject();
            if (id.equals(text(c, "id"))) return c;
            JsonObject found = c.has("categories") ? findCategory(c.getAsJsonArray("categories"), id) : null;
            if (found != null) return found;
        }
        return null;
    }
}

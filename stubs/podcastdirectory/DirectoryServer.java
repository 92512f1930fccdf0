// Replacement for the podcast directory web service that unnamed.PodcastDirectory calls (the program names no
// address for it, and none can be reached here): serves GET ?term=… (the podcasts whose title or author holds the
// words) and ?category=<genre id> (the podcasts with that id among their genreIds), each with &offset=&limit=, as
// {"results":[…]} on 127.0.0.1, from a data file {"podcasts":[…]} that lists the podcasts in the keys the program
// reads (collectionName, feedUrl, artistName, artworkUrl600, description). Point the setting PodcastDirectoryUrl
// at getBaseUrl().
package podcastdirectory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class DirectoryServer extends NanoHTTPD {
    private final JsonArray podcasts;

    public DirectoryServer(File dataFile) throws IOException {
        super("127.0.0.1", 0);
        podcasts = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("podcasts");
        start(SOCKET_READ_TIMEOUT, true);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> query = session.getParms();
        String term = query.get("term");
        String category = query.get("category");
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : Integer.MAX_VALUE;
        JsonArray results = new JsonArray();
        int found = 0;
        for (JsonElement element : podcasts) {
            JsonObject podcast = element.getAsJsonObject();
            boolean matches;
            if (term != null) {
                String text = podcast.get("collectionName").getAsString() + " "
                        + (podcast.has("artistName") ? podcast.get("artistName").getAsString() : "");
                matches = text.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT));
            } else {
                matches = category != null && podcast.has("genreIds") && podcast.getAsJsonArray("genreIds").contains(new JsonPrimitive(category));
            }
            if (matches && found++ >= offset && results.size() < limit) results.add(podcast);
        }
        JsonObject body = new JsonObject();
        body.add("results", results);
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }
}

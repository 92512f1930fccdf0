package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of a cloud drive's change list: the files added or changed, the ids removed, the
 * folders seen so far (id to name and parent id), the change to resume from and the next page.
 */
public class BaseChangeSet<F, C> {
    public String nextPageToken;
    public C changeId;
    public HashMap<String, Pair<String, String>> parentMap;
    public List<F> files = new ArrayList<F>();
    public List<String> removedIds = new ArrayList<String>();

    public boolean hasNextPage() {
        return nextPageToken != null;
    }

    /**
     * The path of folder id, its ancestors' names joined by "/". The walk stops at the root folder
     * (no parent and named rootName), which the path leaves out, or at a folder not known yet.
     * Null for the root itself or an unknown folder.
     */
    public String lookup(String id, String rootName) {
        return folderPath(parentMap, id, rootName);
    }

    static String folderPath(Map<String, Pair<String, String>> folders, String id, String rootName) {
        String path = null;
        while (id != null && folders != null) {
            Pair<String, String> folder = folders.get(id);
            if (folder == null || (folder.second == null && folder.first.equals(rootName))) {
                break;
            }
            path = path == null ? folder.first : folder.first + "/" + path;
            id = folder.second;
        }
        return path;
    }
}

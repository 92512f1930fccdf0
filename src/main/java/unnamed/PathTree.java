package unnamed;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One page of a delta listing: the files added or changed, the ids removed, the folders seen so
 * far (id to name and parent id, or to a full path and null), the token to resume from and the
 * link to the next page.
 */
public class PathTree<F, C> {
    public String nextLink;
    public C deltaToken;
    public HashMap<String, Pair<String, String>> folders;
    public List<F> files = new ArrayList<F>();
    public List<String> removedIds = new ArrayList<String>();

    public boolean hasNextPage() {
        return nextLink != null;
    }

    /** The folder path of id; see BaseChangeSet.lookup. */
    public String resolvePath(String id, String rootName) {
        return BaseChangeSet.folderPath(folders, id, rootName);
    }
}

package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A playlist as it is kept in the cloud: its name, dates (epoch ms), owner, trashed flag and items.
 * Public fields, so that the cloud clients can fill it by field name.
 */
public class CloudPlaylist {
    public String owner;
    public String name;
    public Long dateCreated;
    public Long dateModified;
    public Boolean trashed;
    public List<PlaylistItem> items = new ArrayList<>();

    /** The fields as the cloud document stores them; items become maps of s and f. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        if (owner != null) map.put("owner", owner);
        map.put("name", name);
        map.put("dateCreated", dateCreated);
        map.put("dateModified", dateModified);
        List<Map<String, Object>> list = new ArrayList<>();
        for (PlaylistItem item : items) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("s", item.s);
            entry.put("f", item.f);
            list.add(entry);
        }
        map.put("items", list);
        return map;
    }
}

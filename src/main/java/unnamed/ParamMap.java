package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The query parameters of a request, kept in the order they were put.
 */
public class ParamMap<K, V> extends LinkedHashMap<K, V> {
    public static <K, V> ParamMap<K, V> create() {
        return new ParamMap<K, V>();
    }

    public void removeParam(K key) {
        remove(key);
    }

    public List<Map.Entry<K, V>> entryList() {
        return new ArrayList<Map.Entry<K, V>>(entrySet());
    }
}

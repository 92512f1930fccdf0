package unnamed;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/** Writes a map as one list element holding an item element per entry, sorted by name. */
public final class XmlPropertyWriter {
    /** Writes {@code <listTag><itemTag name="key">value</itemTag>…</listTag>}. */
    public static void writeProperties(Map<String, String> properties, String listTag, String itemTag,
                                       XmlSerializer serializer) throws IOException {
        serializer.startTag(null, listTag);
        for (Map.Entry<String, String> entry : new TreeMap<>(properties).entrySet()) {
            serializer.startTag(null, itemTag);
            serializer.attribute(null, "name", entry.getKey());
            serializer.text(entry.getValue());
            serializer.endTag(null, itemTag);
        }
        serializer.endTag(null, listTag);
    }
}

/*
 * Immutable pair of a string key and a string value.
 */
package unnamed;

public class NameValuePair {
    public final String key;
    public final String value;

    public NameValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

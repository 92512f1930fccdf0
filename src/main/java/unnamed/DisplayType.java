/*
 * Display kinds, each carrying a fixed label string that toString returns instead of the constant
 * name.
 */
package unnamed;

public enum DisplayType {
    HTML_DISPLAY("htmlDisplay"),
    NATIVE_DISPLAY("nativeDisplay"),
    VIDEO("video");

    private final String name;

    DisplayType(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}

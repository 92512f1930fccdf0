/*
 * Holds one SharedState created when the class loads and returns that same instance on every call.
 */
package unnamed;

public final class SharedInstanceHolder {
    public static final SharedState sharedInstance = new SharedState();

    public static SharedState getSharedInstance() {
        SharedState result = sharedInstance;
        return result;
    }
}

/*
 * Callback contract with two operations: clear, and handle for a SessionResult.
 */
package unnamed;

public interface SessionCallback {
    void clear();
    void handle(SessionResult result);
}

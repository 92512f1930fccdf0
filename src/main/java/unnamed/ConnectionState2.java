/*
 * Lists the six states a connection moves through, from Initial to Backoff.
 */
package unnamed;

public enum ConnectionState2 {
    Initial,
    Starting,
    Open,
    Healthy,
    Error,
    Backoff
}

/*
 * Receives three kinds of notice: an event, a reset, and a result.
 */
package unnamed;

public interface ArtistCallback {
    void onEvent(CallbackEvent event);

    void onReset();

    void onResult(CallbackResult result);
}

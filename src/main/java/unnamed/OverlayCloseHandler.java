/*
 * Notifies the overlay listener, if one is set, then closes the primary overlay or, when that is
 * null, the secondary one; if neither exists it only logs.
 */
package unnamed;

import java.util.Map;

public final class OverlayCloseHandler implements GmsgHandler {
    @Override
    public final void onGmsg(Object obj, Map map) {
        // obj must be an AdOverlay, or this cast throws ClassCastException.
        AdOverlay adOverlay = (AdOverlay) obj;
        if (adOverlay.getOverlayListener() != null) {
            adOverlay.getOverlayListener().notifyClosed();
        }
        Overlay overlay = adOverlay.getOverlay();
        if (overlay != null) {
            overlay.close();
            return;
        }
        Overlay secondaryOverlay = adOverlay.getSecondaryOverlay();
        if (secondaryOverlay != null) {
            secondaryOverlay.close();
            return;
        }
        ClientLog.log("A GMSG tried to close something that wasn't an overlay.");
    }
}

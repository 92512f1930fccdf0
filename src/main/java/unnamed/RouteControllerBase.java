package unnamed;

import android.content.Context;

/**
 * Base of the controllers of the app's own routes: the remote-playback requests sent to the route
 * (BaseRouteController) reach the subclass as onPlay/onPause/onResume/onSeek/onStop, and the
 * subclass fills in the playing item's state in onGetStatus.
 */
public abstract class RouteControllerBase extends BaseRouteController implements SessionStore.Player {
    public final String routeId;

    public RouteControllerBase(Context context, String routeId) {
        super(context, routeId);
        this.routeId = routeId;
        this.sessionManager.setPlayer(this);
    }

    /** The device's state changed: the sender hears the playing item's new status. */
    public void notifyStatusChanged() {
        this.sessionManager.updateStatus();
    }
}

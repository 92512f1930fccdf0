/*
 * Handles the result of connecting an AirTunes route. On success, a pairable route that is already
 * paired is authenticated next through RouteAuthCallback, a pairable unpaired route gets its item
 * state forwarded with false, and a route that needs no pairing gets the current item forwarded. A
 * failed connect is logged and forwarded to the activity as an error.
 */
package com.valreVel.cloudPlayer;

import androidx.mediarouter.media.MediaRouter;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import androidx.core.content.ContextCompat;

import unnamed.AirTunesProvider;
import unnamed.RouteLog;

public class RouteConnectCallback implements FutureCallback<Void> {
    public final AirTunesProvider airTunes;
    public final CastRouteCallback castCallback;
    public final MediaRouter.RouteInfo route;

    public RouteConnectCallback(CastRouteCallback castCallback, AirTunesProvider airTunes, MediaRouter.RouteInfo route) {
        this.castCallback = castCallback;
        this.airTunes = airTunes;
        this.route = route;
    }

    @Override
    public void onSuccess(Void v) {
        if (this.airTunes.isPairable(this.route)) {
            if (this.airTunes.isPaired(this.route)) {
                // Authentication also completes on the main executor, where RouteAuthCallback
                // decides between forwarding the item, the state, or the error.
                Futures.addCallback(this.airTunes.authenticateRoute(this.route), new RouteAuthCallback(this), ContextCompat.getMainExecutor(this.castCallback.activity));
            } else {
                BasePlayerActivity.forwardItemState(this.castCallback.activity, this.route, false);
            }
        } else {
            BasePlayerActivity.forwardCurrentItem(this.castCallback.activity, this.route);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        RouteLog.error("BasePlayerActivity", "t1 error", t);
        BasePlayerActivity.forwardItemError(this.castCallback.activity, this.route, t);
    }
}

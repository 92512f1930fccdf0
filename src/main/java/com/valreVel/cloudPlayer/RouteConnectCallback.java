package com.valreVel.cloudPlayer;

import unnamed.AirTunesProvider;
import unnamed.DirectExecutor;
import unnamed.FutureUtils;
import unnamed.PlaybackRegistry;
import unnamed.ResultCallback;
import unnamed.RouteLog;

/**
 * Result of connecting an AirTunes route. A protected route with stored credentials authenticates
 * next, and one without forwards a false item state. Unprotected routes get the current item
 * straight away.
 */
public class RouteConnectCallback implements ResultCallback<Void> {
    public final AirTunesProvider airTunes;
    public final CastRouteCallback castCallback;
    public final PlaybackRegistry.RouteInfo route;

    public RouteConnectCallback(CastRouteCallback castCallback, AirTunesProvider airTunes, PlaybackRegistry.RouteInfo route) {
        this.castCallback = castCallback;
        this.airTunes = airTunes;
        this.route = route;
    }

    @Override
    public void onSuccess(Void v) {
        if (this.airTunes.isProtected(this.route)) {
            if (this.airTunes.hasCredentials(this.route)) {
                FutureUtils.addCallback(this.airTunes.authenticate(this.route), new RouteAuthCallback(this), DirectExecutor.INSTANCE);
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

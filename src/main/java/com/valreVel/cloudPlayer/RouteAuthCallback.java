/*
 * Finishes AirTunes setup after authentication of a paired route. Success forwards the current
 * item; a failure that asks for authentication forwards the item state with false, and any other
 * failure is logged and forwarded as an error.
 */
package com.valreVel.cloudPlayer;

import com.valreVel.media.RTSPClient;

import com.google.common.util.concurrent.FutureCallback;

import unnamed.RouteLog;

public class RouteAuthCallback implements FutureCallback<Void> {
    public final RouteConnectCallback connectCallback;

    public RouteAuthCallback(RouteConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
    }

    @Override
    public void onSuccess(Void v) {
        BasePlayerActivity.forwardCurrentItem(this.connectCallback.castCallback.activity, this.connectCallback.route);
    }

    @Override
    public void onFailure(Throwable t) {
        // A request for authentication is not reported as an error; it takes the same path as an
        // unpaired route in RouteConnectCallback.
        if (t instanceof RTSPClient.AuthRequiredException) {
            BasePlayerActivity.forwardItemState(this.connectCallback.castCallback.activity, this.connectCallback.route, false);
            return;
        }
        RouteLog.error("BasePlayerActivity", "t2 error", t);
        BasePlayerActivity.forwardItemError(this.connectCallback.castCallback.activity, this.connectCallback.route, t);
    }
}

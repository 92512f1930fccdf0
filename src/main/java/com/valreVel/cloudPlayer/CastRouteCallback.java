/*
 * Reacts to the user choosing a media route: it drops one outside provider, blocks radio on routes
 * that cannot carry live audio, and sends locked routes back to the default route with an upgrade
 * or store screen. Open routes get the current item forwarded at once, except AirTunes routes,
 * which connect asynchronously through RouteConnectCallback and RouteAuthCallback on the main
 * thread before anything is forwarded.
 */
package com.valreVel.cloudPlayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.helpers.RadioTimeHelper;

import androidx.mediarouter.media.MediaRouter;

import com.google.common.util.concurrent.Futures;
import androidx.core.content.ContextCompat;

import unnamed.AirTunesProvider;
import unnamed.FireTvRouteProvider;
import unnamed.PlatinumMediaRouteProvider;
import unnamed.PremiumUtils;
import unnamed.RyOSRouteProvider;

public class CastRouteCallback extends MediaRouter.Callback {
    public final BasePlayerActivity activity;

    public CastRouteCallback(BasePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProviderAdded(MediaRouter registry, MediaRouter.ProviderInfo info) {
        // Providers from the "airplay.android" package are removed as soon as they register, so
        // their routes never appear.
        if ("airplay.android".equals(info.getPackageName())) {
            registry.removeProvider(info.getProviderInstance());
        }
    }

    @Override
    public void onRouteAdded(MediaRouter registry, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteChanged(MediaRouter registry, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteRemoved(MediaRouter registry, MediaRouter.RouteInfo route) {
    }

    @Override
    public void onRouteSelected(MediaRouter registry, MediaRouter.RouteInfo route) {
        Context appContext = this.activity.getApplicationContext();
        ComponentName component = route.getProvider().getComponentName();
        // Each route type is found by comparing the route provider's component with the app's own
        // provider classes; Google Cast is matched by class name suffix instead.
        boolean isAirtunesComponent = component.equals(new ComponentName(appContext, AirTunesProvider.class));
        boolean isRyOSComponent = component.equals(new ComponentName(appContext, RyOSRouteProvider.class));
        boolean isNSDComponent = component.equals(new ComponentName(appContext, PlatinumMediaRouteProvider.class));
        boolean isFireTVComponent = component.equals(new ComponentName(appContext, FireTvRouteProvider.class));
        boolean isGoogleCastComponent = component.getClassName().endsWith(".CastMediaRouteProviderService");
        boolean isRadioPlaying = (this.activity.playerService != null ? this.activity.playerService.getPlayQueue() : null) instanceof RadioTimeHelper.RadioPlayQueue;
        boolean showUpgrade = false;
        // This check runs before the premium checks: radio on a route other than AirTunes or
        // Google Cast that lacks LIVE_AUDIO falls back to the default route with a long toast
        // centred on screen (17).
        if (isRadioPlaying && !isAirtunesComponent && !isGoogleCastComponent && !route.supportsControlCategory("android.media.intent.category.LIVE_AUDIO")) {
            registry.selectRoute(registry.getDefaultRoute());
            Toast radioToast = Toast.makeText(appContext, R.string.casting_radio, 1);
            radioToast.setGravity(17, 0, 0);
            radioToast.show();
            return;
        }
        // showWall is true for AirTunes, Google Cast, RyOS or NSD routes without the casting
        // unlock, or for Fire TV without its own unlock.
        boolean showWall = (isAirtunesComponent || isGoogleCastComponent || isRyOSComponent || isNSDComponent) && !PremiumUtils.isCastingUnlocked(appContext)
                || isFireTVComponent && !PremiumUtils.isFireTvUnlocked(appContext);
        // In debug builds Google Cast needs the Chromecast unlock, RyOS is never blocked, and
        // AirTunes or NSD use showWall only when AirPlay is locked; for example, an NSD route with
        // AirPlay unlocked plays even with casting locked.
        if (App.IS_DEBUG) {
            if (isGoogleCastComponent) {
                showUpgrade = !PremiumUtils.isChromecastUnlocked(appContext);
            } else if (!isRyOSComponent && (!isAirtunesComponent && !isNSDComponent || !PremiumUtils.isAirPlayUnlocked(appContext))) {
                showUpgrade = showWall;
            }
        } else {
            showUpgrade = showWall;
        }
        // A locked route falls back to the default route and offers the purchase instead.
        if (showUpgrade) {
            registry.selectRoute(registry.getDefaultRoute());
            if (isFireTVComponent) {
                this.activity.showUpgrade("firetv");
            } else if (isGoogleCastComponent) {
                this.activity.showUpgrade("chromecast");
            } else {
                Intent store = new Intent(appContext, StoreActivity.class);
                this.activity.startActivity(store);
            }
            return;
        }
        // Every unlocked route but AirTunes gets the current item straight away.
        if (!isAirtunesComponent) {
            BasePlayerActivity.forwardCurrentItem(this.activity, route);
            return;
        }
        AirTunesProvider provider = (AirTunesProvider) route.getProvider().getProviderInstance();
        // Connecting is asynchronous; the result arrives on the activity's main executor in
        // RouteConnectCallback.
        Futures.addCallback(provider.connectRoute(route), new RouteConnectCallback(this, provider, route), ContextCompat.getMainExecutor(this.activity));
    }

    @Override
    public void onRouteUnselected(MediaRouter registry, MediaRouter.RouteInfo route) {
    }
}

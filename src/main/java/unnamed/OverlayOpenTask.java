/*
 * When run, calls ClientHelper.overlays() and then opens the overlay described by the stored
 * parcel, passing the value returned by zzbwk.a for the owner and true.
 */
package unnamed;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.internal.ads.zzbwk;

public final class OverlayOpenTask implements Runnable {
    public final zzbwk owner;
    public final AdOverlayInfoParcel overlayInfo;

    public OverlayOpenTask(zzbwk owner, AdOverlayInfoParcel overlayInfo) {
        this.owner = owner;
        this.overlayInfo = overlayInfo;
    }

    @Override
    public final void run() {
        ClientHelper.overlays();
        OverlayLauncher.open(zzbwk.a(owner), overlayInfo, true);
    }
}

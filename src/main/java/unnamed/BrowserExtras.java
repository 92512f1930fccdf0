package unnamed;

import android.os.Bundle;

/** The media browser extras that tell clients (Auto, Wear) how to show the browse tree. */
public final class BrowserExtras {
    private BrowserExtras() {}

    public static void apply(Bundle extras, boolean searchSupported, boolean contentStyleSupported, boolean slotReservation) {
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", searchSupported);
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", contentStyleSupported);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE", slotReservation);
    }
}

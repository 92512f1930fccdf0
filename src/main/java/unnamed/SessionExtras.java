package unnamed;

import android.os.Bundle;

/** The media session extras that keep room for the skip buttons in clients' transport bars. */
public final class SessionExtras {
    private SessionExtras() {}

    public static void apply(Bundle extras, boolean reserveSkipToPrevious, boolean reserveSkipToNext) {
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", reserveSkipToPrevious);
        extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", reserveSkipToNext);
        extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", reserveSkipToPrevious);
        extras.putBoolean("android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", reserveSkipToNext);
    }
}

package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The player bar's play/pause button icon, which turns into a second icon (the queue button) while
 * the player sheet opens: progress 0 shows only the play/pause icon, 1 only the other one. The
 * image level (0 paused, 1 playing) reaches the play/pause icon.
 */
public class PlayPauseDrawable extends LayerDrawable {

    public PlayPauseDrawable(Resources resources, int playPauseRes, Drawable other) {
        super(new Drawable[]{resources.getDrawable(playPauseRes, null).mutate(), other});
        setProgress(0F);
    }

    public void setProgress(float progress) {
        int alpha = Math.round(Math.max(0F, Math.min(1F, progress)) * 255F);
        getDrawable(0).setAlpha(255 - alpha);
        getDrawable(1).setAlpha(alpha);
        invalidateSelf();
    }
}

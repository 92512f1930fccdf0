/*
 * Binds one list row or grid card of a RecyclerView: the constructor inflates the layout, finds
 * the title, subtitle, artwork and button views and themes the row background, while loadImage
 * fills the artwork from ArtworkCache. A cached drawable is shown at once. Otherwise an async
 * request is made, and onArtworkLoaded applies its result only if the holder is still at the
 * layout position recorded when the request began. setArtworkDrawable marks each replaced
 * CachedBitmapDrawable as not loaded, and setRippleColor switches the press ripple between black
 * and white depending on whether there is artwork.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayerPro.R;
import com.valreVel.cloudPlayer.ArtworkCache;
import com.valreVel.cloudPlayer.ArtworkCache.CachedBitmapDrawable;
import com.valreVel.cloudPlayer.ArtworkCache.Cancelable;
import com.valreVel.cloudPlayer.SettingsUtils;
import com.valreVel.widget.CheckableImageView;

/**
 * Abstract, so each concrete holder fixes T and how an item is shown; this base class holds the
 * views and does the artwork loading.
 */
public abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {
    /**
     * Host of the ripple background; findViewById gives null when the layout has no view with this
     * id, and setRippleColor allows for that.
     */
    public final View clickTarget;
    public final TextView title;
    public final TextView subtitle;
    public final ImageView overflowButton;
    public final ImageView playIndicator;
    public final CheckableImageView artwork;
    public final View dragHandle;
    public T item;
    /**
     * Only the async branch of loadImage writes this, so a cache hit or a null path leaves any
     * earlier request here unchanged.
     */
    public Cancelable loadRequest;

    public void setItem(final T t) {
        this.item = t;
    }

    public final Cancelable getLoadRequest() {
        return this.loadRequest;
    }

    public final View getDragHandle() {
        return this.dragHandle;
    }

    public final CheckableImageView getArtwork() {
        return this.artwork;
    }

    public final T getItem() {
        return this.item;
    }

    public final TextView getTitle() {
        return this.title;
    }

    public final TextView getSubtitle() {
        return this.subtitle;
    }

    public final ImageView getOverflowButton() {
        return this.overflowButton;
    }

    public final ImageView getPlayIndicator() {
        return this.playIndicator;
    }

    public final void loadImage(final String s) {
        if (s == null) {
            this.setRippleColor(ViewCompat.MEASURED_STATE_MASK);
            this.clearArtwork();
        }
        else {
            this.setRippleColor(-1);
            final String string = "file://" + s;
            final CachedBitmapDrawable cached = ArtworkCache.peekInstance().getCached(string, 0);
            if (cached != null) {
                // A cache hit is set synchronously, with no fade-in.
                this.setArtworkDrawable(cached);
            }
            else {
                // The position is captured before the request so the callback can tell whether the
                // holder has been rebound since; an IntRef is used because the lambda can only
                // capture effectively final locals.
                final kotlin.jvm.internal.Ref.IntRef positionRef = new kotlin.jvm.internal.Ref.IntRef();
                positionRef.element = this.getLayoutPosition();
                this.loadRequest = ArtworkCache.peekInstance().requestArtwork(string, 0, drawable -> onArtworkLoaded(this, positionRef, drawable));
            }
        }
    }

    public final void setLoadRequest(final Cancelable loadRequest) {
        this.loadRequest = loadRequest;
    }

    public void clearArtwork() {
        this.setArtworkDrawable(null);
    }

    /**
     * Returns early when the same drawable is already set, so a drawable that is applied again is
     * not marked not loaded. Otherwise the old drawable is replaced first and then, if it came
     * from the cache, marked not loaded.
     */
    public final void setArtworkDrawable(final Drawable drawable) {
        final Drawable drawable2 = this.artwork.getDrawable();
        if (drawable2 == drawable) {
            return;
        }
        this.artwork.setImageDrawable(drawable);
        if (drawable2 instanceof CachedBitmapDrawable) {
            ((CachedBitmapDrawable)drawable2).setLoaded(false);
        }
    }

    /**
     * Does nothing below API 21, where RippleDrawable does not exist, or when the click view has
     * no ripple background.
     */
    public final void setRippleColor(final int n) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Drawable background;
        if (this.clickTarget == null) {
            background = null;
        }
        else {
            background = this.clickTarget.getBackground();
        }
        if (background instanceof RippleDrawable) {
            ((RippleDrawable)background).mutate();
            ((RippleDrawable)background).setColor(new ColorStateList(new int[][] { { 16842910 } }, new int[] { n }));
        }
    }

    /**
     * Default-argument constructor: when mask has the 4 bit set, the passed b2 is ignored and the
     * artwork is shown, e.g. mask 4 with b2 false still gives true.
     */
    public ItemViewHolder(final ViewGroup viewGroup, final boolean b, final boolean b2, final int mask, final kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this(viewGroup, b, (mask & 4) != 0 ? true : b2);
    }

    /**
     * b picks the list-row layout (true) or the card-grid layout (false); b2 only matters for list
     * rows, where it sets the artwork to visible (0) or gone (8).
     */
    public ItemViewHolder(final ViewGroup viewGroup, final boolean b, final boolean b2) {
        super(LayoutInflater.from(viewGroup.getContext()).inflate(b ? R.layout.list_item : R.layout.card_grid_item, viewGroup, false));

        this.clickTarget = this.itemView.findViewById(R.id.click);
        this.title = (TextView)this.itemView.findViewById(R.id.line1);
        this.subtitle = (TextView)this.itemView.findViewById(R.id.line2);
        this.playIndicator = (ImageView)this.itemView.findViewById(R.id.play_indicator);
        this.artwork = (CheckableImageView)this.itemView.findViewById(R.id.image);
        this.overflowButton = (ImageView)this.itemView.findViewById(R.id.overflow);
        this.dragHandle = this.itemView.findViewById(R.id.drag_handle);
        final Context context = this.itemView.getContext();
        // List rows get a themed selectable background and a tinted play indicator; grid cards
        // show the overflow button instead.
        if (b) {
            final ImageView playIndicator = this.playIndicator;
            this.artwork.setVisibility(b2 ? 0 : 8);
            final boolean darkTheme = SettingsUtils.isDarkTheme(context);
            final int themeColor = ThemeColors.getThemeColor(context, R.attr.containerBackground, ViewCompat.MEASURED_STATE_MASK);
            // The selected-state colour comes from the container background, through lighten on
            // dark themes and darken on light ones, each with factor 0.1.
            final int n = darkTheme ? ColorShades.lighten(themeColor, 0.1f) : ColorShades.darken(themeColor, 0.1f);
            final int maskColor = darkTheme ? -1 : ViewCompat.MEASURED_STATE_MASK;
            // The ripple colour is the mask colour at alpha 64 of 255, i.e. white or black at
            // about 25% opacity.
            final int n2 = androidx.core.graphics.ColorUtils.setAlphaComponent(maskColor, 64);
            if (Build.VERSION.SDK_INT >= 21) {
                // The selected state shows colour n, and every other state falls back to a fully
                // transparent drawable, because an empty state set matches everything; leaving the
                // selected state fades out over 800 ms.
                final StateListDrawable background = new StateListDrawable();
                background.addState(new int[] { 16842913 }, new ColorDrawable(n));
                final ColorDrawable transparent = new ColorDrawable(0);
                transparent.setAlpha(0);
                background.addState(new int[0], transparent);
                background.setExitFadeDuration(800);
                this.itemView.setBackground(new RippleDrawable(ColorStateList.valueOf(n2), background, new ColorDrawable(maskColor)));
            }
            else {
                // Below API 21 the background is built by ViewStyles from the same ripple and
                // selected colours.
                this.itemView.setBackground(ViewStyles.createBackground(0, n2, n));
            }
            if (playIndicator != null) {
                ViewStyles.setTint(playIndicator, context.getResources().getColor(R.color.play_indicator));
            }
        }
        else {
            this.overflowButton.setVisibility(0);
        }
        // Both layouts need the check icon and the overflow tint, so these steps run after the
        // branch.
        this.artwork.setCheckmarkDrawable(ArtworkCache.peekInstance().getCheckIcon());
        ViewStyles.setTint(this.overflowButton, context.getResources().getColor(R.color.overflow));
    }

    // Applies artwork delivered asynchronously; drops it if the holder has been rebound to another position meanwhile.
    public static final void onArtworkLoaded(final ItemViewHolder itemViewHolder, final kotlin.jvm.internal.Ref.IntRef position, final CachedBitmapDrawable drawable) {
        // A null result clears the artwork only if the holder is still at the requested position,
        // so a failed load cannot blank a row that now shows another item.
        if (drawable == null) {
            if (itemViewHolder.getLayoutPosition() == position.element) {
                itemViewHolder.clearArtwork();
            }
        }
        else if (itemViewHolder.getLayoutPosition() != position.element) {
            // A stale drawable is not shown but marked not loaded, just as setArtworkDrawable does
            // with a drawable it replaces.
            drawable.setLoaded(false);
        }
        else {
            // New artwork fades in from alpha 0 to 1 over 100 ms; cache hits in loadImage skip
            // this.
            itemViewHolder.artwork.setAlpha(0.0f);
            itemViewHolder.setArtworkDrawable(drawable);
            itemViewHolder.artwork.animate().alpha(1.0f).setDuration(100L);
        }
    }
}

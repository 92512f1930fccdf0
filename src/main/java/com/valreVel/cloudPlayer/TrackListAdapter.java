/*
 * A RecyclerView adapter base that binds cursor rows as track rows and shows or hides the
 * selection-mode controls: checkbox, optional drag handle and overflow button. The boolean given
 * at construction picks one of two ways to animate those controls: growing or shrinking the
 * checkbox's width, or sliding the row's views sideways. onCreateViewHolder records each
 * checkbox's width, and bindViewHolder uses it as the width target or slide distance. Animation
 * runs only when the inherited lastModifiedTime is under 250 ms old at bind time. The inherited
 * selectionMode, selectedIds and longClickDisabled decide which controls end up shown.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valreVel.androidPlayerPro.R;

import java.util.ArrayList;

import unnamed.DimensionUtils;
import unnamed.ViewStyles;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemViewHolder;

/**
 * Subclasses decide through hasDragHandle whether rows get a drag handle; everything else about
 * binding is shared here.
 */
public abstract class TrackListAdapter extends BaseItemAdapter<TrackListAdapter.TrackViewHolder> {
    /**
     * Keeps its own drag state flags so the drag-drop manager can read and set them.
     */
    public static class TrackViewHolder extends ItemViewHolder implements DraggableItemViewHolder {
        public final ImageView dragHandle;
        public final TextView trackNumber;
        public final ImageView playIndicator;
        /**
         * Read in onCreateViewHolder before any width change, so it keeps the laid-out checkbox
         * width even after width mode collapses the checkbox to zero.
         */
        public int checkBoxWidth;
        /**
         * Holds whatever setDragStateFlags last stored, and getDragStateFlags reads it back from
         * here.
         */
        public int position;

        public TrackViewHolder(View view) {
            super(view);
            dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            trackNumber = (TextView) view.findViewById(R.id.track_number);
            playIndicator = (ImageView) view.findViewById(R.id.play_indicator);

            // Both icons are tinted once per holder, so rebinding never needs to restore their
            // colour.
            Resources res = view.getContext().getResources();
            ViewStyles.setTint(dragHandle, res.getColor(R.color.overflow));
            ViewStyles.setTint(playIndicator, res.getColor(R.color.play_indicator));
        }

        /**
         * One state object per holder, updated on every setDragStateFlags call and handed out by
         * getDragState.
         */
        private final DraggableItemState dragState = new DraggableItemState();

        @Override
        public int getDragStateFlags() {
            // Returns the value that setDragStateFlags last wrote into position.
            return position;
        }

        @Override
        public void setDragStateFlags(int i) {
            // The flags go both into position and into dragState, so getDragStateFlags and
            // getDragState report the same flags.
            position = i;
            dragState.setFlags(i);
        }

        @Override
        public DraggableItemState getDragState() {
            return dragState;
        }
    }

    // Animates a view's layout width from startValue to endValue
    public static class WidthAnimation extends Animation {
        public View view = null;
        public int endValue = 0;
        public int startValue = 0;

        public WidthAnimation(View view, int startValue, int endValue) {
            this.view = view;
            this.endValue = endValue;
            this.startValue = startValue;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation truncated to an int; for example, start 0, end 48 at time 0.5
            // gives 0 + (int)(48 × 0.5) = 24.
            final int newValue = startValue + (int) ((endValue - startValue) * interpolatedTime);
            DimensionUtils.setWidth(view, newValue);
            // The width change only takes effect after a new layout pass, so one is requested on
            // every frame.
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework the view's bounds change while it runs.
            return true;
        }
    }

    /**
     * True animates the checkbox width; false slides the row's views with translationX animators.
     */
    public boolean useWidthAnimation = false;

    public TrackListAdapter(Context context, ItemListener itemListener, boolean widthmode) {
        super(context, itemListener);
        useWidthAnimation = widthmode;
    }

    /**
     * When false, the drag handle is never shown and adds nothing to the slide distance.
     */
    public abstract boolean hasDragHandle();

    @Override
    public void bindViewHolder(final TrackViewHolder holder, Cursor cursor) {
        super.bindCursorFlags(holder, cursor);

        final boolean hasDragHandle = hasDragHandle();
        // only animate when the selection mode changed just now
        boolean animate = (System.currentTimeMillis() - lastModifiedTime) < 250;

        // The slide distance covers the checkbox plus the row's left padding. With a handle it
        // also covers the handle's width: for example 48 + 16 + 24 = 88 px.
        int animationDelta = holder.checkBoxWidth + holder.itemView.getPaddingLeft();
        ArrayList<View> animationViews = null;
        // The list stays null unless sliding is in use; the only code that reads it runs under the
        // same animate and not-width-mode conditions.
        if (animate && !useWidthAnimation) {
            animationViews = new ArrayList<View>();
            animationViews.add(holder.container);
            // Only visible views are slid, so a hidden play indicator or track number gets no
            // animator.
            if (holder.playIndicator.getVisibility() == View.VISIBLE)
                animationViews.add(holder.playIndicator);
            if (holder.trackNumber.getVisibility() == View.VISIBLE)
                animationViews.add(holder.trackNumber);
            animationViews.add(holder.checkBox);
            if (hasDragHandle) {
                animationDelta += DimensionUtils.getWidth(holder.dragHandle);
                animationViews.add(holder.dragHandle);
            }
        }

        if (selectionMode) {
            holder.overflowButton.setVisibility(View.GONE);

            holder.checkBox.setChecked(selectedIds.contains(holder.getItemId()));
            // The controls are changed only on the switch from hidden to shown, so rebinding a row
            // that already shows its checkbox only updates the checked state.
            if (holder.checkBox.getVisibility() == View.GONE) {
                holder.checkBox.setVisibility(View.VISIBLE);
                if (hasDragHandle) {
                    holder.dragHandle.setVisibility(View.VISIBLE);
                }

                if (animate) {
                    if (hasDragHandle) {
                        // The handle starts fully transparent so the 150 ms fade-in begins from
                        // nothing.
                        holder.dragHandle.setAlpha(0);
                        holder.dragHandle.animate().alpha(1).setDuration(150);
                    }
                    if (useWidthAnimation) {
                        // The checkbox was collapsed to zero width at creation, so it grows from 0
                        // to the recorded width.
                        Animation anim = new WidthAnimation(holder.checkBox, 0, holder.checkBoxWidth);
                        anim.setDuration(150);
                        anim.setInterpolator(new DecelerateInterpolator());
                        holder.checkBox.startAnimation(anim);
                    } else {
                        ArrayList<Animator> animators = new ArrayList<Animator>();
                        for (View v : animationViews) {
                            // Each view starts shifted left by the slide distance and ends at its
                            // resting position.
                            animators.add(ObjectAnimator.ofFloat(v, "translationX", -animationDelta, 0));
                        }
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animators);
                        set.setDuration(150);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.start();
                    }
                } else {
                    // Without animation the final state is set at once; in width mode the checkbox
                    // must be given its full width because it was created at zero.
                    if (hasDragHandle)
                        holder.dragHandle.setAlpha(1);
                    if (useWidthAnimation)
                        DimensionUtils.setWidth(holder.checkBox, holder.checkBoxWidth);
                }
            }
        } else {
            // Outside selection mode the overflow button returns, unless long clicks are disabled.
            holder.overflowButton.setVisibility(longClickDisabled ? View.GONE : View.VISIBLE);
            // Nothing is done unless the checkbox is currently shown, so rows already in normal
            // mode are left alone.
            if (holder.checkBox.getVisibility() == View.VISIBLE) {
                if (animate) {
                    if (hasDragHandle) {
                        // The handle fades out and is set to GONE only when the fade ends, so it
                        // stays visible while fading.
                        Animation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(150);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                holder.dragHandle.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        holder.dragHandle.startAnimation(anim);
                    }
                    if (useWidthAnimation) {
                        // Shrinks the checkbox from its recorded width back to zero, which is the
                        // width a newly showing row expects.
                        Animation anim = new WidthAnimation(holder.checkBox, holder.checkBoxWidth, 0);
                        anim.setDuration(150);
                        anim.setInterpolator(new DecelerateInterpolator());

                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Hiding and unchecking wait until the shrink ends, so the
                                // checkbox stays visible while it shrinks.
                                holder.checkBox.setVisibility(View.GONE);
                                holder.checkBox.setChecked(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        holder.checkBox.startAnimation(anim);
                    } else {
                        ArrayList<Animator> animators = new ArrayList<Animator>();
                        for (View v : animationViews) {
                            // The reverse of the show slide: every view moves from rest to the
                            // left by the slide distance.
                            animators.add(ObjectAnimator.ofFloat(v, "translationX", 0, -animationDelta));
                        }
                        AnimatorSet set = new AnimatorSet();
                        set.playTogether(animators);
                        set.setDuration(150);
                        set.setInterpolator(new DecelerateInterpolator());
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // After the slide-out, the controls are hidden and every
                                // translation is reset to zero. This leaves the recycled row at
                                // rest for its next bind.
                                holder.dragHandle.setVisibility(View.GONE);
                                holder.checkBox.setVisibility(View.GONE);
                                holder.playIndicator.setTranslationX(0);
                                holder.trackNumber.setTranslationX(0);
                                holder.dragHandle.setTranslationX(0);
                                holder.container.setTranslationX(0);
                                holder.checkBox.setTranslationX(0);
                                holder.checkBox.setChecked(false);
                            }
                        });
                        set.start();
                    }
                } else {
                    // The non-animated path hides both controls and clears the check at once.
                    holder.dragHandle.setVisibility(View.GONE);
                    holder.checkBox.setVisibility(View.GONE);
                    holder.checkBox.setChecked(false);
                }
            }
        }
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View view = inflater.inflate(R.layout.list_item, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);

        // Must run before width mode sets the width to zero, or the recorded width would be zero
        // and nothing would ever show.
        holder.checkBoxWidth = DimensionUtils.getWidth(holder.checkBox);
        if (useWidthAnimation) {
            // move the margin into padding so the width can be animated from zero
            holder.checkBox.setPadding(0, 0, DimensionUtils.getRightMargin(holder.checkBox), 0);
            DimensionUtils.setRightMargin(holder.checkBox, 0);
            // A width of zero hides the checkbox's space at first; once the width animates back
            // up, the right padding recreates the gap the margin gave.
            DimensionUtils.setWidth(holder.checkBox, 0);
            // In width mode the thumbnail is made visible for every row.
            holder.thumbnail.setVisibility(View.VISIBLE);
        }

        // Listeners are attached once per created holder, not on every bind.
        bindClickListeners(holder, view);

        return holder;
    }
}

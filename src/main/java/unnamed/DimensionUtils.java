package unnamed;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Sizes, margins and paddings of views, in pixels.
 */
public class DimensionUtils {
    private static ViewGroup.MarginLayoutParams margins(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp : null;
    }

    public static void setBottomMargin(View view, int px) {
        ViewGroup.MarginLayoutParams lp = margins(view);
        if (lp != null && lp.bottomMargin != px) {
            lp.bottomMargin = px;
            view.setLayoutParams(lp);
        }
    }

    public static int getBottomMargin(View view) {
        ViewGroup.MarginLayoutParams lp = margins(view);
        return lp != null ? lp.bottomMargin : 0;
    }

    public static void setRightMargin(View view, int px) {
        ViewGroup.MarginLayoutParams lp = margins(view);
        if (lp != null && lp.rightMargin != px) {
            lp.rightMargin = px;
            view.setLayoutParams(lp);
        }
    }

    public static int getRightMargin(View view) {
        ViewGroup.MarginLayoutParams lp = margins(view);
        return lp != null ? lp.rightMargin : 0;
    }

    public static void setPaddingTop(View view, int px) {
        view.setPadding(view.getPaddingLeft(), px, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setHeight(View view, int px) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.height != px) {
            lp.height = px;
            view.setLayoutParams(lp);
        }
    }

    public static void setLayoutHeight(View view, int px) {
        setHeight(view, px);
    }

    public static void setWidth(View view, int px) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null && lp.width != px) {
            lp.width = px;
            view.setLayoutParams(lp);
        }
    }

    /** The width set in the layout, or the laid-out width for wrap/match. */
    public static int getWidth(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null && lp.width >= 0 ? lp.width : view.getWidth();
    }

    /** The height set in the layout, or the laid-out height for wrap/match. */
    public static int getViewHeight(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null && lp.height >= 0 ? lp.height : view.getHeight();
    }

    public static int getImageSize(ImageView view) {
        return Math.max(getWidth(view), getViewHeight(view));
    }

    /** The height the view wants with no limit. */
    public static int measureHeight(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }

    public static int getLeftOffset(View view) {
        return view.getLeft();
    }

    public static int getTextWidth(CharSequence text, Paint paint) {
        return (int) Math.ceil(paint.measureText(text, 0, text.length()));
    }

    /**
     * Grows the minimum width of a time label to its text with every digit as '0', so that the label keeps
     * its width while the digits change.
     */
    public static void adjustTextWidth(TextView view) {
        String text = view.getText().toString().replaceAll("[0-9]", "0");
        int width = getTextWidth(text, view.getPaint()) + view.getPaddingLeft() + view.getPaddingRight();
        if (width > view.getMinWidth())
            view.setMinWidth(width);
    }

    public static void updateTextWidth(TextView view) {
        adjustTextWidth(view);
    }

    /** The first view of the class in the group or its descendants, or null. */
    public static View findChildByClass(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child))
                return child;
            if (child instanceof ViewGroup) {
                View found = findChildByClass((ViewGroup) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}

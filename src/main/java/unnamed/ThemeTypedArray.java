/*
 * Wraps a TypedArray obtained from a Context and keeps the context so attribute values that
 * reference resources can be resolved through it. Most getters forward straight to the TypedArray.
 * Color state lists, drawables and fonts first look for a resource id and resolve that instead.
 * The caller owns the wrapped array and must call recycle once, after the last read.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

public class ThemeTypedArray {
	public final Context context;

	/**
	 * Created lazily by getFont and reused by later calls, so one instance must not serve getFont
	 * from several threads at once.
	 */
	public TypedValue themeValue;

	public final TypedArray typedArray;

	public ThemeTypedArray(Context context, TypedArray typedArray) {
		this.context = context;
		this.typedArray = typedArray;
	}

	public static ThemeTypedArray obtainStyled(Context context, int resId, int[] attrs) {
		return new ThemeTypedArray(context, context.obtainStyledAttributes(resId, attrs));
	}

	public static ThemeTypedArray obtainStyled(Context context, AttributeSet set, int[] attrs) {
		return new ThemeTypedArray(context, context.obtainStyledAttributes(set, attrs));
	}

	public static ThemeTypedArray obtainStyled(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
		return new ThemeTypedArray(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
	}

	public boolean getBoolean(int index, boolean defValue) {
		return typedArray.getBoolean(index, defValue);
	}

	public int getColor(int index, int defValue) {
		return typedArray.getColor(index, defValue);
	}

	public ColorStateList getColorStateList(int index) {
		// When the attribute references a resource, the list comes from lc.a. With no value, an
		// inline color (resource id 0) or a null from lc.a, the TypedArray's own getColorStateList
		// answers instead.
		if (typedArray.hasValue(index)) {
			int resourceId = typedArray.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList colorStateList = lc.a(context, resourceId);
				if (colorStateList != null) {
					return colorStateList;
				}
			}
		}

		return typedArray.getColorStateList(index);
	}

	public float getDimension(int index, float defValue) {
		return typedArray.getDimension(index, defValue);
	}

	public int getDimensionPixelOffset(int index, int defValue) {
		return typedArray.getDimensionPixelOffset(index, defValue);
	}

	public int getDimensionPixelSize(int index, int defValue) {
		return typedArray.getDimensionPixelSize(index, defValue);
	}

	public Drawable getDrawable(int index) {
		if (typedArray.hasValue(index)) {
			int resourceId = typedArray.getResourceId(index, 0);
			if (resourceId != 0) {
				// With a resource id, the result of lc.b is returned as is, even if null; the
				// TypedArray is asked only when there is no resource reference.
				return lc.b(context, resourceId);
			}
		}

		return typedArray.getDrawable(index);
	}

	public Drawable getDrawableOrNull(int index) {
		// Unlike getDrawable, an attribute without a resource reference yields null here rather
		// than any inline value.
		if (typedArray.hasValue(index)) {
			int resourceId = typedArray.getResourceId(index, 0);
			if (resourceId != 0) {
				return zb.b().d(context, resourceId, true);
			}
		}

		return null;
	}

	public float getFloat(int index, float defValue) {
		return typedArray.getFloat(index, defValue);
	}

	public Typeface getFont(int index, int style, ResourcesCompat.FontCallback fontCallback) {
		int resourceId = typedArray.getResourceId(index, 0);
		// An attribute that is missing or holds no resource reference yields no font.
		if (resourceId == 0) {
			return null;
		}

		if (themeValue == null) {
			themeValue = new TypedValue();
		}

		// The id, the reused TypedValue, the style and the callback all go to
		// ResourcesCompat.getFont, which produces the returned Typeface.
		return ResourcesCompat.getFont(context, resourceId, themeValue, style, fontCallback);
	}

	public int getInt(int index, int defValue) {
		return typedArray.getInt(index, defValue);
	}

	public int getInteger(int index, int defValue) {
		return typedArray.getInteger(index, defValue);
	}

	public int getLayoutDimension(int index, int defValue) {
		return typedArray.getLayoutDimension(index, defValue);
	}

	public int getResourceId(int index, int defValue) {
		return typedArray.getResourceId(index, defValue);
	}

	public String getString(int index) {
		return typedArray.getString(index);
	}

	public CharSequence getText(int index) {
		return typedArray.getText(index);
	}

	public CharSequence[] getTextArray(int index) {
		return typedArray.getTextArray(index);
	}

	public TypedArray getWrappedTypedArray() {
		return typedArray;
	}

	public boolean hasValue(int index) {
		return typedArray.hasValue(index);
	}

	public void recycle() {
		// Recycling hands the array back to the system, so no getter may be called afterwards.
		typedArray.recycle();
	}
}

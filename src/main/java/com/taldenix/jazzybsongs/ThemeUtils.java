/*
 * Reads colors and resource ids from a context's theme, and wraps a context in another theme. The
 * attribute lookups return 0 or the given fallback when the theme does not define the attribute.
 */
package com.taldenix.jazzybsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value, so data holds the color itself; an
        // unresolved attribute gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource an attribute of the theme points at, 0 when it has none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false stops at the reference, so data is the resource id; the type check turns
        // an inline value, such as a literal color, into 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
            ? value.data : 0;
    }

    static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    static int getTextColorPrimary(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    static int getTextColorSecondary(Context context, int fallback) {
        return getTextColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, fallback);
        // The TypedArray is recycled after the single read, so it is not used again.
        array.recycle();
        return color;
    }
}

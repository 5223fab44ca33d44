package com.velvevan.songs.lasthits;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, 0 when it gives none. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return (value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data);
    }

    /** The resource id the theme gives the attribute, 0 when it gives none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Unresolved, a reference holds the id it points at, such as a theme's.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return (value.type == TypedValue.TYPE_REFERENCE ? value.data : value.resourceId);
    }

    public static Context wrapTheme(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getAccentColor(Context context) {
        return getColor(context, R.attr.colorAccent);
    }

    /** The colour with its alpha scaled by the theme's disabledAlpha. */
    public static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;

        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            alpha = value.getFloat();
        }
        return ((int) (((color >>> 24) & 0xff) * alpha) << 24) | (color & 0x00ffffff);
    }
}

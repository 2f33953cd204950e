package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours for the player controls, taken from the theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme resource an attribute points at, or 0 when the theme has none. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int getBackgroundColor(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.colorBackground});
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /** Black on a light background, white on a dark one. */
    static int getContrastColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background)
                + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The base colour mixed half-way into the background. */
    static int getMutedColor(int background, int base) {
        return Color.rgb((Color.red(background) + Color.red(base)) / 2,
                (Color.green(background) + Color.green(base)) / 2,
                (Color.blue(background) + Color.blue(base)) / 2);
    }

    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}

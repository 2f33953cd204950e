package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;

/**
 * The app's theme and the label shown with it.
 */
final class AppTheme {

    private AppTheme() {
    }

    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's label; every theme of the app shows the same one. */
    static String getAppLabel(Context context, int themeId) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

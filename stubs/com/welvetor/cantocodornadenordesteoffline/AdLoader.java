package com.welvetor.cantocodornadenordesteoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the ad area stays
 * empty.
 */
final class AdLoader {

    private AdLoader() {
    }

    static void showContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    static void onActivityRestart() {
    }
}

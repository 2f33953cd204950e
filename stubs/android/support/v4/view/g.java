package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's obfuscated menu-item helper, which no package serves. It hands
 * on to the real MenuItem calls: b shows the item's action view (the refresh spinner), a hides it.
 */
public final class g {

    private g() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}

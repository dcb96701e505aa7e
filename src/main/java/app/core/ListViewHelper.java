/*
 * Static hooks, three of which ListPagingView's default methods call; the void ones have empty
 * bodies and getFooterView returns null.
 */
package app.core;

import android.view.View;

public abstract class ListViewHelper {
    public static View getFooterView(ListPagingView lpv) {
        return null;
    }

    public static void onStart(ListPagingView lpv) {
    }

    public static void onScrolled(ListPagingView lpv, int scrollDelta) {
    }

    public static void onPageChanged(ListPagingView lpv, int newIndex) {
    }
}

/*
 * Converts dp to pixels and reads the screen width in pixels, both from the given context's
 * current display metrics.
 */
package com.renronor.browser.app.support.helpers;

import android.content.Context;

public class ViewHelper {

    public static int dpToPx(Context context, int dp) {
        // Rounds rather than truncates: 3dp at density 1.5 gives 4.5, which becomes 5px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

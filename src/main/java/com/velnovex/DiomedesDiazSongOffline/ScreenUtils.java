package com.velnovex.DiomedesDiazSongOffline;

import android.content.Context;

/**
 * Screen measures for the song grid. A screen at least WIDE_LAYOUT_WIDTH_DP wide gets the wide
 * layout, and a grid there aims to fill that many dp with its requested columns.
 */
final class ScreenUtils {

    private static final int WIDE_LAYOUT_WIDTH_DP = 600;

    private ScreenUtils()
    {
    }

    static boolean isWideLayout(Context context)
    {
        return context.getResources().getConfiguration().screenWidthDp >= WIDE_LAYOUT_WIDTH_DP;
    }

    static int getTargetWidth(Context context)
    {
        // 600 dp at density 2.0 gives 1200 pixels, and at 1.5 gives 900; rounding settles
        // fractional results.
        return Math.round(WIDE_LAYOUT_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}

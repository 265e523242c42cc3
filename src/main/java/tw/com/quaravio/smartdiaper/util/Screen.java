/*
 * Converts dip to whole pixels by density: 3 dip at 1.5 gives 5.
 */
package tw.com.quaravio.smartdiaper.util;

import android.content.Context;

public class Screen {
    public static int convertDIPToPixels(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}

/*
 * Converts dp to pixels using the display density. dp2px adds a half before truncating, e.g. 1.3dp
 * at density 1.5 gives 1.95, which becomes 2.
 */
package app.common

import android.content.Context

object DensityUtils {

    /**
     * dp to whole pixels, rounded to the nearest: 10dp at density 2.0 gives 20.
     */
    fun dp2px(value: Number, context: Context): Int {
        return (dpToPx(value.toFloat(), context) + 0.5f).toInt()
    }

    fun dpToPx(value: Float, context: Context): Float {
        return value * context.resources.displayMetrics.density
    }
}

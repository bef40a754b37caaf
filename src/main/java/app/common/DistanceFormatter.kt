/*
 * Formats a distance in metres for display by truncating it, never rounding up: below 1000 it
 * gives at most one decimal and "m", otherwise whole kilometres.
 */
package app.common

import java.math.RoundingMode
import java.text.DecimalFormat

object DistanceFormatter {

    fun formatDistance(distanceMeters: Float): String {
        val numberFormat = DecimalFormat("#.#") // 最多保留 1 位小数
        // FLOOR with "#.#": 12.38 becomes "12.3m", 999.96 becomes "999.9m", and 5.0 becomes "5m".
        numberFormat.roundingMode = RoundingMode.FLOOR // ✅ 截断不进位

        return when {
            distanceMeters < 1000 -> {
                val formatted = numberFormat.format(distanceMeters.toBigDecimal())
                "${formatted}m"
            }

            else -> {
                // Example: 1999 becomes "1km".
                val km = (distanceMeters / 1000).toInt() // ✅ 整数截断
                "${km}km"
            }
        }
    }

}

/*
 * Geometry helpers. calculate answers a Flutter call with the ground distance between two
 * latitude/longitude points, which the platform's Location.distanceBetween computes.
 * calculateAngle turns two screen points into a direction in degrees.
 */
package plan

import android.content.Context
import android.location.Location
import io.flutter.plugin.common.MethodChannel
import kotlin.math.atan2

object DistanceCalculator {
    /**
     * Answers the straight-line distance in metres between the two points.
     */
    fun calculate(
        context: Context?,
        srcLat: Double,
        srcLng: Double,
        dstLat: Double,
        dstLng: Double,
        result: MethodChannel.Result
    ) {
        // distanceBetween writes the distance into element 0; one element is enough because only
        // the distance is read.
        val distance = FloatArray(1)
        Location.distanceBetween(srcLat, srcLng, dstLat, dstLng, distance)
        result.success(distance[0].toDouble())
    }

    /**
     * The direction from (x1, y1) to (x2, y2) in screen coordinates (y grows downwards), in
     * degrees from 0 up to 360: 0 to the right, 90 down, 180 to the left, 270 up.
     */
    fun calculateAngle(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        val degrees = Math.toDegrees(atan2((y2 - y1).toDouble(), (x2 - x1).toDouble()))
        // atan2 returns -180 to 180, and negative results are moved up by 360. Example: (0,0) to
        // (0,-10) gives atan2(-10, 0) = -90, which becomes 270, pointing up.
        return if (degrees < 0) degrees + 360 else degrees
    }
}

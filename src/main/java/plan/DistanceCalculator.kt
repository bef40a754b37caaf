package plan

import android.content.Context
import android.location.Location
import io.flutter.plugin.common.MethodChannel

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
        val distance = FloatArray(1)
        Location.distanceBetween(srcLat, srcLng, dstLat, dstLng, distance)
        result.success(distance[0].toDouble())
    }
}

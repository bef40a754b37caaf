/*
 * Converts GPS coordinates to GCJ-02 by adding an offset in two steps. First, transformLat and
 * transformLng give raw offsets from the point's distance to 105°E, 35°N. Then the ellipsoid's
 * curvature at that latitude turns those offsets into degrees. Only points inside a rough
 * longitude/latitude box are shifted.
 */
package top.brimetor.cf_location.util

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 to GCJ-02 (the offset coordinates used by maps in China). Points outside China keep
 * their WGS-84 coordinates.
 */
object GPSToGCJ {
    // Krasovsky 1940 ellipsoid: semi-major axis and eccentricity squared
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun outOfChina(lat: Double, lng: Double): Boolean {
        // A plain box, not a border. Example: lat 48.85, lng 2.35 has lng < 72.004, so it is out;
        // lat 39.9, lng 116.4 is inside.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271
    }

    /** Returns (latitude, longitude) in GCJ-02. */
    fun transformWGS84ToGCJ(lat: Double, lng: Double): DoubleArray {
        // Outside the box the input comes back unchanged, in a new array.
        if (outOfChina(lat, lng)) {
            return doubleArrayOf(lat, lng)
        }
        // Both helpers get (lng - 105, lat - 35) in that order, transformLat included.
        var dLat = transformLat(lng - 105.0, lat - 35.0)
        var dLng = transformLng(lng - 105.0, lat - 35.0)
        val radLat = lat / 180.0 * PI
        var magic = sin(radLat)
        // magic becomes 1 - e²·sin²(lat), the factor the curvature radii below depend on.
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        // The meridian radius A(1 - e²)/magic^1.5 turns the latitude offset into degrees; the next
        // line does the same for longitude with the parallel's radius, A/sqrt(magic)·cos(lat).
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return doubleArrayOf(lat + dLat, lng + dLng)
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}

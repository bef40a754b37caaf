/*
 * Checks CFMapUtil's helpers for bounds, centres and view icons, and how CFMapLocation parses and
 * orders coordinates.
 */
package top.brimetor.cf_mapview

import android.view.View
import com.amap.api.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CFMapUtilTest {

    @Test
    fun boundsTakeTheExtremesWhicheverWayThePointsCome() {
        // The points come south-east first, then north-west, yet the bounds take the largest and
        // smallest latitude and longitude either way.
        val bounds = CFMapUtil.instance.getLatLngBounds(LatLng(30.0, 121.0), LatLng(31.0, 120.0))
        assertEquals(listOf(31.0, 121.0, 30.0, 120.0), listOf(bounds.northeast.latitude, bounds.northeast.longitude,
            bounds.southwest.latitude, bounds.southwest.longitude))
        // Over the three points, latitude runs from -2 to 1 and longitude from 5 to 7.
        val around = CFMapUtil.instance.foundLatLngBoundsAmoungList(listOf(LatLng(1.0, 5.0), LatLng(-2.0, 7.0), LatLng(0.0, 6.0)))
        assertEquals(listOf(1.0, 7.0, -2.0, 5.0), listOf(around.northeast.latitude, around.northeast.longitude,
            around.southwest.latitude, around.southwest.longitude))
        // Both points lie on longitude 121, so the centre latitude is (1 + 31) / 2 = 16.
        assertEquals(mapOf("latitude" to 16.0, "longitude" to 121.0), CFMapUtil.instance.centerCoordinateForTwo(LatLng(1.0, 121.0), LatLng(31.0, 121.0)).toMap())
    }

    @Test
    fun viewIconsOnlyShrinkAndKeepTheirAspect() {
        // Builds a view whose minimum size is 200x100, turns it into an icon with the given scale
        // and optional fit box, and returns the icon's size.
        fun size(scale: Float, fitW: Float? = null, fitH: Float? = null) = View(RuntimeEnvironment.getApplication())
            .apply { minimumWidth = 200; minimumHeight = 100 }
            .let { CFMapUtil.instance.convertViewToBitmapDescriptorWithScale(it, scale, forecastWidth = fitW, forecastHeight = fitH) }
            .let { it.width to it.height }
        // A scale of 1.5 still gives 200x100, so the icon is not enlarged.
        assertEquals(200 to 100, size(1.5f))
        // A scale of 0.5 halves both sides.
        assertEquals(100 to 50, size(0.5f))
        // Fitting into 100x100 takes the tighter ratio, 100 / 200 = 0.5, giving 100x50 with the
        // aspect kept.
        assertEquals(100 to 50, size(1f, 100f, 100f))
    }

    @Test
    fun locationsParseOnlyDoubleCoordinatesAndSortByFixTime() {
        // An Int latitude is rejected, so the result is null.
        assertNull(CFMapLocation.locationWith(mapOf("latitude" to 30, "longitude" to 120.0)))
        val parsed = CFMapLocation.locationWith(mapOf("latitude" to 30.5, "longitude" to 120.0, "radius" to 5.0, "ts" to 7L))!!
        assertEquals(listOf(30.5, 120.0, 5.0, 0.0), listOf(parsed.latitude, parsed.longitude, parsed.radius, parsed.ts.toDouble()))
        // The entry with a string latitude is dropped. The others sort by ts, and the two with ts
        // 20 keep their input order, since sorted() is stable.
        val list = CFMapLocation.locationsWith(listOf(
            mapOf("latitude" to 1.0, "longitude" to 1.0, "ts" to 20), mapOf("latitude" to "x"),
            mapOf("latitude" to 2.0, "longitude" to 2.0, "ts" to 10), mapOf("latitude" to 3.0, "longitude" to 3.0, "ts" to 20)))
        assertEquals(listOf(2.0, 1.0, 3.0), list.sorted().map { it.latitude })
    }
}

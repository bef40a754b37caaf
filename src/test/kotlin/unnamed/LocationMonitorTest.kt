/*
 * Checks how LocationMonitor filters location fixes before passing them to a CFLocationListener.
 * Each test grants coarse location and initializes the monitor with the Robolectric application.
 * It then calls start with the listener, feeds fixes straight into the monitor's onLocationChanged
 * instead of through the system LocationManager, and calls stop. The listener records each
 * delivered fix as its latitude and the type string it came with. A single assertion on that list
 * shows which fixes passed, in what order, and how their coordinates were reported.
 */
package unnamed

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.brimetor.cf_location.core.CFLocationListener

@RunWith(RobolectricTestRunner::class)
class LocationMonitorTest {
    /**
     * JUnit builds a new test instance for every test, so this list starts empty in each one.
     */
    private val accepted = ArrayList<Pair<Double, String>>()
    private val listener = object : CFLocationListener {
        override fun onLocationChanged(location: Location, type: String) {
            accepted += location.latitude to type
        }
    }

    @Before
    fun grant() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationMonitor.initialize(app)
    }

    /**
     * Every fix gets the same elapsedRealtimeNanos, so only time and position set them apart.
     * Location.time is in milliseconds, so 10_000 to 11_000 is one second.
     */
    private fun fix(provider: String, lat: Double, lng: Double, accuracy: Float, time: Long) {
        LocationMonitor.onLocationChanged(Location(provider).apply {
            latitude = lat
            longitude = lng
            this.accuracy = accuracy
            this.time = time
            elapsedRealtimeNanos = 1
        })
    }

    @Test
    fun filterDropsNearOlderJumpingAndEmptyFixes() {
        // With true, the near, older, jumping and empty fixes below are dropped; with false, in
        // the other test, a near and an older fix both pass.
        LocationMonitor.start(listener, true)
        val gps = LocationManager.GPS_PROVIDER
        val network = LocationManager.NETWORK_PROVIDER
        // One ten-thousandth of a degree of latitude is about 11 m, which is where the distances
        // in the comments below come from.
        fix(gps, 48.8500, 2.35, 10f, 10_000)
        fix(gps, 48.8501, 2.35, 10f, 11_000) // 11 m away, no more accurate
        fix(gps, 48.8502, 2.35, 5f, 12_000) // 22 m away, more accurate
        // It is half a second before the last accepted fix at 12_000, so it is dropped although it
        // is about 1.1 km away and just as accurate.
        fix(gps, 48.8600, 2.35, 5f, 11_500) // older
        fix(network, 48.9000, 2.35, 20f, 13_000) // 5 km from the GPS fix in a second
        // Accepted because it is measured against the last accepted fix (48.8502 at 12_000), not
        // the dropped one at 48.9000: 0.0010 degree is about 111 m over 10 s, roughly 11 m/s.
        fix(network, 48.8512, 2.35, 20f, 22_000) // 110 m in 10 s
        fix(network, 0.5, 0.5, 20f, 30_000) // both coordinates under 1
        // Passes although -34.6 and -58.4 are both below 1, so negative coordinates do not count
        // as empty; it is also let through though it lies thousands of kilometres from the last
        // accepted fix, 18 s later.
        fix(network, -34.6037, -58.3816, 20f, 40_000) // south and west: both negative
        LocationMonitor.stop()

        // Four of the eight fixes get through, all reported as "wgs" with their latitude
        // unchanged.
        assertEquals(listOf(48.8500 to "wgs", 48.8502 to "wgs", 48.8512 to "wgs", -34.6037 to "wgs"), accepted)
    }

    @Test
    fun withoutFilterNearAndOlderFixesPass() {
        LocationMonitor.start(listener, false)
        fix(LocationManager.GPS_PROVIDER, 39.915, 116.404, 10f, 10_000)
        // One second older than the first fix, at the same place; without the filter it is
        // delivered anyway.
        fix(LocationManager.GPS_PROVIDER, 39.915, 116.404, 10f, 9_000)
        LocationMonitor.stop()

        // Both fixes come back with latitude 39.915 changed to 39.91640428150164 and type "gcj".
        assertEquals(listOf(39.91640428150164 to "gcj", 39.91640428150164 to "gcj"), accepted)
    }
}

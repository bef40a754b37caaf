/*
 * Checks that cf_location:start answers PERMISSION_DENY until coarse location is granted. After
 * that it answers SUCCESS and forwards each location fix to Dart as a cf_location:loc call with
 * lat and lng. Fixes go in through the shadow LocationManager, and the outgoing calls are read
 * back from app.dart.calls. After cf_location:stop, no further fix is sent.
 */
package top.brimetor.cf_location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.brimetor.chuqu.LaunchedApp
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CfLocationPluginTest {

    @Test
    fun startSendsEachFixToDartInGcj02UntilStop() {
        val app = LaunchedApp()
        assertEquals(ErrorCode.PERMISSION_DENY, app.dart.call("cf_location", "cf_location:start").value)
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.app.getSystemService(LocationManager::class.java))
        fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 10f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        assertEquals(ErrorCode.SUCCESS, app.dart.call("cf_location", "cf_location:start", mapOf("withFilter" to true)).value)

        locations.simulateLocation(fix(39.915, 116.404))
        // Waits 3500 ms so the first fix is delivered and passed on to Dart before stop.
        Dart.idle(3500)
        app.dart.call("cf_location", "cf_location:stop")
        // This fix arrives after stop, so it must not appear in sent.
        locations.simulateLocation(fix(39.95, 116.45))
        Dart.idle(3500)

        val sent = app.dart.calls.filter { it.first == "cf_location" && it.second.method == "cf_location:loc" }
            .map { it.second.argument<Double>("lat")!! to it.second.argument<Double>("lng")!! }
        // The single sent point is the input 39.915, 116.404 after the same WGS-84 to GCJ-02 shift
        // that GPSToGCJTest expects, so the plugin converts each fix before sending it.
        assertEquals(listOf(39.91640428150164 to 116.41024449916938), sent)
    }
}

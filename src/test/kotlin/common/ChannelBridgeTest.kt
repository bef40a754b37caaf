/*
 * Drives the common channel's compass and distance handlers through the test Dart host.
 * startCompass adds shadow accelerometer and magnetic sensors before sensor:start, then returns a
 * sender that pushes a reading to the registered listeners; angles collects the sensor:data angles
 * sent back to Dart. The compass tests show that a lone accelerometer reading sends no angle, and
 * that closely spaced readings still yield a single angle.
 */
package common

import android.hardware.Sensor
import android.hardware.SensorManager
import com.brimetor.chuqu.LaunchedApp
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class ChannelBridgeTest {

    /** Adds the two sensors and starts the compass; the function sends a reading of one sensor type. */
    private fun startCompass(app: LaunchedApp): (Int, FloatArray) -> Unit {
        val sensors = shadowOf(app.app.getSystemService(SensorManager::class.java))
        val byType = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
            .associateWith { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        assertEquals("ok null", app.dart.call("app.chuqu/common", "sensor:start").text)
        return { type, values -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(byType.getValue(type)).setValues(values).build()) }
    }

    private fun angles(app: LaunchedApp) =
        app.dart.calls.filter { it.second.method == "sensor:data" }.map { it.second.argument<Double>("angle")!! }

    @Test
    fun compassSendsTheAngleAsTheSensorsChange() {
        val app = LaunchedApp()
        val send = startCompass(app)

        // Gravity lies along +z: the device is flat and face up.
        send(Sensor.TYPE_ACCELEROMETER, floatArrayOf(0f, 0f, 9.8f))
        Dart.idle(150)
        // Magnetic north to the device's right: it points west.
        send(Sensor.TYPE_MAGNETIC_FIELD, floatArrayOf(30f, 0f, -40f))
        Dart.idle(150)
        assertEquals("ok null", app.dart.call("app.chuqu/common", "sensor:stop").text)
        assertEquals("notImplemented", app.dart.call("app.chuqu/common", "other").text)
        // Two readings give one angle, so the accelerometer alone sent nothing. The stop and the
        // unknown method, answered notImplemented, add none either.
        assertEquals(listOf(90.0), angles(app))
    }

    @Test
    fun compassKeepsAReadingThatCameWithinTheThrottle() {
        val app = LaunchedApp()
        val send = startCompass(app)

        send(Sensor.TYPE_ACCELEROMETER, floatArrayOf(0f, 0f, 9.8f))
        // Magnetic north to the device's left, at once: it points east.
        send(Sensor.TYPE_MAGNETIC_FIELD, floatArrayOf(-30f, 0f, -40f))
        Dart.idle(150)
        send(Sensor.TYPE_ACCELEROMETER, floatArrayOf(0f, 0f, 9.8f))
        Dart.idle(50)
        app.dart.call("app.chuqu/common", "sensor:stop")
        // The pair sent back to back gives the one 270; the repeat accelerometer reading 150 later
        // and the stop 50 after it add no second angle.
        assertEquals(listOf(270.0), angles(app))
    }

    @Test
    fun distanceAnswersMetresBetweenThePoints() {
        val app = LaunchedApp()
        val metres = app.dart.call("app.chuqu/common", "plan:action:dis",
            mapOf("srcLat" to 39.9, "srcLng" to 116.4, "dstLat" to 31.2, "dstLng" to 121.5)).value as Double
        // The reply is a Double in metres, expected near 1069 km between (39.9, 116.4) and (31.2,
        // 121.5), give or take 2 km.
        assertEquals(1_069_000.0, metres, 2_000.0)
    }
}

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

    @Test
    fun compassSendsTheAngleAsTheSensorsChange() {
        val app = LaunchedApp()
        val sensors = shadowOf(app.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        assertEquals("ok null", app.dart.call("app.chuqu/common", "sensor:start").text)

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 0f, 9.8f)).build())
        Dart.idle(150)
        // Magnetic north to the device's right: it points west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(floatArrayOf(30f, 0f, -40f)).build())
        Dart.idle(150)
        assertEquals("ok null", app.dart.call("app.chuqu/common", "sensor:stop").text)
        assertEquals("notImplemented", app.dart.call("app.chuqu/common", "other").text)

        val angles = app.dart.calls.filter { it.second.method == "sensor:data" }.map { it.second.argument<Double>("angle")!! }
        assertEquals(listOf(90.0), angles)
    }

    @Test
    fun compassKeepsAReadingThatCameWithinTheThrottle() {
        val app = LaunchedApp()
        val sensors = shadowOf(app.app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        app.dart.call("app.chuqu/common", "sensor:start")
        fun send(sensor: Sensor, vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())

        send(accelerometer, 0f, 0f, 9.8f)
        // Magnetic north to the device's left, at once: it points east.
        send(magnetometer, -30f, 0f, -40f)
        Dart.idle(150)
        send(accelerometer, 0f, 0f, 9.8f)
        Dart.idle(50)
        app.dart.call("app.chuqu/common", "sensor:stop")

        val angles = app.dart.calls.filter { it.second.method == "sensor:data" }.map { it.second.argument<Double>("angle")!! }
        assertEquals(listOf(270.0), angles)
    }

    @Test
    fun distanceAnswersMetresBetweenThePoints() {
        val app = LaunchedApp()
        val metres = app.dart.call("app.chuqu/common", "plan:action:dis",
            mapOf("srcLat" to 39.9, "srcLng" to 116.4, "dstLat" to 31.2, "dstLng" to 121.5)).value as Double
        assertEquals(1_069_000.0, metres, 2_000.0)
    }
}

/*
 * Turns accelerometer and magnetometer readings into a compass heading and pushes it to Flutter
 * over the "sensor:data" channel. setContext must come before registerSensors, because every step
 * that needs a Context runs through withContext and silently does nothing once the weakly held
 * Context is gone. onSensorChanged keeps the latest reading of each sensor and computes at most
 * one heading per 100 ms. computeOrientation shifts the heading into 0..360 degrees and skips
 * changes under 3 degrees before it updates azimuth and notifies Flutter.
 */
package app.common

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import common.ChannelBridge
import java.lang.ref.WeakReference
import kotlin.math.abs

object CompassSensor : SensorEventListener {

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null

    /**
     * Hold the newest sensor readings; onSensorChanged replaces them and computeOrientation reads
     * them.
     */
    private var gravity = FloatArray(3)
    private var geomagnetic = FloatArray(3)

    /**
     * Last heading sent to Flutter, in degrees 0..360; it is also the baseline for the 3-degree
     * check.
     */
    var azimuth = 0f

    private var contextRef: WeakReference<Context>? = null

    private var lastUpdateTime = 0L

    private fun computeOrientation() {

        val r = FloatArray(9)
        val orientation = FloatArray(3)

        // getRotationMatrix reports failure when it cannot build a matrix from the current
        // readings, and then nothing is emitted.
        if (!SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) return

        SensorManager.getOrientation(r, orientation)

        // getOrientation gives the azimuth in radians, -π..π, so the result here is -180..180
        // degrees.
        orientation[0] = Math.toDegrees(orientation[0].toDouble()).toFloat()
        withContext {
            // Adding 180 moves the range to 0..360, e.g. -90° becomes 90.
            val angle = orientation[0] + 180
            // 防抖（角度变化小于3度忽略）
            if (abs(azimuth - angle) < 3f) return@withContext

            // A NaN heading is stored and sent as 0.
            azimuth = if (angle.isNaN()) 0f else angle
            ChannelBridge.invokeToFlutter(
                "sensor:data", mapOf(
                    "angle" to azimuth
                )
            )

        }

    }

    private fun withContext(block: (Context) -> Unit) {
        contextRef?.get()?.let(block)
    }

    fun setContext(ctx: Context) {
        contextRef = WeakReference(ctx)
    }

    /**
     * Returns without registering anything if setContext was never called or its Context has been
     * collected.
     */
    fun registerSensors() = withContext {

        sensorManager = it.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager?.run {

            accelerometer = getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

            magnetometer = getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

            registerListener(this@CompassSensor, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)

            registerListener(this@CompassSensor, magnetometer, SensorManager.SENSOR_DELAY_NORMAL)

            // 首次主动刷新
            computeOrientation()
        }

    }

    /**
     * The null check makes repeated calls harmless, and clearing sensorManager lets
     * registerSensors start fresh.
     */
    fun unregisterSensors() {
        if (sensorManager != null) {
            sensorManager?.unregisterListener(this)
            sensorManager = null
        }
    }

    override fun onSensorChanged(event: SensorEvent) {

        // The values are cloned so that the stored arrays stay independent of the event object.
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) geomagnetic = event.values.clone()

        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = event.values.clone()

        // Readings still update on every event; only the heading computation is limited to once
        // per 100 ms.
        if (System.currentTimeMillis() - lastUpdateTime < 100) return

        computeOrientation()

        lastUpdateTime = System.currentTimeMillis()

    }

    override fun onAccuracyChanged(
        sensor: Sensor,
        accuracy: Int
    ) {
    }
}

/*
 * A singleton that links the Flutter method channel "app.chuqu/common" to native compass and
 * distance code. attach must run first: it keeps the Context weakly, creates the channel, sets
 * this object as its call handler and hands the Context to CompassSensor. Until then channel is
 * null, so invokeToFlutter sends nothing. Incoming calls go through onMethodCall, which picks a
 * branch by exact method name.
 */
package common

import android.content.Context
import app.common.CompassSensor
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.lang.ref.WeakReference
import plan.DistanceCalculator

/**
 * 提供Flutter调用原生代码的方法封装
 */
object ChannelBridge : MethodCallHandler {
    /**
     * Context引用
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * Flutter通信渠道
     */
    private var channel: MethodChannel? = null

    /**
     * 发送事件给Flutter
     */
    fun invokeToFlutter(method: String, arguments: Any) {
        channel?.invokeMethod(method, arguments)
    }

    fun attach(context: Context, flutterEngine: FlutterEngine) {
        // Held weakly, so the singleton does not keep the Context alive; once it is collected, the
        // distance branch passes null to DistanceCalculator.
        contextRef = WeakReference(context)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app.chuqu/common")
        channel!!.setMethodCallHandler(ChannelBridge)
        //给指南针设置Context
        CompassSensor.setContext(context)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Only the distance branch passes result on; the sensor branches reply at once and
        // unmatched methods reply notImplemented.
        when (call.method) {
            "sensor:start" -> {
                CompassSensor.registerSensors()
                result.success(null)
            }
            "sensor:stop" -> {
                CompassSensor.unregisterSensors()
                result.success(null)
            }
            "plan:action:dis" -> {
                // Each coordinate is force-unwrapped, so a call missing any of the four keys
                // throws NullPointerException before calculate runs.
                DistanceCalculator.calculate(
                    contextRef?.get(),
                    call.argument<Double>("srcLat")!!,
                    call.argument<Double>("srcLng")!!,
                    call.argument<Double>("dstLat")!!,
                    call.argument<Double>("dstLng")!!,
                    result
                )
            }
            else -> result.notImplemented()
        }
    }
}

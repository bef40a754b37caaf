package top.brimetor.cf_location

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** CfLocationPlugin */
class CfLocationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler,
    ILocationListener {
    override fun onLocationUpdate(location: CFLocation) {
        // Only lat and lng reach Dart; the time and type in CFLocation are not sent.
        val loc = HashMap<String, Any>()
        loc["lat"] = location.lat
        loc["lng"] = location.lng
        channel.invokeMethod(CFLocationHelper.CALLBACK_METHOD_LOCATION, loc)
    }

    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_location")
        channel.setMethodCallHandler(this)
        // The application context is used, and this plugin becomes the helper's only listener,
        // replacing any earlier one.
        CFLocationHelper.init(flutterPluginBinding.applicationContext, this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        if (CFLocationHelper.mListener === this) {
            CFLocationHelper.stopLocation()
            CFLocationHelper.mListener = null
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == CFLocationHelper.KEY_START_LOCAION) {
            // A cast error is thrown if the arguments are not a map.
            val args = call.arguments as Map<String, Any?>?
            // Without arguments the filter is on.
            val withFilter = if (args != null) args["withFilter"] as Boolean? ?: false else true
            result.success(CFLocationHelper.startLocation(withFilter))
        } else if (call.method == CFLocationHelper.KEY_STOP_LOCAION) {
            CFLocationHelper.stopLocation()
            result.success(ErrorCode.SUCCESS)
        } else {
            result.notImplemented()
        }
    }

}

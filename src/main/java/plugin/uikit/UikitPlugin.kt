package plugin.uikit

import android.os.Build
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UikitPlugin :
    u5.a_2, MethodChannel.MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel


    override fun onAttachedToEngine(flutterPluginBinding: u5.a_2.b_2) {
        // The channel name must match the one the Dart side uses.
        channel = MethodChannel(flutterPluginBinding.b(), "cf_uikit")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // This is the only handled method. Other calls reach Dart as not implemented.
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: u5.a_2.b_2) {
        // Clearing the handler stops calls on detach.
        channel.setMethodCallHandler(null)
    }
}

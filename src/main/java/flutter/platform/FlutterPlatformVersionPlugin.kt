package flutter.platform

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterPlatformVersionPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel used for the communication between Flutter and native Android.
  ///
  /// It registers the handler when attached to the Flutter Engine and unregisters it
  /// when detached from the engine.
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must use this exact channel name, or its calls never reach this handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_base_mvvm")
    channel.setMethodCallHandler(this)
  }

  /**
   * Any method other than getPlatformVersion gets notImplemented, so the Dart call fails instead
   * of waiting forever.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops the engine from routing calls to this instance after it is
    // detached.
    channel.setMethodCallHandler(null)
  }
}

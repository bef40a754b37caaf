/*
 * Registers the "cf_login_wechat" method channel with the Flutter engine and hands calls whose
 * name contains "wechat" to WechatMethodHandler together with the application context. All other
 * calls are answered as not implemented. The activity lifecycle callbacks keep the current
 * Activity in a companion field, so code outside the plugin can reach it through getActivity.
 * onAttachedToEngine must run before any onMethodCall, because the lateinit channel and context
 * are set there.
 */
package app.wechat2

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** WechatLoginPlugin */
class WechatLoginPlugin: FlutterPlugin, MethodCallHandler,ActivityAware {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    private lateinit var mContext : Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_login_wechat")
    channel.setMethodCallHandler(this)
    mContext = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
      channel.setMethodCallHandler(null)

  }

  override fun onMethodCall(call: MethodCall, result: Result) {
      val name = call.method
      // This is a substring check, so a name like "wechat:auth" passes here, and exact names are
      // matched only in the handler.
      if (name.contains("wechat")) {
          WechatMethodHandler.handleCall(mContext, call, result)
      } else {
          result.notImplemented()
      }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
      activity = binding.activity
  }

  /**
   * Leaves the stored activity unchanged, and reattachment then overwrites it.
   */
  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
      activity = binding.activity
  }

  override fun onDetachedFromActivity() {
      activity = null
  }

  companion object {
      /**
       * Held in the companion, so every plugin instance shares it, and onDetachedFromActivity
       * clears it.
       */
      @SuppressLint("StaticFieldLeak")
      private var activity: Activity? = null

      fun getActivity(): Activity? {
          return activity
      }

  }

}

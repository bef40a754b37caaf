/*
 * Exposes a "cf_share" MethodChannel to Flutter and routes each call, by a substring of its method
 * name, to a Red, Tencent, WeChat or DouYin handler, passing along the application context. The
 * current Activity is kept in a companion field so that handlers can start shares from it, and
 * activity results are passed on to TencentInstance. onAttachedToEngine must run before any
 * onMethodCall, because channel and context are lateinit and are first set there.
 */
package app.share.tencent

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.NonNull
import talveren.douyin.DouYinSharePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import tencent.share.TencentInstance

/** TalveRenPlugin */
class TalveRenPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  // The MethodChannel that lets the Flutter and native Android code communicate with each other.
  private lateinit var channel : MethodChannel
  /**
   * The application context, not the Activity, is what each handler receives.
   */
  private lateinit var context : Context

  companion object {
    // In order to interact with the native Activity context, it has to be declared as a member of the plug-in
    @SuppressLint("StaticFieldLeak")
    private var activity: Activity? = null
    @JvmStatic
    fun getActivity(): Activity? {
      return activity
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Set here and again on reattach after a config change; cleared on full detach.
    TalveRenPlugin.activity = binding.activity
    // Without this registration onActivityResult is never called and QQ share results are lost.
    binding.addActivityResultListener(this)
  }

  // QQ answers a share with an activity result.
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
    TencentInstance.handleActivityResult(requestCode, resultCode, data)

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_share")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  /**
   * Left empty so the previous Activity stays stored until onReattachedToActivityForConfigChanges
   * replaces it.
   */
  override fun onDetachedFromActivityForConfigChanges(){}
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
  override fun onDetachedFromActivity() {
    TalveRenPlugin.activity = null
  }
  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is cleared; replies still pending from coroutines go to their own Result
    // objects.
    channel.setMethodCallHandler(null)
  }

  /**
   * The checks run in this order and the first substring hit wins, so any name containing "red",
   * even inside a word such as "shared", goes to RedBookHandler before the tencent check is
   * reached.
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if (call.method.contains("red")) {
      RedBookHandler.handleMethodCall(context, call, result)
    } else if (call.method.contains("tencent")) {
      TencentShareProvider.handleMethodCall(context, call, result)
    } else if (call.method.contains("wechat")) {
      WechatChannelHandler.handleMethodCall(context, call, result)
    } else if (call.method.contains("douyin")) {
      DouYinSharePlugin.onMethodCall(context, call, result)
    }
    else {
      result.notImplemented()
    }
  }
}

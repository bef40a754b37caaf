package top.brimetor.cf_mapview

import android.content.Context
import android.os.Build

import androidx.annotation.NonNull
import androidx.lifecycle.h_2

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import u5.a_2

import v5.c_2

/** CfMapviewPlugin */
class CfMapviewPlugin: a_2, v5.a_2, IActivityLifecycleGetter, MethodCallHandler {
  /**
   * lateinit, so onDetachedFromEngine running before onAttachedToEngine would throw.
   */
  private lateinit var channel : MethodChannel
  private var mContext: Context? = null
  private var mLifecycle: h_2? = null// activity 的生命周期
  override val lifeCycle: h_2?
    get() = mLifecycle

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: a_2.b_2) {
    // The factory keeps this plugin as its getter. Views read mLifecycle when they are created, so
    // a view made with no activity attached gets null.
    CFMapViewFactory.register(flutterPluginBinding, this)
    mContext = flutterPluginBinding.a()
    channel = MethodChannel(flutterPluginBinding.b(), "cf_mapview")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    // Only getPlatformVersion is answered; every other method reports notImplemented.
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: a_2.b_2) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: c_2) {
    mLifecycle = y5.a_2.a(binding)
  }

  /**
   * Config changes clear the lifecycle and then reattach it through the normal paths.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: c_2) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    mLifecycle = null
  }
}

/*
 * Attaches the plugin to the Flutter engine: it registers the map view factory, answers
 * getPlatformVersion on the cf_mapview channel, and tracks the current activity lifecycle. It
 * hands itself to the factory as the lifecycle getter, so each map view reads whichever lifecycle
 * is held at the moment it is created.
 */
package top.brimetor.cf_mapview

import android.content.Context
import android.os.Build

import androidx.annotation.NonNull
import androidx.lifecycle.Lifecycle

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** CfMapviewPlugin */
class CfMapviewPlugin: FlutterPlugin, ActivityAware, IActivityLifecycleGetter, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private var mContext: Context? = null
  private var mLifecycle: Lifecycle? = null// activity 的生命周期
  override val lifeCycle: Lifecycle?
    get() = mLifecycle

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The factory gets this plugin rather than a lifecycle snapshot, because no activity is
    // attached yet at this point and lifeCycle is still null.
    CFMapViewFactory.register(flutterPluginBinding, this)
    mContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_mapview")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    mLifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
  }

  /**
   * Across a configuration change the lifecycle is cleared and then replaced by the new
   * activity's, so any views created in between see null.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    mLifecycle = null
  }
}

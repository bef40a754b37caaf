/*
 * Connects the "cf_ali_pay" method channel to AliPayHandler and keeps the current Activity from
 * the activity-aware callbacks. onMethodCall handles "pay:pay" and "pay:isInstalled" only while an
 * Activity is attached. Without one, it replies with a PayState map whose message is "activity is
 * not attach", and other methods get notImplemented. Each attach or reattach adds a lifecycle
 * observer, so every ON_RESUME calls AliPayHandler.handleResume, which answers a payment whose
 * result never came back.
 */
package pub.brimetor.top.cf_ali_pay

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import model.PayState
import vallator.CfLogger

/** CfAliPayPlugin */
class CfAliPayPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Set in onAttachedToEngine; any use before that throws an uninitialized-property exception.
     */
    private lateinit var channel: MethodChannel

    /**
     * 获取当前 Activity
     */
    private var activity: Activity? = null

    /**
     * 执行 activity 操作
     */
    private fun withActivity(onActivity: (Activity) -> Unit, onNoActivity: () -> Unit) {
        // Read once into a local, so the null check and the call use the same Activity.
        val act = activity
        if (act != null) {
            onActivity.invoke(act)
        } else {
            onNoActivity.invoke()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        CfLogger.getInstance().log("CfAliPayPlugin onAttachedToActivity")
        activity = binding.activity
        // Registers the resume hook that lets a payment left pending by the Alipay app be
        // answered.
        observeResume(binding)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_ali_pay")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        // Once cleared, later channel calls take the no-activity branch until an Activity is
        // attached again.
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
        CfLogger.getInstance().log("CfAliPayPlugin onDetachedFromActivityForConfigChanges")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        CfLogger.getInstance().log("CfAliPayPlugin onDetachedFromEngine")
        activity = null
        // Unregistering the handler stops the channel from routing further calls to this plugin.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "pay:pay" -> {
                withActivity({ act ->
                    AliPayHandler.pay(act, call, result)
                }, {
                    // The pay call fails with an error whose details carry the PayState map.
                    result.error(
                        "error",
                        "activity is not attach",
                        PayState(false, message = "activity is not attach")
                            .toMap()
                    )
                    CfLogger.getInstance().log("CfAliPayPlugin mContext is null")
                })
            }
            "pay:isInstalled" -> {
                withActivity({ act ->
                    result.success(AliPayHandler.isInstalled(act))
                }, {
                    // Unlike the pay path, this replies through success, so the caller receives
                    // the PayState map instead of a Boolean.
                    result.success(
                        PayState(
                            false,
                            message = "activity is not attach"
                        ).toMap()
                    )
                    CfLogger.getInstance().log("CfAliPayPlugin mContext is null")
                })
            }
            else -> {
                result.notImplemented()
            }
        }

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        CfLogger.getInstance().log("CfAliPayPlugin onReattachedToActivityForConfigChanges")
        observeResume(binding)
    }

    private fun observeResume(binding: ActivityPluginBinding) {
        val lifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)
        // The annotated method is invoked by the lifecycle on each ON_RESUME of the bound
        // Activity.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                CfLogger.getInstance().log("CfAliPayPlugin onActivityResume")
                // Also runs on resumes with no payment in progress; handleResume then only clears
                // the already empty callback.
                AliPayHandler.handleResume()
            }
        })
    }
}

/*
 * A Flutter plugin that serves one method channel, "fplugin.base/channel". It sends each call by
 * method-name prefix to the upgrade, push, widget, permission or path handlers, or answers a fixed
 * set of basic names itself. Attaching to the engine creates the channel and the UpgradePlugin and
 * registers the application lifecycle callbacks, and detaching undoes all three. Attaching to and
 * detaching from the activity track the binding, so the push and permission handlers get the
 * current Activity or null. Activity results are forwarded to PermissionHandler.
 */
package plugin

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.init.AppApplication
import app.init.AppConfig
import app.upgrade.UpgradePlugin
import permission.PermissionHandler
import widgetkit.WidgetKitHandler
import path.PathHandler
import app.privacy.PrivacyManager
import push.PushHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import top.brimetor.cf_base_analysis.AnalysisHub

/**
 * 欲给Flutter提供的方法封装
 */
class BasePlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    Application.ActivityLifecycleCallbacks, PluginRegistry.ActivityResultListener {

    private lateinit var channel: MethodChannel
    /**
     * Non-null only between activity attach and detach, so handlers given
     * activityBinding?.activity must accept a null Activity.
     */
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Set in onAttachedToEngine; any "app:" call or engine detach before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var appUpgrade: UpgradePlugin

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        //插件化的权限管理需要监听OnActivityResult的回调结果
        binding.addActivityResultListener(this)
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "fplugin.base/channel")
        channel.setMethodCallHandler(this)
        //应用升级
        appUpgrade = UpgradePlugin(binding)
        //关注Activity生命周期改变
        AppApplication.app.registerActivityLifecycleCallbacks(this)
    }

    override fun onDetachedFromActivity() {
        // The listener is removed before the binding is dropped, so results for the old activity
        // no longer reach PermissionHandler.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Same cleanup as a full detach; onReattachedToActivityForConfigChanges restores both the
        // binding and the listener.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Teardown follows the setup in onAttachedToEngine: the upgrade plugin is disposed, then
        // the handler is cleared, then the callbacks are unregistered.
        appUpgrade.dispose(binding)
        channel.setMethodCallHandler(null)
        AppApplication.app.unregisterActivityLifecycleCallbacks(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        //用不同前缀作为不同的功能块的区分
        when {
            // Prefixes match case-insensitively and are tried in order, so "APP:check" also goes
            // to the upgrade plugin. Names without a known prefix fall to the inner when, which
            // matches exactly: "InitOK" replies notImplemented.
            call.method.startsWith("app:", true) -> appUpgrade.onMethodCall(call, result)
            //推送服务处理
            call.method.startsWith("push:", true) -> {
                PushHandler.handle(activityBinding?.activity, call, result)
            }
            //小部件处理
            call.method.startsWith("widgetkit:", true) -> {
                WidgetKitHandler.handle(call, result)
            }
            //权限处理
            call.method.startsWith("permission:", true) -> {
                PermissionHandler.handle(activityBinding?.activity, call, result)
            }
            //文件路径相关处理
            call.method.startsWith("path:", true) -> PathHandler.handle(call, result)
            //基础的调用
            else -> when (call.method) {
                //初始化已完成后才能做的初始化动作
                "initOK" -> {
                    // Replies true only after PrivacyManager.init has returned.
                    PrivacyManager.init(AppApplication.app)
                    result.success(true)
                }
                "isAgreePrivacy" -> {
                    result.success(PrivacyManager.isAgreed())
                }
                "agreePrivacy" -> {
                    PrivacyManager.agree()
                    // Replies with the state read back after agree(), not a fixed true.
                    result.success(PrivacyManager.isAgreed())
                }
                "updateOAIDCert" -> {
                    val oaidCert = call.arguments as String?
                    if (oaidCert != null && oaidCert.isNotBlank()) {
                        AppConfig.setOaidCert(oaidCert)
                    }
                    result.success(true)
                }
                //加群
                "joinGroup" -> {
                    // A non-String argument replies false without starting anything.
                    if (call.arguments is String) {
                        try {
                            // The Intent carries only a data URI and no explicit action.
                            val intent = Intent()
                            intent.data = Uri.parse(call.arguments as String)
                            // NEW_TASK is required because startActivity is called on the
                            // Application context rather than on an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            AppApplication.app.startActivity(intent)
                            result.success(true)
                        } catch (error: Exception) {
                            // Any exception, such as no app being able to handle the URI, is
                            // caught and replied as false.
                            result.success(false)
                        }
                    } else {
                        result.success(false)
                    }
                }
                //记录行为事件
                "analysis:event" -> {
                    val eventName = call.argument<String>("ev")
                    val param = call.argument<Map<String,Any>>("arg")
                    // A missing event name is sent as an empty string, a missing "arg" map as
                    // null, and each value is turned into a string, for example {"n": 3} becomes
                    // {"n": "3"}.
                    AnalysisHub.trackEvent(eventName ?: "", param?.mapValues { it.value.toString() })
                    result.success(true)
                }
                //记录异常内容
                "analysis:exception" -> {
                    val errorStack = call.arguments as String?
                    AnalysisHub.trackError(errorStack ?: "")
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        //提供动态申请权限的结果数据给PermissionHandler
        return PermissionHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Restores the binding and the listener that were removed in
        // onDetachedFromActivityForConfigChanges.
        activityBinding = binding
        binding.addActivityResultListener(this)
    }
}

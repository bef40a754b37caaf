/*
 * Attaching to the engine opens the channel. Attaching to an activity saves the binding and the
 * activity and subscribes to activity results, and detaching undoes both. The activity sits in the
 * companion, so AuthHandler, which is built with no arguments, can reach it through activity().
 * Configuration changes reuse the same detach and attach, so the activity is null briefly between
 * them.
 */
package app.plugin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import app.auth.AuthHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import tencent.share.TencentInstance

/**
 * The cf_login plugin: hands its calls to AuthHandler, holds the current activity for it, and hands
 * the activity results of QQ's login on to TencentInstance.
 */
class App : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    /**
     * lateinit, so onDetachedFromEngine relies on onAttachedToEngine having run first.
     */
    private lateinit var channel: MethodChannel
    private val authHandler = AuthHandler()
    /**
     * Kept so the result listener is removed from the same binding it was added to.
     */
    private var binding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "cf_login")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further calls from reaching this plugin once the engine is
        // gone.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        authHandler.onMethodCall(call, result)
    }

    /**
     * Returns whether TencentInstance reports the result as handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        TencentInstance.handleActivityResult(requestCode, resultCode, data)

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.binding = binding
        activity = binding.activity
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        binding?.removeActivityResultListener(this)
        binding = null
        activity = null
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var activity: Activity? = null

        /** The activity the plugin is attached to; null while it has none. */
        fun activity(): Activity? = activity
    }
}

/*
 * Bridges a Flutter method channel named "push/channel" to JPush and to the app's push reporting
 * helpers. onAttachedToEngine must run first. It creates the channel, stores the application
 * context every handler uses, and installs a listener on CFPushMessageReceiver. That listener
 * reports tokens, arrivals and clicks, and forwards decoded click payloads back to Dart.
 * onMethodCall routes each method name to a handler that answers through MethodChannel.Result, and
 * onDetachedFromEngine removes both the call handler and the receiver listener.
 */
package push.flutter

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import app.badge.BadgeManager
import app.callback.PushEventListener
import config.ConfigStore
import app.oaid.DeviceSync
import app.push.BaseUrlHolder
import app.push.PushReport
import app.service.ServiceFactory
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import top.brimetor.push.receiver.CFPushMessageReceiver

class PushPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var context: Context

    private lateinit var channel: MethodChannel

    /**
     * Loads the service class by name and enables its component only when it is not already
     * enabled. DONT_KILL_APP keeps the running process alive during the change. Any failure,
     * including a missing class, is printed and otherwise ignored.
     */
    private fun enablePushAliveService(context: Context) {
        try {
            val componentName =
                    ComponentName(context, Class.forName("top.brimetor.push.service.CFPushAliveService"))
            val packageManager = context.packageManager
            val componentEnabledSetting = packageManager.getComponentEnabledSetting(componentName)
            if (componentEnabledSetting != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                context.packageManager
                        .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Answers false unless arguments are a map holding a non-null "userID". Otherwise the alias is
     * bizCode joined to the id with an underscore, so bizCode "shop" and userID 42 give "shop_42".
     */
    private fun setUserAlias(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments
        if (args !is Map<*, *>) {
            result.success(false)
            return
        }
        val userId = args["userID"] ?: run {
            result.success(false)
            return
        }

        PushReport.store.putString("user_id", userId.toString())
        val alias = PushReport.bizCode + "_" + userId

        // The result is answered later from the JPush callback with its response code, so on this
        // path Dart receives a number, not a Boolean.
        JPushInterface.setAlias(context, alias) { responseCode, _, _ -> result.success(responseCode) }
        // Runs right after the alias request without waiting for its callback; a missing push
        // token is reported as an empty string.
        storeToken(DeviceSync.pushToken ?: "", userId.toString())
    }

    private fun replyNotificationStatus(context: Context, result: MethodChannel.Result) {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        val isAllow = notificationManagerCompat.areNotificationsEnabled()
        result.success(isAllow)
    }

    /**
     * Reads "msg_id" from the notification extras JSON; optString yields an empty string when the
     * key is absent, and any parsing exception also gives an empty string.
     */
    private fun parseMessageId(message: NotificationMessage): String {
        return try {
            val extras = message.notificationExtras
            JSONObject(extras).optString("msg_id")
        } catch (e: Exception) {
            ""
        }

    }

    private fun storeToken(token: String, userId: String) {
        PushReport.reportPushToken(token, userId)
    }

    /**
     * The debug flag and channel id are set before JPushInterface.init. The registration id is
     * requested but its value is discarded. Any exception during setup answers false instead of
     * reaching Dart as an error.
     */
    private fun initPush(context: Context, result: MethodChannel.Result) {
        try {
            val debuggable = ConfigStore.getBoolean("debug")
            ServiceFactory.initialize(context)
            JPushInterface.setDebugMode(debuggable)
            JPushInterface.setChannel(context, DeviceSync.appChannelId)
            JPushInterface.init(context)
            JCollectionAuth.setAuth(context, true)
            JPushInterface.getRegistrationID(context)
            enablePushAliveService(context)
            result.success(true)
        } catch (t: Exception) {
            result.success(false)
        }

    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "push/channel")
        channel.setMethodCallHandler(this)
        context = binding.applicationContext
        CFPushMessageReceiver.setListener(object : PushEventListener {
            override fun onTokenReceived(token: String, userID: String) {
                storeToken(token, userID)
            }

            override fun onMessageReceived(message: NotificationMessage) {
                val messageId = parseMessageId(message)
                PushReport.reportPushArrived(messageId)
            }

            // The Base64 payload is decoded with the platform default charset; empty decoded text
            // returns without reporting. The click report receives the still-encoded string while
            // Dart receives the decoded text.
            override fun onMessageClicked(extraJson: String, msgId: String) {
                try {
                    val decodeExtra = Base64.decode(extraJson, Base64.DEFAULT)
                    val extra = String(decodeExtra)
                    if (extra.isEmpty()) {
                        return
                    }
                    PushReport.reportPushClick(extraJson, msgId)
                    channel.invokeMethod("push:clickMessage", extra)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears both hooks so neither channel calls nor receiver events reach this instance after
        // detaching.
        channel.setMethodCallHandler(null)
        CFPushMessageReceiver.clearListener()
    }

    override fun onMethodCall(
            call: MethodCall,
            result: MethodChannel.Result
    ) {
        when (call.method) {
            "push:init" -> {
                initPush(this.context, result)
            }
            "push:setBadge" -> {
                // Expects the argument to be an Int badge count; the reply carries no value.
                BadgeManager.setBadge(this.context, (call.arguments as Int))
                result.success(null)
            }
            "push:switch_state" -> {
                replyNotificationStatus(context, result)
            }
            "push:base_url" -> {
                // Stores the argument's string form for later use by other push components.
                BaseUrlHolder.url = call.arguments.toString()
                result.success(null)
            }
            "push:async_info" -> {
                setUserAlias(call, result)
            }
            "push:mock_push" -> {
                PushReport.sendMockPush()
                result.success(null)
            }
            else -> {
                // Unknown method names are reported back to Dart as not implemented.
                result.notImplemented()
            }
        }
    }
}

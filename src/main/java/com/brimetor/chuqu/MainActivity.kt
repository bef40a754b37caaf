/*
 * Flutter host activity that offers a method channel through which Dart asks for a pending
 * offline-push jump target. The target comes first from the "e" extra of the launching intent,
 * read in onCreate. Otherwise it comes from the payload held by the Mi receiver, then the vivo
 * receiver. Every incoming intent is also handed to CFPushMessageReceiver. The channel is built in
 * configureFlutterEngine and dropped in cleanUpFlutterEngine.
 */
package com.brimetor.chuqu

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.brimetor.chuqu.receiver.push.CFMiMsgReceiver
import com.brimetor.chuqu.receiver.push.CFVIVOMsgReceiver
import common.ChannelBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import top.brimetor.push.receiver.CFPushMessageReceiver

class MainActivity : FlutterActivity() {

    companion object {
        private const val OFFLINE_PUSH_CHANNEL = "app.chuqu/offlinePush"
        /**
         * Kept in the companion object, so the flag is shared by all instances of this activity.
         */
        private var activityVisible = false
    }

    private var channel: MethodChannel? = null
    /**
     * An empty value means there is no captured jump.
     */
    private var pendingJump: String = ""

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ChannelBridge.attach(this, flutterEngine)
        channel =
            MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                OFFLINE_PUSH_CHANNEL
            )
        // For example, the first checkJump call returns the "e" extra. Since that value is then
        // cleared, a second call gets the Mi payload if it is non-blank, else the vivo payload,
        // else "".
        channel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "offlinePush:checkJump" -> {
                    // 首次冷启动可能在 onCreate 解析到
                    result.success(resolveJump())
                    // 为避免重复：一旦取过，清空
                    pendingJump = ""
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Blank values, including ones that are only whitespace, are skipped. The result is "" when
     * every source is blank.
     */
    private fun resolveJump(): String {
        // 优先 onCreate 时拿到的
        if (pendingJump.isNotBlank()) return pendingJump
        val miPayload = CFMiMsgReceiver.getPayload()
        if (miPayload.isNotBlank()) return miPayload
        val vivoPayload = CFVIVOMsgReceiver.getPayload()
        if (vivoPayload.isNotBlank()) return vivoPayload
        return ""
    }

    /**
     * This two-argument overload only forwards to super and does not set activityVisible or read
     * the intent.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState , persistentState)
    }
    override fun onDestroy() {
        super.onDestroy()
        activityVisible = false
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        // The reference is dropped here; configureFlutterEngine builds a new channel when it runs again.
        channel = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // pendingJump is not updated here, so a push intent that arrives while the activity is
        // running goes only to CFPushMessageReceiver.
        CFPushMessageReceiver.handleIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityVisible = true
        // 首次启动解析 Intent 中的 e
        intent.extras?.let {
            // A missing "e" key gives null, which is stored as "".
            pendingJump = it.getString("e") ?: ""
        }
        CFPushMessageReceiver.handleIntent(intent)
    }
}

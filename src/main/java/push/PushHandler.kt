/*
 * Handles push method calls from Flutter; the only one opens this app's system notification
 * settings, started from the current activity.
 */
package push

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * "push:" calls on the base channel: the app's notification settings.
 */
object PushHandler {
    fun handle(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "push:open_settings" -> {
                // With no activity to start from, the call answers false instead of failing.
                if (activity == null) {
                    result.success(false)
                    return
                }
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                )
                // true means only that the settings screen was started, not that notifications are
                // enabled.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }
}

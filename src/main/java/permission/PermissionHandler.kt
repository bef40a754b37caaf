/*
 * Answers permission method calls from Flutter. A check reads the grant state at once. A request
 * that cannot be answered at once parks its MethodChannel.Result in pending and starts the
 * app-details settings screen. The host activity must then forward its onActivityResult here,
 * where the grant is read again and the parked result is answered. Only one request can wait at a
 * time, and every answer comes from isGranted, never from the screen's result code.
 */
package permission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import app.init.AppApplication
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * "permission:" calls; the argument is the permission's name. A request the app does not hold yet
 * opens the app's settings screen for a result and answers once the user comes back from it.
 */
object PermissionHandler {
    /**
     * Request code given to startActivityForResult and matched in onActivityResult, so the
     * settings screen's return is told apart from other results.
     */
    private const val REQUEST_SETTINGS = 0x5045

    /**
     * The permission name and the caller's result, held while the settings screen is open; null
     * when nothing is waiting.
     */
    private var pending: Pair<String, MethodChannel.Result>? = null

    /**
     * Uses the application context, so checks work even when no activity is attached.
     */
    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(AppApplication.app, permission) == PackageManager.PERMISSION_GRANTED

    fun handle(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        val permission = call.arguments as? String
        when (call.method) {
            "permission:check" -> result.success(permission != null && isGranted(permission))
            "permission:request" -> when {
                // Without a name, or without an activity to start the screen from, the request
                // answers false instead of being left waiting.
                permission == null || activity == null -> result.success(false)
                isGranted(permission) -> result.success(true)
                else -> {
                    pending = permission to result
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", activity.packageName, null))
                    activity.startActivityForResult(intent, REQUEST_SETTINGS)
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Claims only the settings screen's request code; the answer is whether the permission is
     * held now.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_SETTINGS) return false
        // resultCode and data are not read; the permission is checked again, so the answer
        // reflects whatever the user changed on the screen. A matching code with nothing pending
        // answers nobody, but it is still claimed.
        pending?.let { (permission, result) -> result.success(isGranted(permission)) }
        // Cleared so that a later return with the same code cannot answer the same result twice.
        pending = null
        return true
    }
}

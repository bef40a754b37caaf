/*
 * Answers three path methods with absolute paths taken from the application object, which is read
 * again on every call. Any other method gets notImplemented, so a caller can route every path:
 * call here.
 */
package path

import app.init.AppApplication
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * "path:" calls: the app's directories.
 */
object PathHandler {
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        val app = AppApplication.app
        when (call.method) {
            "path:cache" -> result.success(app.cacheDir.absolutePath)
            "path:files" -> result.success(app.filesDir.absolutePath)
            // Null when no external storage is mounted.
            "path:external" -> result.success(app.getExternalFilesDir(null)?.absolutePath)
            else -> result.notImplemented()
        }
    }
}

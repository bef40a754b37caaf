/*
 * Keeps widget values in a private SharedPreferences file named widgetkit, written and read
 * through two method calls that take a key argument.
 */
package widgetkit

import android.content.Context
import app.init.AppApplication
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * "widgetkit:" calls: the data the app keeps for its home-screen widgets, as text by key.
 */
object WidgetKitHandler {
    /**
     * Opened on the first call, so AppApplication.app must be set by then.
     */
    private val store by lazy { AppApplication.app.getSharedPreferences("widgetkit", Context.MODE_PRIVATE) }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            // A null value removes the key.
            "widgetkit:save" -> {
                // A missing key answers an ARGUMENT error and returns without touching the store.
                val key = call.argument<String>("key") ?: return result.error("ARGUMENT", "key is required", null)
                // Any value is stored as its toString text, so 3 becomes "3". commit writes
                // synchronously, and its Boolean is the answer.
                result.success(store.edit().putString(key, call.argument<Any>("value")?.toString()).commit())
            }
            "widgetkit:get" -> {
                val key = call.argument<String>("key") ?: return result.error("ARGUMENT", "key is required", null)
                // A key that was never saved answers null.
                result.success(store.getString(key, null))
            }
            else -> result.notImplemented()
        }
    }
}

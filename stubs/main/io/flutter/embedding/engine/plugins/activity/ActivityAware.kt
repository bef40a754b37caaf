// Stand-in for Flutter's ActivityAware and ActivityPluginBinding (io.flutter.embedding.engine.plugins.activity).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)

    fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity, internal val lifecycle: Lifecycle) {
    private val resultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.remove(listener)
    }

    /**
     * This stops at the first listener that claims the result; Flutter's binding offers it to
     * every listener.
     */
    internal fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }
}

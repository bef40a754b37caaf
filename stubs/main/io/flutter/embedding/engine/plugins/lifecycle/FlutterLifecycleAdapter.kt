// Stand-in for Flutter's FlutterLifecycleAdapter (io.flutter.embedding.engine.plugins.lifecycle).
package io.flutter.embedding.engine.plugins.lifecycle

import androidx.lifecycle.Lifecycle
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

object FlutterLifecycleAdapter {
    /** The lifecycle of the activity the binding belongs to. */
    @JvmStatic
    fun getActivityLifecycle(binding: ActivityPluginBinding): Lifecycle = binding.lifecycle
}

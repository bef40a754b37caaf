// Stand-in for the Flutter engine (io.flutter.embedding.engine): no Dart VM runs here; the engine
// holds the messenger to the Dart side, the plugins and the platform views.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Flutter's engine registers the generated plugins when built; this one starts with none.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor.binaryMessenger, platformViewsController.registry)
    )

    fun destroy() {
        plugins.removeAll()
        platformViewsController.disposeAll()
    }
}

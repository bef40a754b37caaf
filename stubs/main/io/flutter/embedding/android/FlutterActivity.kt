// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android). It does the host's part:
// makes the engine, lets the activity configure it (configureFlutterEngine, whose default registers
// the app's plugins through GeneratedPluginRegistrant as Flutter does), attaches the ActivityAware
// plugins, forwards activity results, and cleans up (cleanUpFlutterEngine) and detaches on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = registry

    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        val container = FrameLayout(this)
        setContentView(container)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        engine.platformViewsController.attach(container)
        configureFlutterEngine(engine)
        engine.plugins.attachToActivity(this, registry)
    }

    /** Configures the engine: by default registers the app's plugins. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, flutterEngine)
        } catch (e: ReflectiveOperationException) {
            Log.w("FlutterActivity", "Plugins could not be registered", e)
        }
    }

    /** Cleans up what configureFlutterEngine set up; called before the engine goes. */
    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    /**
     * Only activity results reach the plugins here; Flutter's FlutterActivity also forwards new
     * intents and permission results to the plugins' listeners.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine?.plugins?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flutterEngine?.let {
            cleanUpFlutterEngine(it)
            it.plugins.detachFromActivity()
            registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            it.destroy()
        }
        flutterEngine = null
        super.onDestroy()
    }
}

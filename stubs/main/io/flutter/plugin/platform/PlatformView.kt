// Stand-in for Flutter's platform view types (io.flutter.plugin.platform): native views that the
// Dart side shows by view type, id and creation arguments.
package io.flutter.plugin.platform

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.MessageCodec
import java.nio.ByteBuffer

interface PlatformView {
    fun getView(): View?

    fun dispose()
}

abstract class PlatformViewFactory(val createArgsCodec: MessageCodec<Any?>?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

/** Keeps the registered factories and creates views into the activity's container when Dart asks. */
class PlatformViewsController : PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = SparseArray<PlatformView>()
    private var container: ViewGroup? = null

    val registry: PlatformViewRegistry get() = this

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    fun attach(container: ViewGroup?) {
        this.container = container
    }

    /** What the engine does when Dart shows a platform view: decode the arguments, create, add it. */
    fun create(viewType: String, id: Int, params: ByteBuffer?): PlatformView {
        val factory = factories[viewType] ?: throw IllegalStateException("No factory for view type $viewType")
        val parent = container ?: throw IllegalStateException("No activity is attached")
        val args = factory.createArgsCodec?.decodeMessage(params)
        val view = factory.create(parent.context, id, args)
        // Flutter's controller throws for an id already in use, while here the older view leaves
        // the map without dispose.
        views.put(id, view)
        // Flutter's engine sizes and places each view as the Dart widget lays it out, while here
        // every view fills the container.
        view.getView()?.let { parent.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        return view
    }

    fun getPlatformViewById(id: Int): PlatformView? = views.get(id)

    fun disposeAll() {
        for (i in 0 until views.size()) views.valueAt(i).dispose()
        views.clear()
        container = null
    }
}

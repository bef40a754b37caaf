/*
 * Keeps one shared SparseArray of Handler objects keyed by each handler's getType(); lookups of
 * unregistered types return null.
 */
package handler.registry

import android.util.SparseArray
import handler.Handler

object HandlerRegistry {
    private val handlers = SparseArray<Handler>()
    fun getHandler(type: Int): Handler? {
        return handlers[type]
    }

    fun registerHandler(handler: Handler) {
        handlers.append(handler.getType(), handler)
    }
}

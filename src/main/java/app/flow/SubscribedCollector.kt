package app.flow

import app.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

class SubscribedCollector<T> : FlowCollector<T> {
    private lateinit var upstream: FlowCollector<T>
    private lateinit var onSubscriptionBlock: suspend FlowCollector<T>.() -> Unit

    /**
     * This collector's block runs first, then any nested SubscribedCollector's; the intercepted
     * context is released even if the block throws.
     */
    suspend fun onSubscription() {
        val safeCollector = SafeCollector(upstream, coroutineContext)
        try {
            onSubscriptionBlock(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
        (upstream as? SubscribedCollector<*>)?.onSubscription()
    }

    override suspend fun emit(value: T) {
        upstream.emit(value)
    }
}

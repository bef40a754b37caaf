/*
 * Forwards emits to upstream, and onSubscription runs its block against a SafeCollector over
 * upstream, then recurses into upstream when that is also a SubscribedCollector, so blocks run
 * outermost first. Both lateinit properties must be set beforehand.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector

class SubscribedCollector<T> : FlowCollector<T> {
    lateinit var upstream: FlowCollector<T>
    lateinit var onSubscriptionBlock: suspend FlowCollector<T>.() -> Unit

    suspend fun onSubscription() {
        val safeCollector = SafeCollector(upstream, coroutineContext)
        try {
            onSubscriptionBlock(safeCollector)
        } finally {
            // Runs in finally so the SafeCollector's intercepted continuation is released even
            // when the block throws.
            safeCollector.releaseIntercepted()
        }
        (upstream as? SubscribedCollector<*>)?.onSubscription()
    }

    override suspend fun emit(value: T) {
        upstream.emit(value)
    }
}

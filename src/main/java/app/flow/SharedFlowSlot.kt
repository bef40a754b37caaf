@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot
import kotlinx.coroutines.flow.internal.EMPTY_RESUMES
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.suspendCancellableCoroutine

private val NO_VALUE = Symbol("NO_VALUE")
private val CANCELLED = Symbol("CANCELLED")

/**
 * Slot of a [SharedFlow] in which a collector suspends in [await] until [release] resumes it.
 * Slots are allocated and freed by the flow through [allocateLocked] and [freeLocked].
 */
internal class SharedFlowSlot : AbstractSharedFlowSlot<SharedFlow<*>>() {
    private val _state = atomic<Any?>(null) // null | NO_VALUE | CANCELLED | Continuation<Unit>

    /**
     * Only a free slot (null) can be taken; NO_VALUE marks it allocated with no waiter.
     */
    override fun allocateLocked(flow: SharedFlow<*>): Boolean {
        if (_state.value != null) return false // not free
        _state.value = NO_VALUE // now allocated
        return true
    }

    override fun freeLocked(flow: SharedFlow<*>): Array<Continuation<Unit>?> {
        _state.value = null // now free
        return EMPTY_RESUMES // nothing more to do
    }

    /**
     * If release came first, the state is CANCELLED, the CAS fails and the collector resumes at
     * once instead of hanging.
     */
    suspend fun await() {
        suspendCancellableCoroutine<Unit> { cont ->
            if (!_state.compareAndSet(NO_VALUE, cont)) {
                // the state has already changed, so resume right away
                cont.resume(Unit)
            }
        }
    }

    fun release() {
        // A failed CAS means await or another release changed the state meanwhile, so re-read and
        // retry.
        while (true) {
            val value = _state.value
            when {
                value == null -> return // slot was not allocated, it is Ok -- nothing to do
                value === CANCELLED -> return // the slot was cancelled
                value == NO_VALUE -> {
                    // nobody is waiting yet: mark the slot as cancelled
                    if (_state.compareAndSet(NO_VALUE, CANCELLED)) return
                }
                else -> {
                    // a collector is waiting: reset the state to NO_VALUE and resume it
                    if (_state.compareAndSet(value, NO_VALUE)) {
                        (value as Continuation<Unit>).resume(Unit)
                        return
                    }
                }
            }
        }
    }

    /**
     * Resets to NO_VALUE and reports whether a release arrived while nobody waited; throws if the
     * slot is free.
     */
    fun takeCancelled() : Boolean {
        return _state.getAndSet(NO_VALUE)!! === CANCELLED
    }
}

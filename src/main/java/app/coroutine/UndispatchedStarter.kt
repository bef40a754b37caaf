/*
 * Runs suspend blocks at once on the calling thread, with no dispatch. startUndispatched sets the
 * completion context's thread-local elements around the first run. It then passes a non-suspended
 * value, or a thrown exception, straight to the completion. startUndispatchedOrReturn hands the
 * block's result to a ScopeCoroutine and returns it synchronously, rethrows a failure, or returns
 * COROUTINE_SUSPENDED while the block or the coroutine's children are unfinished.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    // Debug probes may wrap the completion, so every resume below goes through the returned
    // continuation.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            // Restored in finally, so the thread context is reset even when the block throws.
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        // Returns so a failed start is not followed by the success resume below.
        return
    }
    // If the execution did not suspend, deliver the value immediately.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Calls the specified suspending block immediately in the caller's thread with the given coroutine as its completion.
 */
internal fun <T, R> startUndispatchedOrReturn(coroutine: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
    } catch (e: Throwable) {
        // Wrapping the exception lets makeCompletingOnce record it as an exceptional completion
        // instead of a value.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = coroutine.makeCompletingOnce(result)
    // COMPLETING_WAITING_CHILDREN means children still run, so the caller suspends and the
    // coroutine delivers the result later.
    return if (state === COMPLETING_WAITING_CHILDREN) COROUTINE_SUSPENDED
    else if (state is CompletedExceptionally) throw state.cause
    else state.unboxState()
}

/*
 * Tests two internal starters of kotlinx.coroutines, reached through the file-level suppression of
 * visibility errors. startCoroutineCancellable runs a suspending lambda and reports to a
 * completion. startUndispatchedOrReturn runs a block at once inside a scope and then returns its
 * value, returns the suspension marker, or throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import coroutine.intrinsics.coroutineSuspended
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineStarterTest {

    @Test
    fun startCoroutineCancellableDeliversTheValueOrTheDispatchFailure() {
        val results = mutableListOf<Result<Int>>()
        val double: suspend (Int) -> Int = { it * 2 }
        // With no dispatcher in the context the lambda runs in place, so results is already filled
        // on the next line.
        double.startCoroutineCancellable(21, Continuation(EmptyCoroutineContext) { results += it })
        assertEquals(listOf(Result.success(42)), results)

        // A dispatcher that refuses the start: the completion gets the failure and the caller sees it too.
        val refusing = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = throw RejectedExecutionException("full")
        }
        // The dispatch failure is both delivered to the completion and rethrown to the caller.
        assertThrows(RejectedExecutionException::class.java) {
            double.startCoroutineCancellable(1, Continuation(refusing) { results += it })
        }
        assertTrue(results[1].exceptionOrNull() is RejectedExecutionException)
    }

    @Test
    fun startUndispatchedOrReturnGivesTheValueSuspendsOrThrows() {
        val completed = mutableListOf<Result<Any?>>()
        // Each call gets a new ScopeCoroutine whose completion records its result in completed.
        fun scope() = ScopeCoroutine(EmptyCoroutineContext, Continuation<Any?>(EmptyCoroutineContext) { completed += it })

        // The block's receiver is 2, so it returns 2 + 3 = 5 directly.
        assertEquals(5, startUndispatchedOrReturn(scope(), 2) { this + 3 })

        var paused: Continuation<Int>? = null
        val result = startUndispatchedOrReturn(scope(), 2) { this + suspendCoroutine<Int> { paused = it } }
        // The block suspended, so the value comes later through the scope's completion: 2 + 4 = 6.
        assertSame(coroutineSuspended, result)
        paused!!.resume(4)
        assertEquals(listOf(Result.success<Any?>(6)), completed)

        assertThrows(IllegalStateException::class.java) {
            // check(2 > 2) fails, and the exception reaches the caller in place of a return value.
            startUndispatchedOrReturn(scope(), 2) { check(this > 2) }
        }
    }
}

/*
 * Checks createUnintercepted and intercept from the coroutine intrinsics on a suspend extension
 * that counts its runs in a file-level counter. The first test shows that creating does not run
 * the block. Resuming runs it once and passes the result to the completion, and a later resume
 * does not run it again. The second test shows intercept takes its interceptor from the
 * completion's context.
 */
package coroutine.intrinsics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/**
 * This counter is shared by the tests in this file, so the run-count test resets it first.
 */
private var runs = 0

private suspend fun String.measure(): Int {
    runs++
    return length
}

class CoroutineIntrinsicsTest {

    @Test
    fun createUninterceptedRunsTheBlockOnceWhenResumed() {
        val block: suspend String.() -> Int = String::measure
        val results = mutableListOf<Result<Int>>()
        runs = 0
        val coroutine = block.createUnintercepted("four", Continuation(EmptyCoroutineContext) { results += it })
        assertEquals(0, runs)
        // With no ContinuationInterceptor in the completion's context, intercept gives back the
        // coroutine itself.
        assertSame(coroutine, coroutine.intercept())
        coroutine.resume(Unit)
        assertEquals(listOf(Result.success(4)), results)
        // A later resume does not run the block again.
        coroutine.resume(Unit)
        assertEquals(1, runs)
    }

    @Test
    fun interceptUsesTheCompletionsInterceptor() {
        val intercepted = Continuation<Any?>(EmptyCoroutineContext) {}
        val interceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            @Suppress("UNCHECKED_CAST")
            override fun <T> interceptContinuation(continuation: Continuation<T>) = intercepted as Continuation<T>
        }
        val block: suspend String.() -> Int = String::measure
        val coroutine = block.createUnintercepted("x", Continuation(interceptor) {})
        assertSame(intercepted, coroutine.intercept())
    }
}

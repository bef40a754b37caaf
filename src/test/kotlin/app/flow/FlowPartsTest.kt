/*
 * Tests parts behind MutableSharedFlow: a collector slot's allocation, wake-up and freeing, and
 * collectors that either run subscription blocks or rethrow a stored error.
 */
package app.flow

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowPartsTest {

    @Test
    fun sharedFlowSlotAwaitsUntilReleased(): Unit = runBlocking {
        val flow = MutableSharedFlow<Int>()
        val slot = SharedFlowSlot()
        assertTrue(slot.allocateLocked(flow))
        // A slot that is already allocated refuses a second allocation.
        assertFalse(slot.allocateLocked(flow))

        // A release with nobody waiting is remembered once.
        slot.release()
        // takeCancelled returns the remembered release and clears it, so the second call returns
        // false.
        assertTrue(slot.takeCancelled())
        assertFalse(slot.takeCancelled())

        var resumed = false
        // UNDISPATCHED runs the coroutine up to await before launch returns, so resumed is still
        // false.
        launch(start = CoroutineStart.UNDISPATCHED) { slot.await(); resumed = true }
        assertFalse(resumed)
        slot.release()
        // yield lets the woken coroutine run on runBlocking's thread.
        yield()
        assertTrue(resumed)
        // The release was used to resume the waiter, so there is nothing left to take.
        assertFalse(slot.takeCancelled())

        assertEquals(0, slot.freeLocked(flow).size)
        // freeLocked returns no continuations to resume here; after it, takeCancelled throws.
        assertThrows(NullPointerException::class.java) { slot.takeCancelled() }
    }

    @Test
    fun subscribedCollectorsRunTheirBlocksOutsideIn(): Unit = runBlocking {
        val seen = mutableListOf<Int>()
        val inner = SubscribedCollector<Int>().apply {
            upstream = FlowCollector { seen += it }
            onSubscriptionBlock = { emit(2) }
        }
        val outer = SubscribedCollector<Int>().apply {
            upstream = inner
            onSubscriptionBlock = { emit(1) }
        }
        outer.onSubscription()
        outer.emit(3)
        // Order 1, 2, 3: first the outer block, then the inner one, then the value emitted
        // afterwards, each reaching seen through inner.
        assertEquals(listOf(1, 2, 3), seen)

        val failure = IllegalStateException("closed")
        val errors = ErrorCollector().apply { error = failure }
        // emit rethrows the stored error itself, the very same instance.
        assertSame(failure, runCatching { errors.emit(0) }.exceptionOrNull())
    }
}

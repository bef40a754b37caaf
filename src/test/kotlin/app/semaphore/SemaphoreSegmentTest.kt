/*
 * Tests the internal SemaphoreSegment of kotlinx.coroutines, reached by suppressing visibility
 * errors. Cancelling a slot marks it, and a segment whose 16 slots are all cancelled counts as
 * removed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.semaphore

import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemaphoreSegmentTest {

    @Test
    fun cancellationMarksTheSlotAndCleansTheSegment() {
        val first = SemaphoreSegment(0, null, 0)
        val second = SemaphoreSegment(1, first, 0)
        // first is linked to a next segment before any cancellation.
        first.trySetNext(second)

        first.onCancellation(3, null, EmptyCoroutineContext)
        // Only the cancelled index gets a marker; its neighbour stays null.
        assertNotNull(first.slots.get(3))
        assertNull(first.slots.get(4))
        assertFalse(first.isRemoved)

        // Once every slot is cancelled the segment leaves the list.
        (0 until first.numberOfSlots).filter { it != 3 }.forEach { first.onCancellation(it, null, EmptyCoroutineContext) }
        assertEquals(16, first.numberOfSlots)
        assertTrue(first.isRemoved)
    }
}

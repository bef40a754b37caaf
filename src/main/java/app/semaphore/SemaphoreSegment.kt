/*
 * Fixed-size segment for a coroutine semaphore's queue, built on the internal `Segment` list of
 * kotlinx.coroutines; the file-level suppression is what permits referencing those internal APIs.
 * Each segment holds `SEGMENT_SIZE` slots, 16 unless the
 * `kotlinx.coroutines.semaphore.segmentSize` system property overrides it. A cancelled entry's
 * slot is marked `CANCELLED` and reported via `onSlotCleaned`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.semaphore

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.internal.Segment
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.systemProp
import java.util.concurrent.atomic.AtomicReferenceArray

private val SEGMENT_SIZE = systemProp("kotlinx.coroutines.semaphore.segmentSize", 16)
private val CANCELLED = Symbol("CANCELLED")

internal class SemaphoreSegment(
    id: Long,
    prev: SemaphoreSegment?,
    pointers: Int
) : Segment<SemaphoreSegment>(id, prev, pointers) {

    val slots: AtomicReferenceArray<Any?> =
        AtomicReferenceArray(SEGMENT_SIZE)

    override val numberOfSlots: Int
        get() = SEGMENT_SIZE
    // The slot is set to `CANCELLED` before `onSlotCleaned`, so readers see the cancellation. Once
    // every slot is cleaned, `Segment` can unlink this segment from the list.
    override fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext) {
        slots.set(index, CANCELLED)
        onSlotCleaned()
    }

    override fun toString(): String =
        "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"


}

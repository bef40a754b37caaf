package app.semaphore

import N5.CoroutineContext
import o6.Segment
import java.util.concurrent.atomic.AtomicReferenceArray

class SemaphoreSegment(
    id: Long,
    prev: SemaphoreSegment?,
    pointers: Int
) : Segment<SemaphoreSegment>(id, prev, pointers) {

    val slots: AtomicReferenceArray<Any?> =
        AtomicReferenceArray(f_2.h())

    override val numberOfSlots: Int
        get() = f_2.h()
    override fun onCancellation(i: Int, ex: Throwable?, g: CoroutineContext) {
        val h = f_2.e()
        slots.set(i, h)
        p()
    }

    override fun toString(): String =
        "SemaphoreSegment[id=$id, hashCode=${hashCode()}]"


}

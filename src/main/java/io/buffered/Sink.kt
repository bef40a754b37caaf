/*
 * Closeable and Flushable, so a sink works in Kotlin's use blocks and can be flushed.
 */
package io.buffered

import java.io.Closeable
import java.io.Flushable

/**
 * Receives bytes: [writeBuffer] moves byteCount bytes out of source.
 */
interface Sink : Closeable, Flushable {
    fun writeBuffer(source: Buffer, byteCount: Long)

    fun timeout(): Timeout
}

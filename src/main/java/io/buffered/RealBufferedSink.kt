/*
 * Wraps a Sink with an in-memory Buffer. Every write method appends to that buffer, then calls
 * emitCompleteSegments, which passes downstream only the bytes the buffer reports as complete
 * segments. Any remaining tail stays buffered until flush or close sends the rest. Each write
 * method checks the closed flag first, so any write after close throws IllegalStateException.
 */
package io.buffered

import java.nio.ByteBuffer

internal class RealBufferedSink(@JvmField val sink: Sink) : BufferedSink {


    @JvmField val buffer = Buffer()
    @JvmField var closed = false

    override val timeout: Timeout
        get() = sink.timeout()

    override fun isOpen(): Boolean = !closed

    override fun buffer(): Buffer = buffer

    /**
     * Sends exactly buffer.completeSegmentByteCount() bytes and returns this, so each write method
     * can return its result directly; a count of zero leaves the sink untouched.
     */
    override fun emitCompleteSegments(): BufferedSink {
        check(!closed) { "closed" }
        val byteCount = buffer.completeSegmentByteCount()

        if (byteCount > 0L) sink.writeBuffer(buffer, byteCount)
        return this
    }

    override fun writeUtf8(string: String): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeUtf8(string)
        return emitCompleteSegments()
    }

    override fun write(source: ByteBuffer): Int {
        check(!closed) { "closed" }
        // The returned count is what the buffer accepted from source, not what reached the sink,
        // since part of it may stay buffered.
        val result = buffer.write(source)
        emitCompleteSegments()
        return result
    }

    override fun writeByte(b: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeByte(b)
        return emitCompleteSegments()
    }
    override fun writeInt(value: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeInt(value)
        return emitCompleteSegments()
    }
    override fun writeShort(value: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeShort(value)
        return emitCompleteSegments()
    }
    override fun writeByteString(byteString: ByteString): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeByteString(byteString)
        return emitCompleteSegments()
    }
    override fun write(source: ByteArray): BufferedSink {
        check(!closed) { "closed" }
        buffer.write(source)
        return emitCompleteSegments()
    }
    override fun write(source: ByteArray, offset: Int, byteCount: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.write(source, offset, byteCount)
        return emitCompleteSegments()
    }

    /**
     * Moves byteCount bytes from source into this sink's own buffer before emitting, so the
     * caller's Buffer is drained even when little reaches the downstream sink.
     */
    override fun writeBuffer(source: Buffer, byteCount: Long) {
        check(!closed) { "closed" }
        buffer.writeBuffer(source, byteCount)
        emitCompleteSegments()
    }


    override fun writeDecimalLong(value: Long): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeDecimalLong(value)
        return emitCompleteSegments()
    }

    override fun writeHexadecimalLong(value: Long): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeHexadecimalLong(value)
        return emitCompleteSegments()
    }

    fun writeUtf8CodePoint(codePoint: Int): BufferedSink {
        check(!closed) { "closed" }
        buffer.writeUtf8CodePoint(codePoint)
        return emitCompleteSegments()
    }

    /**
     * Unlike the other writes, this skips the closed check. It reads up to 8192 bytes per call
     * into the buffer until source returns -1. The total counts every byte read, including any
     * tail still held in the buffer afterwards.
     */
    override fun transferFrom(source: Source): Long {
        var totalBytesRead = 0L
        while (true) {
            val readCount = source.read(buffer, 8192L)
            if (readCount == -1L) break
            totalBytesRead += readCount
            emitCompleteSegments()
        }
        return totalBytesRead
    }

    /**
     * Pushes every buffered byte, not just complete segments, before asking the downstream sink to
     * flush; an empty buffer skips straight to sink.flush().
     */
    override fun flush() {
        check(!closed) { "closed" }
        if (buffer.size > 0L) {
            sink.writeBuffer(buffer, buffer.size)
        }
        sink.flush()
    }

    /**
     * A second call returns immediately. If both the final write and sink.close() fail, only the
     * write's exception is rethrown and the close failure is dropped.
     */
    override fun close() {
        if (closed) return

        // Emit buffered data to the underlying sink. If this fails, we still need
        // to close the sink; otherwise we risk leaking resources.
        var thrown: Throwable? = null
        try {
            if (buffer.size > 0L) {
                sink.writeBuffer(buffer, buffer.size)
            }
        } catch (e: Throwable) {
            thrown = e
        }
        try {
            sink.close()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
        // Set before rethrowing, so the sink counts as closed even when close throws.
        closed = true
        if (thrown != null) throw thrown
    }

    override fun toString() = "buffer($sink)"
}

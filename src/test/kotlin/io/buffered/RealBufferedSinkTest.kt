/*
 * Tests RealBufferedSink against a RecordingSink that stores what it receives, counts flush and
 * close calls, and can throw on write or close. Writes pass whole 8192-byte segments downstream
 * and hold the rest until flush. Close sends the held tail, closes the downstream exactly once and
 * rethrows the first failure.
 */
package io.buffered

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RealBufferedSinkTest {

    private class RecordingSink(val failWrite: Throwable? = null, val failClose: Throwable? = null) : Sink {
        val received = Buffer()
        var flushes = 0
        var closes = 0
        override fun writeBuffer(source: Buffer, byteCount: Long) {
            failWrite?.let { throw it }
            received.writeBuffer(source, byteCount)
        }
        override fun timeout() = Timeout()
        override fun flush() { flushes++ }
        override fun close() { closes++; failClose?.let { throw it } }
    }

    @Test
    fun completeSegmentsGoOutAndFlushSendsTheTail() {
        val sink = RecordingSink()
        val buffered = RealBufferedSink(sink)
        // Of 10000 bytes, one full 8192 segment goes out and 1808 stay buffered.
        buffered.write(ByteArray(10000))
        assertEquals(8192, sink.received.size)
        assertEquals(1808, buffered.buffer.size)

        buffered.writeDecimalLong(-42).writeHexadecimalLong(255).writeUtf8("é")
        assertEquals(8192, sink.received.size)
        buffered.flush()
        // Flush sends the tail: "-42" is 3 bytes, "ff" 2 bytes and é 2 bytes in UTF-8.
        assertEquals(10000L + 3 + 2 + 2, sink.received.size)
        assertEquals(0, buffered.buffer.size)
        assertEquals(1, sink.flushes)
    }

    @Test
    fun closeClosesTheSinkAndKeepsTheFirstError() {
        val writeError = IOException("write")
        val sink = RecordingSink(failWrite = writeError, failClose = IOException("close"))
        val buffered = RealBufferedSink(sink)
        buffered.writeUtf8("tail")
        // Writing the buffered tail fails first, so that exception wins over the one from close,
        // yet the downstream is still closed.
        assertSame(writeError, runCatching { buffered.close() }.exceptionOrNull())
        assertEquals(1, sink.closes)
        assertTrue(!buffered.isOpen)
        // A second close does nothing; the downstream close count stays at 1.
        buffered.close()
        assertEquals(1, sink.closes)
    }
}

/*
 * Combines the channel and flush contracts with writers that return a BufferedSink, so calls can
 * chain. buffer exposes the bytes held in memory.
 */
package io.buffered

import java.io.Flushable
import java.nio.channels.WritableByteChannel

/**
 * A sink that keeps writes in its [buffer] and hands them on to the sink beneath.
 */
interface BufferedSink : WritableByteChannel, Flushable {
    val timeout: Timeout

    fun buffer(): Buffer

    fun emitCompleteSegments(): BufferedSink

    fun writeUtf8(string: String): BufferedSink

    fun writeByte(b: Int): BufferedSink

    fun writeShort(value: Int): BufferedSink

    fun writeInt(value: Int): BufferedSink

    fun writeByteString(byteString: ByteString): BufferedSink

    fun write(source: ByteArray): BufferedSink

    fun write(source: ByteArray, offset: Int, byteCount: Int): BufferedSink

    /**
     * Unlike the other writers this returns nothing, so it can only end a chain.
     */
    fun writeBuffer(source: Buffer, byteCount: Long)

    fun writeDecimalLong(value: Long): BufferedSink

    fun writeHexadecimalLong(value: Long): BufferedSink

    /** Reads source to its end; returns the number of bytes read. */
    fun transferFrom(source: Source): Long
}

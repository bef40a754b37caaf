/*
 * Each call writes to the end of the private okio buffer, which holds all the state; nothing here
 * reads bytes back out.
 */
package io.buffered

import java.nio.ByteBuffer

/**
 * Bytes held in memory. The work is handed on to okio's buffer: segments of 8192 bytes, UTF-8,
 * decimal and hexadecimal text.
 */
class Buffer {
    private val data = okio.Buffer()

    val size: Long get() = data.size

    /** Bytes in segments that are full; the partial tail segment is not counted. */
    fun completeSegmentByteCount(): Long = data.completeSegmentByteCount()

    fun writeUtf8(string: String) { data.writeUtf8(string) }

    fun writeUtf8CodePoint(codePoint: Int) { data.writeUtf8CodePoint(codePoint) }

    /**
     * Drains the ByteBuffer's remaining bytes and returns how many were taken.
     */
    fun write(source: ByteBuffer): Int = data.write(source)

    fun write(source: ByteArray) { data.write(source) }

    fun write(source: ByteArray, offset: Int, byteCount: Int) { data.write(source, offset, byteCount) }

    fun writeByte(b: Int) { data.writeByte(b) }

    /**
     * Writes the low 16 bits big-endian, e.g. 0x1234 as 0x12 and then 0x34; writeInt does the same
     * with four bytes.
     */
    fun writeShort(value: Int) { data.writeShort(value) }

    fun writeInt(value: Int) { data.writeInt(value) }

    fun writeByteString(byteString: ByteString) { data.write(byteString.bytes) }

    /** Moves byteCount bytes from the head of source to the end of this buffer. */
    fun writeBuffer(source: Buffer, byteCount: Long) { data.write(source.data, byteCount) }

    /**
     * Signed decimal text, e.g. -42 becomes the three characters -42.
     */
    fun writeDecimalLong(value: Long) { data.writeDecimalLong(value) }

    /**
     * Lowercase hex of the value read as unsigned, e.g. 255 gives ff and -1 gives sixteen f
     * characters.
     */
    fun writeHexadecimalLong(value: Long) { data.writeHexadecimalUnsignedLong(value) }
}

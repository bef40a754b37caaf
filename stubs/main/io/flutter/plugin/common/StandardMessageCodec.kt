// Stand-in for Flutter's StandardMessageCodec (io.flutter.plugin.common): a real binary encoding of
// null, booleans, numbers, strings, byte and number arrays, lists and maps, so that subclasses can
// add their own types with readValueOfType / writeValue. Written from the format's description.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns a value into one direct byte buffer by writing a type byte and its payload through
 * writeValue, and reads it back through readValue and readValueOfType, which recurse for lists and
 * maps. decodeMessage fails if bytes remain after the first value. Every multi-byte number is
 * written little-endian. Flutter's class instead writes in the host's native order.
 */
open class StandardMessageCodec : MessageCodec<Any?> {

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        val bytes = stream.toByteArray()
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).also { it.flip() }
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        message.order(ByteOrder.nativeOrder())
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL.toInt())
            true -> stream.write(TRUE.toInt())
            false -> stream.write(FALSE.toInt())
            is Int, is Short, is Byte -> {
                stream.write(INT.toInt()); writeInt(stream, (value as Number).toInt())
            }
            is Long -> {
                stream.write(LONG.toInt()); writeLong(stream, value)
            }
            is Float, is Double -> {
                stream.write(DOUBLE.toInt()); writeAlignment(stream, 8)
                writeLong(stream, java.lang.Double.doubleToLongBits((value as Number).toDouble()))
            }
            is BigInteger -> {
                stream.write(BIGINT.toInt()); writeBytes(stream, value.toString(16).toByteArray())
            }
            is CharSequence -> {
                stream.write(STRING.toInt()); writeBytes(stream, value.toString().toByteArray())
            }
            is ByteArray -> {
                stream.write(UINT8_ARRAY.toInt()); writeBytes(stream, value)
            }
            is IntArray -> {
                stream.write(INT32_ARRAY.toInt()); writeSize(stream, value.size); writeAlignment(stream, 4)
                value.forEach { writeInt(stream, it) }
            }
            is LongArray -> {
                stream.write(INT64_ARRAY.toInt()); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeLong(stream, it) }
            }
            is DoubleArray -> {
                stream.write(FLOAT64_ARRAY.toInt()); writeSize(stream, value.size); writeAlignment(stream, 8)
                value.forEach { writeLong(stream, java.lang.Double.doubleToLongBits(it)) }
            }
            is FloatArray -> {
                stream.write(FLOAT32_ARRAY.toInt()); writeSize(stream, value.size); writeAlignment(stream, 4)
                value.forEach { writeInt(stream, java.lang.Float.floatToIntBits(it)) }
            }
            is List<*> -> {
                stream.write(LIST.toInt()); writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP.toInt()); writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.int
        LONG -> buffer.long
        BIGINT -> BigInteger(String(readBytes(buffer)), 16)
        DOUBLE -> { readAlignment(buffer, 8); buffer.double }
        STRING -> String(readBytes(buffer))
        UINT8_ARRAY -> readBytes(buffer)
        INT32_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); IntArray(n) { buffer.int } }
        INT64_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); LongArray(n) { buffer.long } }
        FLOAT64_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 8); DoubleArray(n) { buffer.double } }
        FLOAT32_ARRAY -> { val n = readSize(buffer); readAlignment(buffer, 4); FloatArray(n) { buffer.float } }
        LIST -> { val n = readSize(buffer); ArrayList<Any?>(n).apply { repeat(n) { add(readValue(buffer)) } } }
        MAP -> { val n = readSize(buffer); HashMap<Any?, Any?>().apply { repeat(n) { put(readValue(buffer), readValue(buffer)) } } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    /**
     * This helper is private in this stub, as are readSize, the byte and alignment helpers and the
     * int and long writers below. In Flutter's StandardMessageCodec they are protected static, so
     * a subclass there can call them from its own writeValue or readValueOfType override, but a
     * subclass of this stub cannot.
     */
    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = when {
        size < 254 -> stream.write(size)
        size <= 0xffff -> { stream.write(254); writeChar(stream, size) }
        else -> { stream.write(255); writeInt(stream, size) }
    }

    private fun readSize(buffer: ByteBuffer): Int {
        val first = buffer.get().toInt() and 0xff
        return when {
            first < 254 -> first
            first == 254 -> buffer.char.code
            else -> buffer.int
        }
    }

    private fun writeChar(stream: ByteArrayOutputStream, value: Int) = writeLittleEndian(stream, value.toLong(), 2)

    private fun writeInt(stream: ByteArrayOutputStream, value: Int) = writeLittleEndian(stream, value.toLong(), 4)

    private fun writeLong(stream: ByteArrayOutputStream, value: Long) = writeLittleEndian(stream, value, 8)

    // The buffers are read in native order; both machine kinds here (x86 and Arm) are little-endian.
    private fun writeLittleEndian(stream: ByteArrayOutputStream, value: Long, bytes: Int) {
        for (i in 0 until bytes) stream.write((value ushr (8 * i)).toInt() and 0xff)
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes, 0, bytes.size)
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

    private fun writeAlignment(stream: ByteArrayOutputStream, alignment: Int) {
        val mod = stream.size() % alignment
        if (mod != 0) repeat(alignment - mod) { stream.write(0) }
    }

    private fun readAlignment(buffer: ByteBuffer, alignment: Int) {
        val mod = buffer.position() % alignment
        if (mod != 0) buffer.position(buffer.position() + alignment - mod)
    }

    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()

        private const val NULL: Byte = 0
        private const val TRUE: Byte = 1
        private const val FALSE: Byte = 2
        private const val INT: Byte = 3
        private const val LONG: Byte = 4
        private const val BIGINT: Byte = 5
        private const val DOUBLE: Byte = 6
        private const val STRING: Byte = 7
        private const val UINT8_ARRAY: Byte = 8
        private const val INT32_ARRAY: Byte = 9
        private const val INT64_ARRAY: Byte = 10
        private const val FLOAT64_ARRAY: Byte = 11
        private const val LIST: Byte = 12
        private const val MAP: Byte = 13
        private const val FLOAT32_ARRAY: Byte = 14
    }
}

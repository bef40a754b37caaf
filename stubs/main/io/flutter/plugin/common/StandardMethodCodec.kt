// Stand-in for Flutter's StandardMethodCodec (io.flutter.plugin.common): method calls and their
// reply envelopes encoded with a StandardMessageCodec.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class StandardMethodCodec(private val messageCodec: StandardMessageCodec) : MethodCodec {

    /**
     * Flutter writes the method and arguments as two values, not one list, so these bytes differ
     * from Flutter's.
     */
    override fun encodeMethodCall(methodCall: MethodCall): ByteBuffer =
        messageCodec.encodeMessage(listOf(methodCall.method, methodCall.arguments))!!

    override fun decodeMethodCall(methodCall: ByteBuffer?): MethodCall {
        val list = messageCodec.decodeMessage(methodCall) as? List<*>
        val method = list?.getOrNull(0) as? String ?: throw IllegalArgumentException("Method call corrupted")
        return MethodCall(method, list.getOrNull(1))
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer = envelope(0, result)

    override fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer =
        envelope(1, listOf(errorCode, errorMessage, errorDetails))

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val bytes = ByteArray(envelope.remaining()).also { envelope.get(it) }
        val value = if (bytes.size > 1) messageCodec.decodeMessage(buffer(bytes.copyOfRange(1, bytes.size))) else null
        if (bytes.isNotEmpty() && bytes[0].toInt() == 0) return value
        val error = value as? List<*> ?: throw IllegalArgumentException("Envelope corrupted")
        throw FlutterException(error[0] as String, error[1] as String?, error[2])
    }

    private fun envelope(kind: Int, value: Any?): ByteBuffer {
        val stream = ByteArrayOutputStream()
        // Flutter writes the value into this same stream, so its alignment padding counts the kind
        // byte.
        stream.write(kind)
        messageCodec.encodeMessage(value)?.let { val b = ByteArray(it.remaining()); it.get(b); stream.write(b) }
        return buffer(stream.toByteArray())
    }

    private fun buffer(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).order(java.nio.ByteOrder.nativeOrder()).put(bytes).also { it.flip() }

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec(StandardMessageCodec.INSTANCE)
    }
}

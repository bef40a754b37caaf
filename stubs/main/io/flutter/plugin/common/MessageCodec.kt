// Stand-in for Flutter's message and method codec interfaces (io.flutter.plugin.common).
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

interface MethodCodec {
    fun encodeMethodCall(methodCall: MethodCall): ByteBuffer

    fun decodeMethodCall(methodCall: ByteBuffer?): MethodCall

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer

    fun encodeErrorEnvelope(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer

    /** Gives the result of a success envelope, or throws [FlutterException] for an error one. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}

class FlutterException(val code: String, message: String?, val details: Any?) : RuntimeException(message)

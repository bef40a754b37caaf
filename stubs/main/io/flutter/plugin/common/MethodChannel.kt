// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common): method calls over a messenger.
package io.flutter.plugin.common

import android.util.Log
import java.nio.ByteBuffer

class MethodChannel @JvmOverloads constructor(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE
) {

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        messenger.send(name, codec.encodeMethodCall(MethodCall(method, arguments)), callback?.let { result ->
            BinaryMessenger.BinaryReply { reply ->
                if (reply == null) {
                    result.notImplemented()
                } else {
                    // Only FlutterException is caught here, while Flutter's channel also catches
                    // and logs other RuntimeExceptions from decoding or the callback.
                    try {
                        result.success(codec.decodeEnvelope(reply))
                    } catch (e: FlutterException) {
                        result.error(e.code, e.message, e.details)
                    }
                }
            }
        })
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingMethodCallHandler(it) })
    }

    private inner class IncomingMethodCallHandler(private val handler: MethodCallHandler) :
        BinaryMessenger.BinaryMessageHandler {
        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = codec.decodeMethodCall(message)
            try {
                handler.onMethodCall(call, object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            } catch (e: RuntimeException) {
                Log.e("MethodChannel#$name", "Failed to handle method call", e)
                // Flutter's channel puts the stack trace in a separate stacktrace field with null
                // details, while here it goes into the error's details.
                reply.reply(codec.encodeErrorEnvelope("error", e.message, Log.getStackTraceString(e)))
            }
        }
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

// Stand-in for Flutter's EventChannel (io.flutter.plugin.common): the Dart side sends "listen" and
// "cancel" calls, the platform side answers with events on the same channel.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    private val codec: MethodCodec = StandardMethodCodec.INSTANCE

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            val call = codec.decodeMethodCall(message)
            // Unlike Flutter's EventChannel, a repeated listen doesn't cancel the earlier stream,
            // cancel with no open stream still succeeds, and the sink keeps sending after cancel
            // or endOfStream.
            when (call.method) {
                "listen" -> {
                    handler.onListen(call.arguments, object : EventSink {
                        override fun success(event: Any?) = messenger.send(name, codec.encodeSuccessEnvelope(event))

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                            messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))

                        override fun endOfStream() = messenger.send(name, null)
                    })
                    reply.reply(codec.encodeSuccessEnvelope(null))
                }
                "cancel" -> {
                    handler.onCancel(call.arguments)
                    reply.reply(codec.encodeSuccessEnvelope(null))
                }
                else -> reply.reply(null)
            }
        }
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun endOfStream()
    }
}

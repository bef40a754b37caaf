// Stand-in for the Flutter engine's DartExecutor (io.flutter.embedding.engine.dart): the messenger
// between the platform side's channel handlers and the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** The Dart side: gets each message the platform sends. Without one, every send is answered with null. */
    var dartSide: ((channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val reply = BinaryMessenger.BinaryReply { callback?.reply(it) }
        dartSide?.invoke(channel, message, reply) ?: reply.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    /** A message from the Dart side to the handler on [channel]; with no handler the reply is null. */
    fun dispatchFromDart(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
        val handler = synchronized(handlers) { handlers[channel] }
        if (handler == null) reply.reply(null) else handler.onMessage(message, reply)
    }
}

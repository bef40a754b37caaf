/*
 * Moves payment results onto the given looper's thread: whatever thread sends a Message carrying
 * the result map, handleMessage forwards it to PayResultListener there.
 */
package payment

import android.os.Handler
import android.os.Looper
import android.os.Message

/** Hands each message's obj (the payment's result map) to the listener on the looper's thread. */
class PayHandler(private val listener: PayResultListener, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        // The as? cast checks only that obj is a Map; anything else arrives at the listener as
        // null.
        @Suppress("UNCHECKED_CAST")
        listener.onResult(msg.obj as? Map<String, String>)
    }
}

package app.callback

/**
 * What the push receiver tells the push plugin.
 */
interface PushEventListener {
    fun onMessageClicked(extraJson: String, msgId: String)
}

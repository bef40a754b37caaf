/*
 * Callbacks for a registration token with its user id, an arriving notification, and a tapped
 * message's extras and id.
 */
package app.callback

import cn.jpush.android.api.NotificationMessage

/**
 * What the push receiver tells the push plugin.
 */
interface PushEventListener {
    fun onTokenReceived(token: String, userID: String)

    fun onMessageReceived(message: NotificationMessage)

    fun onMessageClicked(extraJson: String, msgId: String)
}

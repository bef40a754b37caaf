/*
 * Bridges JPush callbacks to one static PushEventListener. A new registration id is saved as the
 * device's push token and passed to the listener together with the stored user id. Notification
 * arrivals and taps go to the listener as well. Taps that open the app through an intent instead
 * of this receiver are parsed by handleIntent. With no listener set, every event is dropped; only
 * the token is still saved.
 */
package top.brimetor.push.receiver

import android.content.Context
import android.content.Intent
import app.callback.PushEventListener
import app.oaid.DeviceSync
import app.push.PushReport
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import org.json.JSONObject

/**
 * The app's JPush receiver: the registration id becomes the push token, reported for the user the
 * alias was set for; arrived and clicked notifications go to the listener.
 */
class CFPushMessageReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context, registrationId: String) {
        DeviceSync.setPushToken(registrationId)
        // The user id is read from PushReport's store and is empty when none was saved.
        listener?.onTokenReceived(registrationId, PushReport.store.getString("user_id", "").orEmpty())
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        listener?.onMessageReceived(message)
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        listener?.onMessageClicked(message.notificationExtras, message.msgId)
    }

    companion object {
        /**
         * The system creates receiver instances itself, so the listener lives in the companion and
         * is shared by all of them.
         */
        private var listener: PushEventListener? = null

        fun setListener(listener: PushEventListener) {
            this.listener = listener
        }

        fun clearListener() {
            listener = null
        }

        /**
         * A clicked push opens the activity with JPush's "JMessageExtra" JSON: its "n_extras" and
         * "msg_id" go to the listener. Intents without it are not pushes.
         */
        fun handleIntent(intent: Intent?) {
            val extra = intent?.getStringExtra("JMessageExtra") ?: return
            // Malformed JSON is ignored, the same as a missing extra.
            val json = runCatching { JSONObject(extra) }.getOrNull() ?: return
            // optString gives an empty string for a missing key, so the listener gets "" rather
            // than null.
            listener?.onMessageClicked(json.optString("n_extras"), json.optString("msg_id"))
        }
    }
}

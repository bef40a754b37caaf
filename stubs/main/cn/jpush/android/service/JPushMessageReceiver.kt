// Stand-in for the JPush SDK's receiver base (cn.jpush.android.service): the SDK's broadcasts to
// the app (a registration id, a notification arrived, a notification clicked) reach the app's
// subclass as calls, with the notification's message id and extras.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val message = NotificationMessage(intent.getStringExtra(EXTRA_MSG_ID) ?: "", intent.getStringExtra(EXTRA_EXTRA) ?: "")
        // Only these three actions reach the subclass and any other broadcast is dropped, while
        // JPush's receiver also has callbacks such as onMessage and onConnected.
        when (intent.action) {
            ACTION_REGISTRATION -> onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID) ?: return)
            ACTION_NOTIFICATION_RECEIVED -> onNotifyMessageArrived(context, message)
            ACTION_NOTIFICATION_OPENED -> onNotifyMessageOpened(context, message)
        }
    }

    open fun onRegister(context: Context, registrationId: String) {}

    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}

    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}

    companion object {
        const val ACTION_REGISTRATION = "cn.jpush.android.intent.REGISTRATION"
        const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
        const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
        const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
        const val EXTRA_MSG_ID = "cn.jpush.android.MSG_ID"
        const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"
    }
}

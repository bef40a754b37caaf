// Stand-in for the JPush SDK's NotificationMessage (cn.jpush.android.api): a notification as the
// push receiver gets it.
package cn.jpush.android.api

/**
 * Only two fields are kept; JPush's class also carries the title, content and more.
 */
class NotificationMessage(
    @JvmField val msgId: String,
    @JvmField val notificationExtras: String,
)

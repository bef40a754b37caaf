// Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api): JPush's service cannot be
// reached from here. init gives the device a registration id (kept in the app's preferences) and
// tells the app's push receiver of it by broadcast; setAlias checks the alias and answers through
// its callback on the main thread.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.jpush.android.service.JPushMessageReceiver
import java.util.UUID

object JPushInterface {
    private var debug = false
    private var channel: String? = null

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        this.debug = debug
    }

    @JvmStatic
    fun setChannel(context: Context, channel: String?) {
        this.channel = channel
        if (debug) Log.d("JPush", "channel $channel")
    }

    @JvmStatic
    fun init(context: Context) {
        val prefs = context.getSharedPreferences("jpush", Context.MODE_PRIVATE)
        // The id is a random UUID without dashes, cut to 19 characters and kept in preferences,
        // where JPush's SDK gets the registration id from its server.
        val id = prefs.getString("registration_id", null)
            ?: UUID.randomUUID().toString().replace("-", "").take(19).also {
                prefs.edit().putString("registration_id", it).apply()
            }
        if (debug) Log.d("JPush", "registered $id")
        context.sendBroadcast(Intent(JPushMessageReceiver.ACTION_REGISTRATION).setPackage(context.packageName)
            .putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, id))
    }

    /** The registration id init gave this device, "" before. */
    @JvmStatic
    fun getRegistrationID(context: Context): String =
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("registration_id", "") ?: ""

    /** Answers 0, or 6003 for an alias with other than letters, digits and _, 6004 past 40 bytes. */
    @JvmStatic
    fun setAlias(context: Context, alias: String, callback: TagAliasCallback) {
        val code = when {
            !alias.matches(Regex("[\\p{L}\\p{Nd}_]+")) -> 6003
            alias.toByteArray().size > 40 -> 6004
            else -> 0
        }
        Handler(Looper.getMainLooper()).post { callback.gotResult(code, alias, null) }
    }
}

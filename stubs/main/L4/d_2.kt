// Stand-in for the QQ connect SDK's entry (L4.d_2), under the names its callers use. QQ is
// installed when the package manager holds its package (com.tencent.mobileqq). A login or share
// starts QQ's activity for a result and answers only when that result comes back (r reads it):
// extras key_response (JSON), or key_error_code / key_error_msg / key_error_detail; a cancelled
// result is a cancel.
package L4

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import org.json.JSONObject
import z4.b_2

class d_2 private constructor(private val appId: String) {
    private val token = b_2(appId)

    /** Whether QQ is installed. */
    fun l(context: Context): Boolean = isInstalled(context)

    /** Login: starts QQ's login for a result; 0 when started, -1 when QQ cannot be started. */
    fun p(activity: Activity, scope: String, listener: c_2): Int =
        if (start(activity, LOGIN, Bundle().apply { putString("scope", scope) })) 0 else -1

    /** Share to a QQ chat. */
    fun y(activity: Activity, params: Bundle, listener: c_2) = share(activity, QQ_SHARE, params, listener)

    /** Share to QZone. */
    fun s(activity: Activity, params: Bundle, listener: c_2) = share(activity, QZONE_SHARE, params, listener)

    /** Publish to QZone. */
    fun z(activity: Activity, params: Bundle, listener: c_2) = share(activity, QZONE_SHARE, params, listener)

    /** Takes the session from QQ's login answer. */
    fun j(json: JSONObject) {
        token.accessToken = json.optString("access_token")
        token.openId = json.optString("openid")
        token.expiresAt = System.currentTimeMillis() + json.optLong("expires_in") * 1000
    }

    /** Saves the session; this stand-in keeps it in memory only (j). */
    fun t(json: JSONObject) {}

    /** Whether the session has a token and an openId and has not expired. */
    fun m(): Boolean = !token.accessToken.isNullOrEmpty() && !token.openId.isNullOrEmpty() &&
        System.currentTimeMillis() < token.expiresAt

    fun i(): b_2 = token

    private fun share(activity: Activity, requestCode: Int, params: Bundle, listener: c_2) {
        if (!start(activity, requestCode, params)) listener.a(e_2(-1, "QQ could not be started", null))
    }

    private fun start(activity: Activity, requestCode: Int, params: Bundle): Boolean {
        if (!isInstalled(activity)) return false
        val intent = Intent().setPackage(QQ_PACKAGE).putExtras(params).putExtra("appid", appId)
        return try {
            activity.startActivityForResult(intent, requestCode)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    companion object {
        const val QQ_PACKAGE = "com.tencent.mobileqq"
        private const val LOGIN = 11101
        private const val QQ_SHARE = 10103
        private const val QZONE_SHARE = 10104
        private var permissionGranted = false

        /** Whether the user has allowed the SDK to run. */
        @JvmStatic
        fun v(granted: Boolean) {
            permissionGranted = granted
        }

        /** The SDK for appId; null while the user has not allowed it (v). */
        @JvmStatic
        fun f(appId: String, context: Context, authorities: String): d_2? =
            if (permissionGranted) d_2(appId) else null

        /** Whether sharing to a QQ chat is possible. */
        @JvmStatic
        fun o(context: Context): Boolean = isInstalled(context)

        /** Whether sharing to QZone is possible. */
        @JvmStatic
        fun n(context: Context): Boolean = isInstalled(context)

        /** Reads QQ's activity result and tells the listener; false for a request that is not QQ's. */
        @JvmStatic
        fun r(requestCode: Int, resultCode: Int, data: Intent?, listener: c_2): Boolean {
            if (requestCode != LOGIN && requestCode != 10102 && requestCode != QQ_SHARE && requestCode != QZONE_SHARE) {
                return false
            }
            val error = data?.getIntExtra("key_error_code", 0) ?: 0
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                error != 0 -> listener.a(e_2(error, data?.getStringExtra("key_error_msg"), data?.getStringExtra("key_error_detail")))
                else -> {
                    val json = runCatching { JSONObject(data?.getStringExtra("key_response") ?: "{}") }.getOrNull()
                    if (json == null) listener.a(e_2(-4, "QQ's answer is not JSON", null)) else listener.c(json)
                }
            }
            return true
        }

        private fun isInstalled(context: Context): Boolean = try {
            context.packageManager.getPackageInfo(QQ_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}

// Stand-in for the QQ connect SDK's entry (com.tencent.tauth.Tencent). QQ is installed when the
// package manager holds its package (com.tencent.mobileqq). A login or share starts QQ's activity
// for a result and answers only when that result comes back (onActivityResultData reads it):
// extras key_response (JSON), or key_error_code / key_error_msg / key_error_detail; a cancelled
// result is a cancel.
package com.tencent.tauth

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import org.json.JSONObject
import com.tencent.connect.auth.QQToken

class Tencent private constructor(private val appId: String) {
    private val token = QQToken(appId)

    /** Whether QQ is installed. */
    fun isQQInstalled(context: Context): Boolean = isInstalled(context)

    /** Login: starts QQ's login for a result; 0 when started, -1 when QQ cannot be started. */
    fun login(activity: Activity, scope: String, listener: IUiListener): Int =
        if (start(activity, LOGIN, Bundle().apply { putString("scope", scope) })) 0 else -1

    /** Share to a QQ chat. */
    fun shareToQQ(activity: Activity, params: Bundle, listener: IUiListener) = share(activity, QQ_SHARE, params, listener)

    /** Publish to QZone. */
    fun publishToQzone(activity: Activity, params: Bundle, listener: IUiListener) = share(activity, QZONE_SHARE, params, listener)

    /** Share to QZone. */
    fun shareToQzone(activity: Activity, params: Bundle, listener: IUiListener) = share(activity, QZONE_SHARE, params, listener)

    /** Takes the session from QQ's login answer. */
    fun initSessionCache(json: JSONObject) {
        token.accessToken = json.optString("access_token")
        token.openId = json.optString("openid")
        token.expiresAt = System.currentTimeMillis() + json.optLong("expires_in") * 1000
    }

    /** Saves the session; this stand-in keeps it in memory only (initSessionCache). */
    fun saveSession(json: JSONObject) {}

    /** Whether the session has a token and an openId and has not expired. */
    fun isSessionValid(): Boolean = !token.accessToken.isNullOrEmpty() && !token.openId.isNullOrEmpty() &&
        System.currentTimeMillis() < token.expiresAt

    fun getQQToken(): QQToken = token

    private fun share(activity: Activity, requestCode: Int, params: Bundle, listener: IUiListener) {
        if (!start(activity, requestCode, params)) listener.onError(UiError(-1, "QQ could not be started", null))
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
        fun setIsPermissionGranted(granted: Boolean) {
            permissionGranted = granted
        }

        /** The SDK for appId; null while the user has not allowed it (setIsPermissionGranted). */
        @JvmStatic
        fun createInstance(appId: String, context: Context, authorities: String): Tencent? =
            if (permissionGranted) Tencent(appId) else null

        /** Whether sharing to a QQ chat is possible. */
        @JvmStatic
        fun isSupportShareToQQ(context: Context): Boolean = isInstalled(context)

        /** Whether sharing to QZone is possible. */
        @JvmStatic
        fun isSupportPushToQZone(context: Context): Boolean = isInstalled(context)

        /** Reads QQ's activity result and tells the listener; false for a request that is not QQ's. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
            if (requestCode != LOGIN && requestCode != 10102 && requestCode != QQ_SHARE && requestCode != QZONE_SHARE) {
                return false
            }
            val error = data?.getIntExtra("key_error_code", 0) ?: 0
            when {
                resultCode == Activity.RESULT_CANCELED -> listener.onCancel()
                error != 0 -> listener.onError(UiError(error, data?.getStringExtra("key_error_msg"), data?.getStringExtra("key_error_detail")))
                else -> {
                    val json = runCatching { JSONObject(data?.getStringExtra("key_response") ?: "{}") }.getOrNull()
                    if (json == null) listener.onError(UiError(-4, "QQ's answer is not JSON", null)) else listener.onComplete(json)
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

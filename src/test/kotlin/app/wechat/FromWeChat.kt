/*
 * Builds the response intents WeChat would send and starts WXEntryActivity with them. It does this
 * either directly or, through answerAuthLater, once the main looper runs, so the answer arrives
 * while a plugin call waits.
 */
package app.wechat

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.brimetor.chuqu.wxapi.WXEntryActivity
import org.robolectric.Robolectric
import java.security.MessageDigest

/** Plays WeChat answering a request: starts the app's entry activity with a response, as WeChat does. */
object FromWeChat {
    /**
     * Command type of an auth response; callers may overwrite _wxapi_command_type, as the share
     * test does with 2.
     */
    private const val AUTH = 1

    fun authIntent(context: Context, errCode: Int, code: String? = null): Intent =
        Intent(context, WXEntryActivity::class.java)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_sdkVersion", 0)
            .putExtra("_mmessage_checksum", checksum(0, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", AUTH)
            .putExtra("_wxapi_baseresp_errcode", errCode)
            .putExtra("_wxapi_sendauth_resp_token", code)

    /** Answers an auth request with [code] once the main looper runs (while a call waits). */
    fun answerAuthLater(context: Context, code: String) {
        Handler(Looper.getMainLooper()).post {
            Robolectric.buildActivity(WXEntryActivity::class.java, authIntent(context, 0, code)).setup()
        }
    }

    /**
     * Keeps characters 1 to 8 of the version, package and fixed suffix; for 0 and com.tencent.mm
     * that is com.tenc. It returns the MD5 of that text as 32 lowercase hex ASCII bytes.
     */
    private fun checksum(sdkVersion: Int, appPackage: String): ByteArray {
        val text = "$sdkVersion${appPackage}mMcShCsTr".substring(1, 9)
        return MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }.toByteArray()
    }
}

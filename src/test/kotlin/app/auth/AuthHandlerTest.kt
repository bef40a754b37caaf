/*
 * Drives login through the cf_login channel the way Flutter would and checks the maps it answers.
 * QQ's answer is faked as an activity result posted ahead of the call, and WeChat's as an auth
 * code. The tests cover install checks, the fields of a success, and QQ failing when it is absent,
 * cancelled, erroring or answering without a token.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.wechat.FromWeChat
import com.brimetor.chuqu.LaunchedApp
import host.Installed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthHandlerTest {

    /**
     * In these tests platform 1 is QQ and platform 0 is WeChat; the answer is a map holding
     * success plus fields for that platform.
     */
    private fun LaunchedApp.auth(platform: Int) = dart.call("cf_login", "cf_login:auth", mapOf("platform" to platform)).value as Map<*, *>

    /** Plays QQ answering the login: its activity result comes back while the call waits. */
    private fun LaunchedApp.qqAnswersLater(resultCode: Int, data: Intent) {
        Handler(Looper.getMainLooper()).post { activity.onActivityResult(11101, resultCode, data) }
    }

    @Test
    fun loginAnswersQqsTokenAndOpenIdAndWeChatsCode() {
        val app = LaunchedApp()
        // Accepting privacy for platforms 0 and 1 must answer true before any other call.
        assertEquals(true, app.dart.call("cf_login", "cf_login:privacy_ok", listOf(0, 1)).value)
        assertEquals(false, app.dart.call("cf_login", "cf_login:isInstall", mapOf("platform" to 1)).value)
        Installed.install(app.app, "com.tencent.mobileqq")
        Installed.install(app.app, "com.tencent.mm")
        assertEquals(true, app.dart.call("cf_login", "cf_login:isInstall", mapOf("platform" to 1)).value)

        // The answer is queued before auth(1) because the call waits, and the posted result runs
        // during that wait.
        app.qqAnswersLater(Activity.RESULT_OK, Intent().putExtra("key_response",
            """{"access_token":"AT1","openid":"OPEN1","expires_in":7776000}"""))
        val qq = app.auth(1)
        assertEquals(listOf(true, "AT1", "OPEN1"), listOf(qq["success"], qq["accessToken"], qq["openId"]))

        // WeChat's answer is queued the same way, before auth(0) starts waiting.
        FromWeChat.answerAuthLater(app.app, "CODE1")
        val wechat = app.auth(0)
        assertEquals(listOf(true, "CODE1"), listOf(wechat["success"], wechat["authCode"]))
    }

    @Test
    fun qqLoginFailsWithoutQqAndWhenQqCancelsOrErrs() {
        val app = LaunchedApp()
        app.dart.call("cf_login", "cf_login:privacy_ok", listOf(1))
        // With privacy accepted but QQ not installed, login fails without any answer queued.
        assertEquals(false, app.auth(1)["success"])

        Installed.install(app.app, "com.tencent.mobileqq")
        app.qqAnswersLater(Activity.RESULT_CANCELED, Intent())
        assertEquals(listOf(false, "授权取消"), app.auth(1).let { listOf(it["success"], it["msg"]) })

        // An error code in the answer gives the generic failure message, not the cancel message.
        app.qqAnswersLater(Activity.RESULT_OK, Intent().putExtra("key_error_code", -6))
        assertEquals(listOf(false, "授权失败"), app.auth(1).let { listOf(it["success"], it["msg"]) })

        // An answer without a token is no session.
        app.qqAnswersLater(Activity.RESULT_OK, Intent().putExtra("key_response", """{"openid":"OPEN1"}"""))
        assertEquals(false, app.auth(1)["success"])
    }
}

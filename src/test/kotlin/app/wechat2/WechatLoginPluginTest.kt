/*
 * Runs WeChat login over the cf_login_wechat channel and checks that wechat:auth replies with the
 * code carried by the auth response that reaches WXEntryActivity, as data.auth_code.
 */
package app.wechat2

import app.wechat.FromWeChat
import com.brimetor.chuqu.LaunchedApp
import host.Installed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatLoginPluginTest {

    @Test
    fun authAnswersWithTheCodeWeChatSendsToTheEntryActivity() {
        val app = LaunchedApp()
        Installed.install(app.app, "com.tencent.mm")
        assertEquals(true, app.dart.call("cf_login_wechat", "wechat:init").value)
        assertEquals(true, app.dart.call("cf_login_wechat", "wechat:isInstalled").value)

        // Queued on the main looper before the call, so the response is delivered while
        // wechat:auth is waiting.
        FromWeChat.answerAuthLater(app.app, "CODE7")
        val reply = app.dart.call("cf_login_wechat", "wechat:auth").value as Map<*, *>
        assertEquals(mapOf("code" to 0, "msg" to "", "success" to true, "data" to mapOf("auth_code" to "CODE7")), reply)
    }
}

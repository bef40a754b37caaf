/*
 * Drives the cf_share channel of a launched app through three share flows and compares the JSON
 * text each call returns. Each test first calls with the target package absent. It then registers
 * the package with Installed and, before each share, sets through OtherApp.answers how the target
 * replies to the intent the plugin starts. Replies come back by starting XhsShareResultActivity,
 * through the main activity's onActivityResult, or by starting WXEntryActivity with a response
 * built by FromWeChat.
 */
package app.share.tencent

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import app.wechat.FromWeChat
import com.brimetor.chuqu.LaunchedApp
import com.brimetor.chuqu.wxapi.WXEntryActivity
import com.xingin.xhssharesdk.core.XhsShareResultActivity
import host.Installed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TalveRenPluginTest {
    private val app = LaunchedApp()

    /**
     * Runs after app is launched, because property initialisers and init blocks run in declaration
     * order. It runs again for every test, because JUnit builds a new instance per test method.
     */
    init {
        OtherApp.forgetFileProviderFolders()
    }

    private fun call(method: String, args: Any? = null) = app.dart.call("cf_share", method, args).value

    /**
     * Calls with an empty argument map and reads the digit after "code": in the reply, so a reply
     * of {"code":2,...} passes. The pattern takes a single digit.
     */
    private fun paramsErr(method: String) =
        assertEquals(2, (call(method, emptyMap<String, Any>()) as String).let { Regex("\"code\":(\\d)").find(it)!!.groupValues[1].toInt() })

    @Test
    fun xiaohongshuSharesANoteAndAnswersWhenXiaohongshuDoes() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
        assertEquals(true, call("red:init"))
        assertEquals(false, call("red:isInstalled"))
        val note = mapOf("type" to 1, "title" to "T", "image" to OtherApp.image(8))
        assertEquals("""{"code":3,"msg":"小红书版本过低"}""", call("red:share", note))
        paramsErr("red:share")

        Installed.install(app.app, "com.xingin.xhs")
        assertEquals(true, call("red:isInstalled"))
        var images: List<String>? = null
        OtherApp.answers("com.xingin.xhs") {
            images = it.getStringArrayListExtra("xhs_note_images")
            xiaohongshuAnswers(0)
        }
        assertEquals("""{"code":0,"msg":""}""", call("red:share", note))
        // The one image reaches the target as a string content URI under the app's file-provider
        // authority.
        assertTrue(images!!.single().startsWith("content://com.brimetor.chuqu.fileprovider/"))
        OtherApp.answers("com.xingin.xhs") { xiaohongshuAnswers(-1, "cancelled") }
        assertEquals("""{"code":4,"msg":"cancelled"}""", call("red:share", note))
    }

    /**
     * Starts the share-result activity with the error code and message extras, as the target app
     * would when it returns; setup() runs its lifecycle.
     */
    private fun xiaohongshuAnswers(code: Int, message: String? = null) {
        val answer = Intent(app.app, XhsShareResultActivity::class.java)
            .putExtra("xhs_error_code", code).putExtra("xhs_error_message", message)
        Robolectric.buildActivity(XhsShareResultActivity::class.java, answer).setup()
    }

    @Test
    fun qqSharesAndAnswersWithQqsActivityResult() {
        assertEquals(true, call("tencent:init"))
        assertEquals(false, call("tencent:isInstalled"))
        val image = mapOf("type" to 1, "image" to OtherApp.image(8))
        assertEquals("""{"code":4,"msg":""}""", call("tencent:chat_share", image))
        paramsErr("tencent:chat_share")

        Installed.install(app.app, "com.tencent.mobileqq")
        assertEquals(true, call("tencent:isInstalled"))
        OtherApp.answers("com.tencent.mobileqq") { app.activity.onActivityResult(10103, Activity.RESULT_OK, Intent().putExtra("key_response", "{}")) }
        assertEquals("""{"code":0,"msg":""}""", call("tencent:chat_share", image))
        OtherApp.answers("com.tencent.mobileqq") {
            // A result under request code 10104 with key_error_code and key_error_msg makes the
            // next share, here a web page to circle_share, answer code 4 with that message.
            app.activity.onActivityResult(10104, Activity.RESULT_OK, Intent().putExtra("key_error_code", -6).putExtra("key_error_msg", "bad"))
        }
        val page = mapOf("type" to 2, "title" to "Web", "webUrl" to "https://example.com/p")
        assertEquals("""{"code":4,"msg":"bad"}""", call("tencent:circle_share", page))
    }

    @Test
    fun weChatSharesAndAnswersThroughItsEntryActivityWithAThumbnailSizedByType() {
        assertEquals(true, call("wechat:init"))
        assertEquals(false, call("wechat:isInstalled"))
        paramsErr("wechat:chat_share")
        Installed.install(app.app, "com.tencent.mm")
        assertEquals(true, call("wechat:isInstalled"))

        // The same large thumbnail: a web page's is kept under 27 KB, a mini program's under 85 KB.
        val thumb = OtherApp.image(200)
        val widths = ArrayList<Int>()
        // Records the width of the thumbnail bytes the plugin sent, then starts WXEntryActivity.
        // Command type 2 replaces the auth type that authIntent set, because a later putExtra on
        // the same key overwrites it.
        fun answerWith(errCode: Int) = OtherApp.answers("com.tencent.mm") {
            val data = it.getByteArrayExtra("_wxobject_thumbdata")!!
            widths += BitmapFactory.decodeByteArray(data, 0, data.size).width
            val answer = FromWeChat.authIntent(app.app, errCode).putExtra("_wxapi_command_type", 2)
            Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
        }
        answerWith(0)
        val page = mapOf("type" to 2, "title" to "Web", "webUrl" to "https://example.com/p", "thumb" to thumb)
        assertEquals("""{"code":0,"msg":"分享成功"}""", call("wechat:chat_share", page))
        answerWith(-2)
        // Map addition keeps the right-hand value on a clash, so type becomes 3 while title,
        // webUrl and thumb carry over from the web page.
        val mini = page + mapOf("type" to 3, "wxMiniID" to "gh_1", "wxMiniPath" to "/p")
        assertEquals("""{"code":4,"msg":"分享失败"}""", call("wechat:chat_share", mini))
        // The mini program's thumbnail, recorded second, decodes wider than the web page's, as its
        // larger size limit allows.
        assertTrue("$widths", widths[0] < widths[1])
    }
}

/*
 * Tests the DouYin share methods of the cf_share channel without the real app. OtherApp.answers
 * registers a handler for intents sent to that package. The handler records the image paths of
 * each share, then answers by building DouYinEntryActivity with a response type, error code and
 * message. The first test covers the not-installed failure, which images each share kind sends,
 * the mapping of error codes to reply codes, and the argument errors. The second detaches the
 * activity while ShareData images are still being prepared, and expects exactly one reply.
 */
package talveren.douyin

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.share.tencent.OtherApp
import com.brimetor.chuqu.LaunchedApp
import host.Dart
import host.Installed
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import share.model.ShareData
import top.brimetor.cf_share.douyin.DouYinEntryActivity

@RunWith(RobolectricTestRunner::class)
class DouYinSharePluginTest {
    private val app = LaunchedApp()

    init {
        // Runs in init, so the OtherApp file-provider folders are forgotten before any test body
        // of this instance runs.
        OtherApp.forgetFileProviderFolders()
    }

    private fun call(method: String, args: Any? = null) = app.dart.call("cf_share", method, args).value

    /** Douyin answers the next share through the app's entry activity; [sent] gets the images it was sent. */
    private fun douyinAnswers(type: String, code: Int, sent: MutableList<List<String>>) = OtherApp.answers("com.ss.android.ugc.aweme") {
        // Each answered share appends one list, so sent holds one entry per share, in call order;
        // the !! fails the test if the image_paths extra is missing.
        sent += it.getStringArrayListExtra("image_paths")!!
        val answer = Intent(app.app, DouYinEntryActivity::class.java).putExtra("douyin_response_type", type)
            .putExtra("douyin_error_code", code).putExtra("douyin_error_msg", "m")
        // setup() takes the entry activity through create, start and resume with the answer
        // intent, so the reply is delivered synchronously inside the handler.
        Robolectric.buildActivity(DouYinEntryActivity::class.java, answer).setup()
    }

    @Test
    fun friendShareSendsTheSingleImageCircleShareTheListAndOnly20000IsSuccess() {
        assertEquals(true, call("douyin:init"))
        assertEquals(false, call("douyin:isInstalled"))
        // Before the package is installed, a share with a valid image fails with code 4.
        assertEquals("""{"code":4,"msg":"分享失败"}""", call("douyin:friend_share", mapOf("type" to 1, "image" to OtherApp.image(8))))
        Installed.install(app.app, "com.ss.android.ugc.aweme")
        assertEquals(true, call("douyin:isInstalled"))
        val one = OtherApp.image(8)
        val two = OtherApp.image(9)
        val sent = ArrayList<List<String>>()

        douyinAnswers("contact", 20000, sent)
        // The "contact" answer with error 20000 becomes code 0 with an empty msg. The size check
        // below shows that friend_share sent only image, even though images was given too.
        assertEquals("""{"code":0,"msg":""}""", call("douyin:friend_share", mapOf("type" to 1, "image" to one, "images" to listOf(one, two))))
        douyinAnswers("share", 0, sent)
        // Error code 0 is not success: the reply is code 4, with msg built as "code-" + error code
        // + ":" + error message, here "code-0:m".
        assertEquals("""{"code":4,"msg":"code-0:m"}""", call("douyin:circle_share", mapOf("type" to 1, "image" to one, "images" to listOf(one, two))))
        // friend_share sent one image and circle_share sent both images of its list.
        assertEquals(listOf(1, 2), sent.map { it.size })
        // Every sent path is a content URI of the app's file provider under sharedata, not a raw
        // file path.
        assertEquals(true, sent.flatten().all { it.startsWith("content://com.brimetor.chuqu.fileprovider/sharedata/") })

        // Each share kind needs its own field. circle_share without images and friend_share
        // without image both answer code 2 with this message.
        val noImage = """{"code":2,"msg":"参数异常，没有找到可分享的图片"}"""
        assertEquals(noImage, call("douyin:circle_share", mapOf("type" to 1, "image" to one)))
        assertEquals(noImage, call("douyin:friend_share", mapOf("type" to 1, "images" to listOf(one))))
        // An empty argument map is rejected with code 2 and a different message.
        assertEquals("""{"code":2,"msg":"参数为空"}""", call("douyin:friend_share", emptyMap<String, Any>()))
    }

    @Test
    fun anActivityGoneWhileTheImagesArePreparedIsAnswered() {
        val data = runBlocking { ShareData.createFromV2(app.app, mapOf("type" to 1, "images" to listOf(OtherApp.image(8), OtherApp.image(9)))) }!!
        val replies = ArrayList<Any?>()
        // shareContent is called directly with a Result that records every kind of answer, so a
        // missing or doubled reply changes replies.
        DouYinSharePlugin.shareContent(data, 1, object : MethodChannel.Result {
            override fun success(result: Any?) { replies += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
            override fun notImplemented() { replies += "notImplemented" }
        })
        // Runs while the first image is being made shareable.
        Handler(Looper.getMainLooper()).post { app.activity.flutterEngine!!.plugins.detachFromActivity() }
        // Waits up to 3000 ms for a first reply; the assertion then demands exactly one.
        Dart.idle(3000) { replies.isNotEmpty() }
        assertEquals(listOf<Any?>("""{"code":2,"msg":"参数异常"}"""), replies)
    }
}

/*
 * Tests the pay:pay and pay:isInstalled methods of the cf_wechat_pay channel through a
 * LaunchedApp. WeChat's answer is played by starting WXPayEntryActivity on the main looper while
 * the pay call waits. Each reply map is read as its success, payResult and message. The second
 * test walks through the ways a pay ends without that activity: bad data, WeChat not installed, a
 * later pay or a return to the app while one pay is open, and a result handed straight to
 * WechatPayPlugin.onPayResult.
 */
package wechat.pay

import android.os.Handler
import android.os.Looper
import app.wechat.FromWeChat
import app.wechat.model.WechatResult
import com.brimetor.chuqu.LaunchedApp
import com.brimetor.chuqu.wxapi.WXPayEntryActivity
import host.Installed
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatPayPluginTest {
    /**
     * A complete set of pay fields, sent as the data string of each pay.
     */
    private val payData = JSONObject(mapOf("appid" to "wx0000000000000000", "partnerid" to "1900000109",
        "prepayid" to "P1", "package" to "Sign=WXPay", "noncestr" to "N1", "timestamp" to "1412000000", "sign" to "S1")).toString()

    /**
     * pay waits 3 s for its reply by default; during that wait the main looper runs, so an answer
     * queued by weChatAnswersLater is delivered.
     */
    private fun LaunchedApp.pay(orderId: String, data: String = payData, waitMs: Long = 3000) =
        dart.call("cf_wechat_pay", "pay:pay", mapOf("orderId" to orderId, "data" to data), waitMs)

    /**
     * Throws a ClassCastException if the reply is not a map.
     */
    private fun Any?.state() = (this as Map<*, *>).let { listOf(it["success"], it["payResult"], it["message"]) }

    /** WeChat answers the pay request by starting the pay entry activity, once the main looper runs. */
    private fun LaunchedApp.weChatAnswersLater(errCode: Int) = Handler(Looper.getMainLooper()).post {
        // The intent is built by FromWeChat.authIntent for errCode and redirected to
        // WXPayEntryActivity. Its prepay id P1 comes back as realResultMap's prepayId.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, FromWeChat.authIntent(app, errCode)
            .setClass(app, WXPayEntryActivity::class.java)
            .putExtra("_wxapi_command_type", 5)
            .putExtra("_wxapi_payresp_prepayid", "P1")).setup()
    }

    /**
     * Unlike Dart.call, this keeps every answer a pay gets, so the test can check that the first
     * pay is answered exactly once.
     */
    private fun recording(replies: MutableList<Any?>) = object : MethodChannel.Result {
        override fun success(result: Any?) { replies.add(result.state()) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
        override fun notImplemented() { replies += "notImplemented" }
    }

    @Test
    fun payAnswersWhenWeChatAnswersThePayEntryActivity() {
        val app = LaunchedApp()
        // Without this, the package manager has no WeChat and pay answers -1.
        Installed.install(app.app, "com.tencent.mm")
        app.weChatAnswersLater(0)
        val reply = app.pay("w1").value as Map<*, *>
        // errCode 0 becomes success true, payResult 0.
        assertEquals(listOf(true, 0, "支付成功"), reply.state())
        assertEquals("P1", (reply["realResultMap"] as Map<*, *>)["prepayId"])
        assertEquals(true, app.dart.call("cf_wechat_pay", "pay:isInstalled").value)
    }

    @Test
    fun resultCodesAndTheWaysAPayEndsWithoutWeChatsAnswer() {
        val app = LaunchedApp()
        // With only sign in the data, the pay is refused as incomplete, with error code 0.
        assertEquals("error 0 发起微信支付失败--->参数不完整 参数不完整 null", app.pay("w1", """{"sign":"S1"}""").text)
        // Complete data, but WeChat is not installed yet: false and -1.
        assertEquals(listOf(false, -1, "支付失败"), app.pay("w1").value.state())

        Installed.install(app.app, "com.tencent.mm")
        // -2 from WeChat is reported as a cancel.
        app.weChatAnswersLater(-2)
        assertEquals(listOf(false, -2, "支付取消"), app.pay("w2").value.state())

        // A second pay answers the first "unknown", as does coming back without WeChat's answer.
        val first = ArrayList<Any?>()
        // Started straight through the plugin object rather than from Dart, so its answer lands in
        // first.
        WechatPayPlugin.startPay(app.app, MethodCall("pay:pay", mapOf("orderId" to "w3", "data" to payData)), recording(first))
        // Queued to run while w4 waits: the activity goes to the background and comes back with no
        // answer from WeChat.
        Handler(Looper.getMainLooper()).post { app.controller.pause().stop().restart().resume() }
        assertEquals(listOf(false, -100000, "未知"), app.pay("w4").value.state())
        // The first pay got exactly one answer, "unknown", although both the later pay and the
        // return to the app could have ended it.
        assertEquals(listOf<Any?>(listOf(false, -100000, "未知")), first)

        // w5 is still open when a failure with code -3 arrives through onPayResult; it is answered
        // false, -3 and the failure message.
        WechatPayPlugin.startPay(app.app, MethodCall("pay:pay", mapOf("orderId" to "w5", "data" to payData)), recording(first))
        WechatPayPlugin.onPayResult(WechatResult.failure(-3, "x"))
        assertEquals(listOf(false, -3, "支付失败"), first.last())
    }
}

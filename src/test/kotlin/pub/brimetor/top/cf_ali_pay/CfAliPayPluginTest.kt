/*
 * Tests the pay handler through the cf_ali_pay channel and by direct AliPayHandler.pay calls.
 * PayTask.answer scripts what the payment SDK returns, and Installed adds the payment app's
 * package. The tests check the reply when the app is absent, how resultStatus maps to success,
 * payResult and message, and the error when no activity is attached. They also check that each pay
 * is answered exactly once when a resume, a second pay or a thrown answer races the SDK's reply.
 * The After hook restores the unpaid answer so a scripted answer does not reach the next test.
 */
package pub.brimetor.top.cf_ali_pay

import com.alipay.sdk.app.PayTask
import com.brimetor.chuqu.LaunchedApp
import host.Dart
import host.Installed
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class CfAliPayPluginTest {
    private val order = mapOf("orderId" to "o1", "data" to "app_id=1&sign=s")

    private fun LaunchedApp.pay() = dart.call("cf_ali_pay", "pay:pay", order).value as Map<*, *>

    @After
    fun unpaid() {
        // PayTask.answer is shared between tests, so it is reset after each one.
        PayTask.answer = { PayTask.UNPAID }
    }

    @Test
    fun payAnswersNotInstalledThenAlipaysUnpaidAnswer() {
        val app = LaunchedApp()
        assertEquals(false, app.dart.call("cf_ali_pay", "pay:isInstalled").value)
        // With the payment app absent, pay answers payResult -4.
        assertEquals(-4, app.pay()["payResult"])

        Installed.install(app.app, "com.eg.android.AlipayGphone")
        assertEquals(true, app.dart.call("cf_ali_pay", "pay:isInstalled").value)
        val reply = app.pay()
        // The default unpaid answer maps to failure with -3, and its status comes back as
        // realResultStatus.
        assertEquals(listOf(false, -3, "支付失败", "4000"),
            listOf(reply["success"], reply["payResult"], reply["message"], reply["realResultStatus"]))
    }

    @Test
    fun resultStatusMapsToTheState() {
        val app = LaunchedApp()
        Installed.install(app.app, "com.eg.android.AlipayGphone")
        fun payAnswering(answer: () -> Map<String, String>): List<Any?> {
            PayTask.answer = answer
            return app.pay().let { listOf(it["success"], it["payResult"], it["message"]) }
        }
        // 9000 gives success with 0 and 6001 gives -2. Any other status, a missing one, or a
        // thrown answer gives -3; the thrown case has its own message.
        assertEquals(listOf(true, 0, "支付成功"), payAnswering { mapOf("resultStatus" to "9000") })
        assertEquals(listOf(false, -2, "取消支付"), payAnswering { mapOf("resultStatus" to "6001") })
        assertEquals(listOf(false, -3, "支付失败"), payAnswering { mapOf("resultStatus" to "8000") })
        assertEquals(listOf(false, -3, "支付失败"), payAnswering { mapOf() })
        assertEquals(listOf(false, -3, "支付异常"), payAnswering { throw IllegalStateException("no") })

        // Once detached from the activity, pay replies with an error instead of a result.
        app.activity.flutterEngine!!.plugins.detachFromActivity()
        val reply = app.dart.call("cf_ali_pay", "pay:pay", order).text
        assertEquals(true, reply.startsWith("error error activity is not attach"))
    }

    @Test
    fun resumeBeforeAlipayAnswersAnswersUnknownOnce() {
        val app = LaunchedApp()
        val replies = ArrayList<Any?>()
        // Records, in reply order, the payResult of each success, the code of each error, or
        // notImplemented.
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { replies += (result as Map<*, *>)["payResult"] }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += errorCode }
            override fun notImplemented() { replies += "notImplemented" }
        }
        // Without Alipay the answer is at once, and a later resume answers nothing more.
        AliPayHandler.pay(app.activity, MethodCall("pay:pay", order), result)
        // The resume cycle after an already answered pay adds no reply.
        app.controller.pause().stop().restart().resume()
        assertEquals(listOf<Any?>(-4), replies)

        Installed.install(app.app, "com.eg.android.AlipayGphone")
        val alipayInFront = CountDownLatch(1)
        // The SDK answer blocks on the latch, keeping the first pay pending through the second pay
        // and the resume.
        PayTask.answer = { alipayInFront.await(); mapOf("resultStatus" to "9000") }
        AliPayHandler.pay(app.activity, MethodCall("pay:pay", order), result)
        // A second pay while the first waits answers the first "unknown".
        AliPayHandler.pay(app.activity, MethodCall("pay:pay", order), result)
        app.controller.pause().stop().restart().resume()
        // Both pending pays are answered -100000: the first by the second pay, the second by the
        // resume.
        assertEquals(listOf<Any?>(-4, -100000, -100000), replies)
        alipayInFront.countDown()
        Dart.idle(300)
        // Releasing the latch lets the SDK answer 9000, but that late result adds no reply.
        assertEquals(listOf<Any?>(-4, -100000, -100000), replies)

        // A pay that throws is answered once; a later resume answers nothing more.
        PayTask.answer = { throw IllegalStateException("no") }
        AliPayHandler.pay(app.activity, MethodCall("pay:pay", order), result)
        Dart.idle(300)
        app.controller.pause().stop().restart().resume()
        // The thrown answer is replied to once with -3, and the resume after it adds nothing.
        assertEquals(listOf<Any?>(-4, -100000, -100000, -3), replies)
    }
}

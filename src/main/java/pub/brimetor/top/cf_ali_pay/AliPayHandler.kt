/*
 * Runs an Alipay payment for a Flutter method call and reports the outcome as a PayState. pay
 * stores the call's Result as the single pending callback and checks that Alipay is installed.
 * startAliPay then runs PayTask.payV2 on an IO coroutine and posts the raw result map to a
 * PayHandler bound to the looper captured on the first pay call, and onResult maps resultStatus to
 * a PayState. handleResume answers a still-pending callback with an unknown result. Every path
 * that answers the callback clears it, so a later result cannot reach an already answered Result.
 */
package pub.brimetor.top.cf_ali_pay

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.Message
import com.alipay.sdk.app.PayTask
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import model.PayState
import vallator.CfLogger
import payment.PayCallback
import payment.PayHandler
import payment.PayResultListener
import util.AlipayInstallChecker

/**
 * Singleton holding at most one pending callback; a new pay answers the earlier Result as an
 * unknown result before replacing it.
 */
object AliPayHandler : PayResultListener {

    private var payCallback: PayCallback? = null

    private var handler: PayHandler? = null

    private fun createHandler() {
        // With no looper on the calling thread, handler stays null and posted results are not
        // delivered.
        val looper = Looper.myLooper()
        if (looper != null) {
            handler = PayHandler(this, looper)
        }
    }

    private fun startAliPay(activity: Activity, orderId: String?, payString: String) {
        CfLogger.getInstance().log("alipay startAliPay:orderId->$orderId,payString:$payString")
        MainScope().launch(Dispatchers.IO) {
            // An exception from payV2 becomes a null result, which onResult reports as code -3.
            val result = kotlin.runCatching {
                val alipay = PayTask(activity)
                return@runCatching alipay.payV2(payString, true)
            }.getOrNull()
            val message = Message.obtain()
            message.obj = result
            handler?.sendMessage(message)
        }
    }

    override fun onResult(result: Map<String, String>?) {
        CfLogger.getInstance().log("alipay app 异步回调 result:$result")
        if (result == null) {
            payCallback?.onResult(PayState(false, -3, "支付异常"))
            payCallback = null
            return
        }
        // A missing status becomes the string "null" and so falls to the failure branch.
        val resultStatus = result["resultStatus"] ?: "null"
        // 判断resultStatus 为9000则代表支付成功
        val payState = when {
            // For example "9000" gives success with code 0, "6001" gives cancel with -2, and
            // "4000" or any other status gives -3.
            resultStatus == "9000" -> {
                PayState(true, 0, "支付成功", resultStatus, result)
            }
            resultStatus == "6001" -> {
                PayState(false, -2, "取消支付", resultStatus, result)
            }
            else -> {
                PayState(false, -3, "支付失败", resultStatus, result)
            }
        }
        payCallback?.onResult(payState)
        payCallback = null
    }

    fun isInstalled(context: Context): Boolean {
        return AlipayInstallChecker.check(context)
    }

    fun handleResume() {
        //如果进行到onResume payCallBack 还未被回调 说明直接返回的未知结果
        if (null != payCallback) {
            CfLogger.getInstance().log("CfAliPayPlugin onActivityResume 未知结果 提前返回")
            payCallback!!.onResult(
                PayState(
                    false,
                    payResult = -100000,
                    message = "未知结果",
                    realResultStatus = "",
                    realResultMap = mutableMapOf()
                )
            )
        }
        payCallback = null
    }

    fun pay(context: Activity, call: MethodCall, result: Result) {
        if (handler == null) createHandler()
        val orderInfo = call.argument<String>("orderId") ?: ""
        val payString = call.argument<String>("data") ?: ""
        // An unfinished earlier payment is answered with -100000 so its Flutter call is not left
        // waiting before the new callback replaces it.
        if (payCallback != null) {
            CfLogger.getInstance().log("payCallBack != null 上一次支付还未完成，置空上一次的回调")
            payCallback?.onResult(PayState(false, -100000, "未知结果"))
            payCallback = null
        }
        payCallback = PayResultCallback(result)
        // The callback is stored first so that the not-installed case is answered through it with
        // -4 and then cleared.
        if (!isInstalled(context)) {
            payCallback?.onResult(PayState(false, -4, "未安装支付宝"))
            payCallback = null
            return
        }
        startAliPay(context, orderInfo, payString)
    }

}

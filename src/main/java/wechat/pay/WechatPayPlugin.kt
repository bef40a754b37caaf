/*
 * Bridges the Dart channel "cf_wechat_pay" to the WeChat SDK wrapper, both to start a payment and
 * to check whether WeChat is installed. As a singleton it holds one pending channel result and one
 * order id at a time. startPay validates the JSON pay data, stores both and hands off to
 * WechatInstance.pay. The SDK answer returns through onPayResult, which replies with a PayState
 * map and then clears the state. If the activity resumes while both are still held,
 * resetPendingResult answers "unknown" instead.
 */
package wechat.pay

import app.wechat.callback.WechatCallback
import app.wechat.model.WechatResult
import config.ConfigStore
import model.PayState
import android.content.Context
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.wechat.WechatInstance
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

object WechatPayPlugin:WechatCallback, FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * An empty string means no order is in flight. It is set only after a pay request passes
     * validation.
     */
    private var currentOrderId = ""
    /**
     * Channel result of the in-flight pay call. Every path here that answers it sets it back to
     * null afterwards.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Stays null until initWechat runs. startPay initialises whenever it is null or empty.
     */
    private var appId: String? = null
    private fun sendError(
        result: MethodChannel.Result,
        text: String,
        code: Int = 0
    ) {

        // Error code defaults to "0", and no details are sent.
        result.error(code.toString(), text, null)

    }
    private fun initWechat(context: Context) {

        appId = ConfigStore.getString("wechat/appId", null)

        WechatPayLogger.logInfo("appId:$appId")

        // Throws when the config has no app id. startPay catches this and reports an
        // initialisation failure.
        WechatInstance.initWechat(context, appId!!)

        // Registering this object is what routes SDK answers into onPayResult.
        WechatInstance.addCallback(this)

    }
    /**
     * Only onPayResult answers Dart; these two callbacks do nothing.
     */
    override fun onPayComplete(result: WechatResult) {}
    override fun onPayAbort(result: WechatResult) {}
    override fun onPayResult(result: WechatResult) {

        // Cleared first so that a following resume does not also answer "unknown", since
        // resetPendingResult needs a non-empty order id.
        currentOrderId = ""

        WechatPayLogger.logInfo("微信支付跳转后返回:code:${result.code},message:${result.message},data:${result.data}")
        // Code 0 maps to success, -2 to cancelled by the user, and any other code to failure.
        val status = when (result.code) {
            0 -> {
                "支付成功"
            }
            -2 -> {
                "支付取消"
            }
            else -> {
                "支付失败"
            }
        }
        // The success flag is true only for code 0. The code is sent both as a number and as a
        // string, and null data becomes an empty map. For example, code -2 gives false, -2, the
        // cancel text and "-2".
        try {
            pendingResult?.success(
                PayState(
                    result.code == 0,
                    result.code,
                    status,
                    result.code.toString(),
                    result.data ?: mapOf()
                )
                    .toMap()
            )
        } catch (e: Exception) {
            WechatPayLogger.logError("callback message error :${e.message}")
            // If building or sending the answer throws, the held result gets an error carrying a
            // PayState with code -1.
            pendingResult?.error(
                "error", "", PayState(
                    false,
                    -1,
                    "发生异常请查看日志"
                ).toMap()
            )
        }
        // Cleared whether or not sending succeeded.
        pendingResult = null
    }
    fun isWechatInstalled(context: Context): Boolean {
        return WechatInstance.isWxAppInstalled(context)
    }
    /**
     * Runs on every activity resume. It answers only when an order id and a result are both held,
     * using code -100000 with empty data, and then clears both anyway.
     */
    fun resetPendingResult() {
        if (!TextUtils.isEmpty(currentOrderId) && pendingResult != null) {
            WechatPayLogger.logInfo("返回未知")
            pendingResult!!.success(
                PayState(
                    false,
                    -100000,
                    "未知",
                    "",
                    mapOf()
                ).toMap()
            )
        }
        currentOrderId = ""
        pendingResult = null
    }
    fun startPay(context: Context, call: MethodCall, result: MethodChannel.Result) {

        try {
            // Initialises lazily. Any exception here ends this call with error code "0", and
            // nothing becomes pending.
            if (appId == null || TextUtils.isEmpty(appId)) {
                initWechat(context)
            }
        } catch (e: Exception) {
            WechatPayLogger.logInfo("初始化微信配置失败")
            sendError(result, "初始化微信配置失败")
            return
        }

        // Missing arguments become empty strings. Empty data then fails the JSON parse below and
        // is reported as incomplete.
        val orderId =
            call.argument<String>(
                "orderId"
            ) ?: ""

        val payData = call.argument<String>(
            "data"
        ) ?: ""
        // True whenever no order id is recorded or a result is still held, so leftovers are
        // cleared before the new request.
        if (TextUtils.isEmpty(currentOrderId) || pendingResult != null) {

            WechatPayLogger.logInfo("上一次微信支付 还未结束,重置订单信息")
            // The earlier call is answered "unknown", so its Dart caller is not left waiting.
            pendingResult?.success(PayState(false, -100000, "未知", "", mapOf()).toMap())

            currentOrderId = ""

            pendingResult = null

        }
        WechatPayLogger.logInfo("发起微信支付--->data:$payData")
        try {

            val payDataObj = JSONObject(payData)

            // Only checks that the appid and sign keys exist; other fields pass unchecked.
            if (!payDataObj.has("appid") || !payDataObj.has("sign")) {

                WechatPayLogger.logInfo("发起微信支付失败--->参数不完整")

                sendError(result, "发起微信支付失败--->参数不完整 参数不完整", 0)
                return

            }
        } catch (e: Exception) {

            WechatPayLogger.logInfo("发起微信支付失败--->参数不完整")

            sendError(result, "发起微信支付失败--->参数不完整 参数不完整", 0)
            return

        }
        // State is stored only after validation, so a rejected request has already been answered
        // with an error and leaves nothing pending. The Dart call then stays open until
        // onPayResult or a resume answers it.
        currentOrderId = orderId

        pendingResult = result

        WechatInstance.pay(context, payData)

    }

    private lateinit var channel: MethodChannel

    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept for every pay and install check. channel and context are
        // lateinit, so onMethodCall needs this attach to run first.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "cf_wechat_pay")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pay:pay" -> startPay(context, call, result)
            "pay:isInstalled" -> result.success(isWechatInstalled(context))
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Coming back to the activity without WeChat's answer answers the pending pay as unknown.
        FlutterLifecycleAdapter.getActivityLifecycle(binding).addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() = resetPendingResult()
        })
    }

    /**
     * Each configuration change runs attach again, which adds another resume observer on the new
     * binding's lifecycle.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onDetachedFromActivity() {}
}

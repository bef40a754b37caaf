/*
 * Wraps the WeChat open SDK in one process-wide object that creates and registers a single IWXAPI,
 * sends login, payment, share and mini-program requests through it, and reports outcomes to
 * registered WechatCallback listeners. initWechat must run first; until then api is null and every
 * entry point fails at once. Auth, pay and share report send failures straight away, but their
 * real results arrive later. A caller passes incoming intents to handleIntent, and the responses
 * handed to handleResponse are routed by type to handlers that turn SDK error codes into
 * WechatResult objects.
 */
package app.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.wechat.callback.WechatCallback
import app.wechat.model.ShareData
import app.wechat.model.WechatResult
import vallator.CfLogger
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * @Description:微信支持
 *
 */
object WechatInstance{
    /**
     * Stays null until initWechat finishes, and is assigned only after registration and the
     * refresh receiver are in place.
     */
    var api: IWXAPI? = null
        private set
    /**
     * Reads the installed state from api, so it also returns false before initWechat, which makes
     * every caller's early-failure branch cover the uninitialized case.
     */
    fun isWxAppInstalled(app: Context) : Boolean {
        CfLogger.getInstance().logTagged("cf_wechat","isAppInstalled")
        return api?.isWXAppInstalled ?: false
    }
    /**
     * Copy-on-write list, so each forEach walks a snapshot and adding or removing listeners during
     * a dispatch affects only later rounds.
     */
    private val callbacks:MutableList<WechatCallback> = CopyOnWriteArrayList()
    /**
     * Only ERR_OK puts anything in data, the SDK's authorization code under "authCode"; cancel and
     * all other codes keep the raw errCode and differ only in message.
     */
    private fun handleAuthResponse(resp:SendAuth.Resp){
        CfLogger.getInstance().logTagged("cf_wechat","handleAuthCallback：resp：${resp}")
        val result = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                WechatResult().apply {
                    code = resp.errCode
                    message = "授权成功"
                    data = mapOf(
                        "authCode" to resp.code,
                    )
                }
            }

            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                WechatResult().apply {
                    code = resp.errCode
                    message = "授权取消"
                }
            }

            else -> {
                WechatResult().apply {
                    code = resp.errCode
                    message = "授权失败"
                }
            }
        }
        // Callbacks are iterated over a snapshot, so a callback may remove itself while being
        // notified.
        callbacks.forEach {
            it.onAuthResult(result)
        }
    }
    fun startAuth(context: Context){
        CfLogger.getInstance().logTagged("cf_wechat","开始授权登录微信，auth")
        val wxApi = api
        // Each failure path sends exactly one onAuthResult failure. When sendReq succeeds nothing is
        // sent here; the result comes later through handleResponse.
        if (wxApi != null && isWxAppInstalled(context)){
            val req = SendAuth.Req()
            // Asks for the user-info authorization scope defined by the WeChat login API.
            req.scope = "snsapi_userinfo"
            if (!wxApi.sendReq(req)) {
                callbacks.forEach {
                    it.onAuthResult(
                        WechatResult.failure(msg = "授权失败")
                    )
                }
            }
            // Returning here keeps a request that was sent, or a sendReq failure already reported,
            // from also reaching the generic failure broadcast below.
            return
        }
        callbacks.forEach {
            it.onAuthResult(
                WechatResult.failure(msg = "授权失败")
            )
        }
    }
    /**
     * Unlike auth and share, the payment handler replaces unknown error codes with ERR_COMM, so
     * listeners see only three distinct codes.
     */
    private fun handlePayResponse(resp:PayResp){
        CfLogger.getInstance().logTagged("cf_wechat","微信支付回调：resp：${resp}")
        val result = when(resp.errCode){
            BaseResp.ErrCode.ERR_OK -> {
                WechatResult().apply {
                    code = resp.errCode
                    message = "支付成功"
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                WechatResult().apply {
                    code = resp.errCode
                    message = "支付取消"
                }
            }
            else -> {
                 WechatResult().apply {
                    // Every code other than OK and a user cancel is reported as ERR_COMM.
                    code = BaseResp.ErrCode.ERR_COMM
                    message = "支付失败"
                }
            }
        }
        // prepayId, returnKey and extData are attached on every outcome, including cancel and
        // failure, so a listener can match the result to its order whatever happened.
        result.apply {
            data = mapOf(
                "prepayId" to resp.prepayId,
                "returnKey" to resp.returnKey,
                "extData" to resp.extData
            )
        }
        callbacks.forEach {
            it.onPayResult(result)
        }
    }
    /**
     * There is no separate cancel branch, so a user cancel arrives as a failure whose code is
     * ERR_USER_CANCEL.
     */
    private fun handleShareResponse(resp:SendMessageToWX.Resp){
        CfLogger.getInstance().logTagged("cf_wechat", "微信分享回调：data：${resp}")
        val result = when(resp.errCode){
            BaseResp.ErrCode.ERR_OK -> WechatResult.success("分享成功")
            else -> WechatResult.failure(resp.errCode,"分享失败")
        }
        callbacks.forEach {
            it.onShareResult(result)
        }
    }
    fun initWechat(context: Context,appId:String) {
        CfLogger.getInstance().logTagged("cf_wechat", "initWechat :${appId}")
        // A second call returns here, so its appId is ignored and no second api or receiver is
        // created.
        if (api != null) return

        val wxapi = WXAPIFactory.createWXAPI(context, appId)
        wxapi.registerApp(appId)

        // 微信刷新时重新注册
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        wxapi.registerApp(appId)
                    }
                },
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
                Context.RECEIVER_EXPORTED
            )
        }else{
            context.registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        wxapi.registerApp(appId)
                    }
                },
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"),
            )
        }
        // Publishing api last means that if createWXAPI or registerReceiver throws, api stays null
        // and a later initWechat call can try again.
        api = wxapi
    }

    /**
     * With type "miniProgram" and a clock of 12345 ms this returns "miniProgram12345"; with null
     * it returns just "12345".
     */
    private fun makeTransactionId(type: String?): String {
        return if (type == null) {
            System.currentTimeMillis().toString()
        } else {
            type + System.currentTimeMillis()
        }
    }

    fun handleIntent(eventHandler:IWXAPIEventHandler, intent: Intent?) {
        CfLogger.getInstance().logTagged("cf_wechat","handleIntent :${intent}")
        // Does nothing when api is null; otherwise the SDK parses the intent and calls the given
        // handler's onReq or onResp.
        api?.handleIntent(intent, eventHandler)
    }

    /**
     * Returns false when uninitialized or when sendReq refuses; it sends no callback, and the
     * launch response is ignored in handleResponse.
     */
    fun openMiniProgram(userName: String, path: String): Boolean {
        CfLogger.getInstance().logTagged("cf_wechat","openMini userName:$userName,path:$path")
        if (api == null) {
            return false
        }
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName
        req.path = path
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        return api?.sendReq(req) ?: false
    }

    /**
     * List.remove drops only the first matching entry, so a callback that was added twice stays
     * registered once.
     */
    fun removeCallback(callback: WechatCallback){
        callbacks.remove(callback)
    }
    /**
     * Duplicates are not filtered, and a callback added twice is notified twice per event.
     */
    fun addCallback(callback: WechatCallback){
        callbacks.add(callback)
    }
    fun pay(context: Context, payData: String) {
        CfLogger.getInstance().logTagged("cf_wechat","发起微信支付：payData：${payData}")
        // Checked before parsing, and also false when api is null, so an uninitialized instance
        // reports "未监测到微信" rather than incomplete parameters.
        if (!isWxAppInstalled(context)) {
            callbacks.forEach {
                it.onPayResult(WechatResult.failure(msg = "未监测到微信"))
            }
            return
        }
        // Malformed JSON becomes null here instead of throwing, so it takes the
        // incomplete-parameters path below.
        val json: JSONObject? = kotlin.runCatching {
            JSONObject(payData)
        }.getOrNull()
        // Only appid and sign are required; for example {"appid":"a","sign":"s"} passes, and the
        // other fields go out as empty strings.
        if (api == null || json == null || !json.has("appid") || !json.has("sign")) {
            callbacks.forEach {
                it.onPayResult(WechatResult.failure(msg = "参数不完整"))
            }

            return
        }
        val req = PayReq()
        // optString returns an empty string when a key is absent.
        req.appId = json.optString("appid") ?: ""
        req.prepayId = json.optString("prepayid") ?: ""
        req.nonceStr = json.optString("noncestr") ?: ""

        req.packageValue = json.optString("package") ?: ""
        req.partnerId = json.optString("partnerid") ?: ""
        req.timeStamp = json.optString("timestamp") ?: ""
        req.sign = json.optString("sign") ?: ""
        // A false result or a null api both count as a failed send; a successful send reports
        // nothing here, since the outcome comes through handlePayResponse.
        if (api?.sendReq(req) != true) {
            callbacks.forEach {
                it.onPayResult(WechatResult.failure(msg = "wechat 内部错误,发起支付失败"))
            }

        }
    }
    fun share(context: Context,data: ShareData, sharePlatform: SharePlatform) {
        CfLogger.getInstance().logTagged("cf_wechat","发起微信分享")
        // Runs on the main thread, so loadImage and loadThumb below also run on it. Each early
        // return sends exactly one onShareResult failure, and success arrives only through
        // handleResponse.
        MainScope().launch(Dispatchers.Main) {
            if (api ==null || !isWxAppInstalled(context)){
               callbacks.forEach {
                   it.onShareResult(WechatResult.failure(msg = "分享失败"))
               }
                return@launch
            }
            val req = SendMessageToWX.Req()
            // Only WechatCircle posts to the timeline; every other platform value sends to a chat
            // session.
            if (sharePlatform == SharePlatform.WechatCircle){
                req.scene = SendMessageToWX.Req.WXSceneTimeline
            }else{
                req.scene = SendMessageToWX.Req.WXSceneSession
            }

            // Type codes are 0 text, 1 image, 2 webpage and 3 mini program; any other value leaves
            // message null and is reported as unsupported below.
            when (data.type) {
                0 -> {
                    // 分享文字
                    val wxTextObject = WXTextObject()
                    wxTextObject.text = data.text ?: ""
                    val msg = WXMediaMessage()
                    msg.mediaObject = wxTextObject
                    msg.description = data.description ?: ""
                    req.message = msg
                }
                1 -> {
                    //分享图片
                    val bitmap = data.loadImage()
                    // The full bitmap is the image content, while loadThumb supplies the separate
                    // preview thumbnail.
                    val imageObject = WXImageObject(bitmap)
                    val mediaMessage = WXMediaMessage()
                    mediaMessage.mediaObject = imageObject
                    mediaMessage.description = data.description ?: ""
                    mediaMessage.title = data.title ?: ""
                    mediaMessage.setThumbImage(data.loadThumb())
                    req.message = mediaMessage
                }
                2 -> {
                    //分享网页
                    val wXWebpageObject = WXWebpageObject().apply {
                        webpageUrl = data.webpageUrl ?: ""
                    }
                    val wxMediaMessage = WXMediaMessage(wXWebpageObject).apply {
                        description = data.description ?: ""
                        title = data.title ?: ""
                        setThumbImage(data.loadThumb())
                    }
                    req.message = wxMediaMessage
                }
                3 -> {
                    //微信小程序
                    val miniProgram = WXMiniProgramObject().apply {
                        webpageUrl = data.webpageUrl
                        miniprogramType= if (data.isPreview){
                            WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
                        }else{
                            WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
                        }
                        userName = data.userName
                        path = data.path
                    }
                    val mediaMessage = WXMediaMessage(miniProgram).apply {
                        description = data.description ?: ""
                        title = data.title ?: ""
                        description = data.description ?: ""
                        setThumbImage(data.loadThumb())
                    }
                    // Only mini-program shares set a transaction id; handleShareResponse does not
                    // read it.
                    req.transaction = makeTransactionId("miniProgram")
                    req.message = mediaMessage
                }
                else->{
                    req.message = null
                }
            }
            // This is reached with a null message only through the else branch for unknown types.
            if (req.message ==null) {
                callbacks.forEach {
                    it.onShareResult(WechatResult.failure(msg = "不支持的消息类型"))
                }
                return@launch
            }
            // Covers both a refused send and an api that is null.
            if (api?.sendReq(req) !=true) {
                callbacks.forEach {
                    it.onShareResult(WechatResult.failure(msg = "分享失败"))
                }
                return@launch
            }
        }
    }
    /**
     * Hands out the live backing list behind a read-only type, so later adds and removes show
     * through it.
     */
    fun getCallbacksList(): List<WechatCallback> {
        return callbacks
    }

    /**
     * Requests that WeChat starts are accepted and ignored.
     */
    fun handleReq(req: BaseReq?) {}
    fun handleResponse(resp: BaseResp?) {
        CfLogger.getInstance().logTagged("cf_wechat","收到微信回调=>$resp")
        // A null response is only logged; WXLaunchMiniProgram responses and any unlisted type
        // produce no callback.
        if (resp==null) return
        when(resp){
            is SendAuth.Resp -> {
                handleAuthResponse(resp)
            }
            is PayResp -> {
                handlePayResponse(resp)
            }
            is SendMessageToWX.Resp -> {
                handleShareResponse(resp)
            }
            is WXLaunchMiniProgram.Resp -> {


            }
        }
    }
}

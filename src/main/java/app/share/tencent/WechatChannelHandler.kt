/*
 * Serves the "wechat:" channel methods: an install check, SDK init, and chat or moments shares.
 * For a share, ShareData is built from the call arguments on the IO dispatcher, then on the main
 * thread shareByType picks the SharePlatform whose ordinal matches and hands the data to
 * WechatInstance. A one-shot WechatCallback sends the Flutter reply later, once WeChat reports the
 * outcome. Shares need TalveRenPlugin to have a stored Activity; without one the caller gets
 * paramsErr.
 */
package app.share.tencent

import config.ConfigStore
import app.wechat.SharePlatform
import app.wechat.callback.WechatCallback
import app.wechat.WechatInstance
import app.wechat.model.WechatResult
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import share.model.ShareData

internal object WechatChannelHandler : ShareProvider() {
    override fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when {
            call.method == "wechat:isInstalled" -> {
                result.success(WechatInstance.isWxAppInstalled(context))
            }

            call.method == "wechat:init" -> {
                // A missing key and a null value both end up as an empty app id.
                val appId = ConfigStore.getString("wechat/android/appId", "")
                WechatInstance.initWechat(context, appId ?: "")
                result.success(true)
            }
            call.method == "wechat:circle_share" -> {
                // The method returns at once and replies later from the coroutine; argument
                // parsing runs on IO, while the share and the reply run on Main.
                GlobalScope.launch(Dispatchers.Main) {
                     withContext(Dispatchers.IO) {
                        // A null from createFromV2 falls through to the elvis branch, and the
                        // caller gets paramsErr.
                        ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                    }?.let {
                        shareByType(it, SharePlatform.WechatCircle.ordinal, result)
                    } ?: let {
                        result.success(ShareResult(ShareErrorCode.paramsErr, "参数为空").toJson())
                    }
                }
                return
            }
            call.method == "wechat:chat_share" -> {
                GlobalScope.launch(Dispatchers.Main) {
                     withContext(Dispatchers.IO) {
                        val realArgs = call.arguments as Map<String, Any>
                         val type: Int? = realArgs["type"] as? Int
                         // Type 3 gives a size of 100 and thumbMaxSize 85; any other, missing or
                         // non-Int type gives 32, and 32 * 0.85 = 27.2 truncates to 27.
                         val size = if ((type ?: -1) == 3) 100 else 32
                         val thumbMaxSize = (size * 0.85).toInt()
                         ShareData.createFromV2(
                            context,
                            realArgs,
                            thumbMaxSize
                        )
                    }?.let {
                        shareByType(it, SharePlatform.Wechat.ordinal, result)
                    } ?: let {
                        result.success(ShareResult(ShareErrorCode.paramsErr, "参数为空").toJson())
                    }
                }
                return
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Scans SharePlatform for the constant whose ordinal equals mode, then either replies with
     * paramsErr or starts the share and leaves the reply to the callback.
     */
    fun shareByType(
        talveRenData: ShareData,
        mode: Int?,
        result: MethodChannel.Result
    ) {
        // Converted before the platform match, so a null model is only reported once a platform
        // matches.
        val dataModel = talveRenData.toDataModel()
        for (shareType in SharePlatform.values()) {
            if (mode != null && shareType.ordinal == mode) {
                if (dataModel == null || TalveRenPlugin.getActivity() == null) {
                    result.success(ShareResult(ShareErrorCode.paramsErr, "参数异常").toJson())
                    return
                }
                // The callback unregisters itself once the share result arrives
                var callback : WechatCallback? = null
                callback = object : WechatCallback {
                    override fun onShareResult(res: WechatResult) {
                        // Maps the result code to a ShareErrorCode by ordinal; if no constant has
                        // that ordinal, first throws, and runCatching turns that into unKnow.
                        val errorCode = runCatching { ShareErrorCode.values().first { it.ordinal == res.code } }.getOrDefault(ShareErrorCode.unKnow)
                        result.success(ShareResult(errorCode, res.message).toJson())
                        callback?.let {
                            WechatInstance.removeCallback(it)
                        }
                        callback = null
                    }
                    override fun onShareStart(result: WechatResult) {}
                    override fun onShareProgress(result: WechatResult) {}
                }
                // The callback is registered before the share starts.
                WechatInstance.addCallback(callback!!)
                WechatInstance.share(TalveRenPlugin.getActivity()!!, dataModel, shareType)
                return
            }
        }
        // This is reached when mode is null or matches no SharePlatform ordinal, and the caller
        // gets no reply.
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }
}

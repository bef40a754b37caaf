/*
 * Bridges Flutter method-channel calls to the Tencent SDK: it reports whether the app is
 * installed, initializes the SDK with an app id read from ConfigStore, and shares to QZone or
 * QChat. Both share calls build ShareData from the call arguments on the IO dispatcher, reply
 * paramsErr when that yields null, and otherwise hand off to shareToPlatform on the main thread.
 * shareToPlatform registers a one-shot TencentCallback before calling TencentInstance.share, so
 * the Flutter result is answered from that callback rather than straight away.
 */
package app.share.tencent

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import config.ConfigStore
import share.model.ShareData
import app.share.ShareRequest
import tencent.share.SharePlatform
import tencent.share.TencentInstance
import tencent.callback.TencentCallback

object TencentShareProvider : ShareProvider() {

    override fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when(call.method){
            "tencent:isInstalled" -> {
                result.success(TencentInstance.isAppInstalled(context))
            }
            "tencent:init" -> {
                val key = "tencent/appId"
                // A missing key falls back to an empty string, so init always receives a non-null
                // app id.
                val token = ConfigStore.getString(key, "") ?: ""
                TencentInstance.init(context, token)
                result.success(true)
            }
            "tencent:circle_share" -> {
                GlobalScope.launch(Dispatchers.Main){
                    // ShareData is built on the IO dispatcher, and the reply then happens back on
                    // Main; the arguments must be a Map or the cast throws.
                    val talveRenData = withContext(Dispatchers.IO) {
                        ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                    }
                    if(talveRenData == null){
                        result.success(ShareResult(code = ShareErrorCode.paramsErr, msg = "参数为空").toJson())
                        return@launch
                    }
                    // The platform is passed as its enum ordinal, which shareToPlatform maps back
                    // to a SharePlatform.
                    shareToPlatform(talveRenData, SharePlatform.QZone.ordinal, result)
                }
            }
            "tencent:chat_share" -> {
                GlobalScope.launch(Dispatchers.Main){
                    val talveRenData = withContext(Dispatchers.IO) {
                        ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                    }
                    if(talveRenData == null){
                        result.success(ShareResult(code = ShareErrorCode.paramsErr, msg = "参数为空").toJson())
                        return@launch
                    }
                    // Same flow as the circle share, differing only in the QChat target.
                    shareToPlatform(talveRenData, SharePlatform.QChat.ordinal, result)
                }
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    fun shareToPlatform(
        talveRenData: ShareData,
        type: Int?,
        result: MethodChannel.Result
    ){
        val param = talveRenData.toPayload()
        // Throws NoSuchElementException when type is null or matches no SharePlatform ordinal, so
        // callers must pass a valid ordinal.
        val scene = SharePlatform.values().first { it.ordinal == type }

        // The scene lookup above runs first, so an invalid type throws before this paramsErr reply
        // can be sent.
        if(param == null || TalveRenPlugin.getActivity() == null){
            result.success(ShareResult(code = ShareErrorCode.paramsErr, msg = "参数异常").toJson())
            return
        }

        // The callback unregisters itself after the first response.
        var callback: TencentCallback? = null
        callback = object : TencentCallback{
            override fun onFailure(res: ShareRequest) {
                result.success(ShareResult(ShareErrorCode.unKnow, res.message).toJson())
                callback?.let { TencentInstance.removeCallback(it) }
                callback = null
            }

            override fun onShareResult(res: ShareRequest) {
                // The SDK's numeric type is read as a ShareErrorCode ordinal; a type with no
                // matching ordinal falls back to unKnow instead of throwing.
                val errorCode = runCatching {
                    ShareErrorCode.values().first {
                        it.ordinal == res.type
                    }
                }.getOrDefault(ShareErrorCode.unKnow)

                result.success(ShareResult(errorCode, res.message).toJson())
                callback?.let { TencentInstance.removeCallback(it) }
                callback = null
            }
        }
        // Registered before share so a response delivered during the share call still finds it;
        // the !! holds because callback was just assigned.
        TencentInstance.addCallback(callback!!)

        // The activity is fetched again here, and this !! relies on the earlier null check.
        TencentInstance.share(TalveRenPlugin.getActivity()!!, param, scene)

    }

}

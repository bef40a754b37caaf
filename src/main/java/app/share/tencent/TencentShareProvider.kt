package app.share.tencent

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import j6.b0_2
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import config.ConfigStore
import share.model.ShareData
import app.share.ShareRequest
import tencent.share.ShareScene
import tencent.share.TencentInstance
import app.share.tencent.ShareCallback

object TencentShareProvider : ShareProvider() {

    override fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when(call.method){
            "tencent:isInstalled" -> {
                result.success(TencentInstance.isAppInstalled(context))
            }
            "tencent:init" -> {
                val key = "tencent/appId"
                // A null setting becomes an empty string, so init never receives null.
                val token = ConfigStore.get().getString(key, "") ?: ""
                TencentInstance.init(context, token)
                result.success(true)
            }
            "tencent:circle_share" -> {
                GlobalScope.launch(b0_2.c()){
                    val talveRenData = withContext(b0_2.b()) {
                        ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                    }
                    // Null means the arguments gave no usable share data.
                    if(talveRenData == null){
                        result.success(ShareResult(errorCode = ShareErrorCode.paramsErr, msg = "参数为空").toJson())
                        return@launch
                    }
                    shareToPlatform(talveRenData, ShareScene.QZone.ordinal, result)
                }
            }
            "tencent:chat_share" -> {
                GlobalScope.launch(b0_2.c()){
                    val talveRenData = withContext(b0_2.b()) {
                        ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                    }
                    if(talveRenData == null){
                        result.success(ShareResult(errorCode = ShareErrorCode.paramsErr, msg = "参数为空").toJson())
                        return@launch
                    }
                    shareToPlatform(talveRenData, ShareScene.QChat.ordinal, result)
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
        // Throws NoSuchElementException when type is null or matches no ShareScene ordinal, so
        // callers must pass a valid ordinal.
        val scene = ShareScene.values().first { it.ordinal == type }

        // A missing activity is reported as the same paramsErr as an empty payload.
        if(param == null || TalveRenPlugin.getActivity() == null){
            result.success(ShareResult(errorCode = ShareErrorCode.paramsErr, msg = "参数异常").toJson())
            return
        }

        // The callback unregisters itself after the first response.
        var callback: ShareCallback? = null
        // Declared before assignment so the object can reach its own reference when removing
        // itself.
        callback = object : ShareCallback{
            override fun onFailure(result: ShareRequest) {

            }

            override fun onResponse(res: ShareRequest) {
                val errorCode = runCatching {
                    // The response type is read as a ShareErrorCode ordinal; any value with no
                    // matching entry is reported as unKnow instead of throwing.
                    ShareErrorCode.values().first {
                        it.ordinal == res.getType()
                    }
                }.getOrDefault(ShareErrorCode.unKnow)

                result.success(ShareResult(errorCode, res.getMsg()).toJson())
                // A MethodChannel.Result may be answered only once, so no later response may reach
                // result.success.
                callback?.let { TencentInstance.removeCallback(it) }
                callback = null
            }
        }
        TencentInstance.addCallback(callback!!)

        TencentInstance.share(TalveRenPlugin.getActivity()!!, param!!, scene)

    }

}

/*
 * Bridges Flutter method-channel calls to the Xhs share SDK. "red:init" registers the SDK with an
 * app key read from ConfigStore, "red:isInstalled" reports whether the Xhs app is present, and
 * "red:share" builds ShareData off the main thread, checks that the installed app supports note
 * sharing, then hands off to shareNote. shareNote fills an XhsNote, installs a global share
 * callback that replies once and clears itself, and starts the share. Share outcomes always reach
 * Flutter as ShareResult JSON through result.success; only init failures use result.error.
 */
package app.share.tencent

import android.content.Context
import android.util.Log
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import config.ConfigStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import share.model.ShareData

object RedBookHandler : ShareProvider() {
    override fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "red:init") {
            // The default is an empty string, and the elvis below also turns a null return into an
            // empty string.
            val appKey = ConfigStore.getString("redBook/android/appKey", "")
            XhsShareSdk.registerApp(
                context,
                appKey ?: "",
                XhsShareGlobalConfig()
                    .setEnableLog(true)
                    .setClearCacheWhenShareComplete(true)
                    .setFileProviderAuthority("${context.packageName}.fileprovider"),
                object : XhsShareRegisterCallback {
                    override fun onSuccess() {
                        Log.i("XhsShare_Sdk", "init success")
                        result.success(true)
                    }

                    override fun onError(errorCode: Int, errorMessage: String?, exception: Exception?) {
                        Log.i("XhsShare_Sdk", "init fail:$errorMessage")
                        // The numeric SDK error code becomes the string error code, and null
                        // message parts become empty strings.
                        result.error("$errorCode", errorMessage ?: "", exception?.message ?: "")
                    }

                }
            )
        } else if (call.method == "red:share") {
            // Runs on Main so replies and SDK calls happen on the UI thread, and only ShareData
            // parsing moves to the IO dispatcher.
            GlobalScope.launch(Dispatchers.Main) {
                var data: ShareData? = null
                withContext(Dispatchers.IO) {
                    data = ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                }
                // Copying the captured var into a val lets the null check smart-cast it for
                // shareNote.
                val cf = data
                if (cf == null) {
                    result.success(ShareResult(ShareErrorCode.paramsErr, "参数为空").toJson())
                    return@launch
                }
                val checkResult = XhsShareSdkTools.isSupportShareNote(context)
                // Any nonzero check code counts as unsupported and returns notSupport without
                // starting a share.
                if (checkResult.checkResultCode != 0) {
                    result.success(ShareResult(ShareErrorCode.notSupport, "小红书版本过低").toJson())
                    return@launch
                }
                shareNote(cf, 0, result)
            }
        } else if (call.method == "red:isInstalled") {
            result.success(isInstalled(context))
        } else {
            result.notImplemented()
        }
    }

    fun isInstalled(context: Context): Boolean {
        return XhsShareSdkTools.isXhsInstalled(context)
    }

    fun shareNote(
        cf: ShareData,
        mode: Int?,
        result: MethodChannel.Result
    ) {
        // SDK sharing needs the plugin's current Activity; without one, the call answers unKnow
        // and stops.
        val activity = TalveRenPlugin.getActivity()
        if (activity == null) {
            result.success(ShareResult(ShareErrorCode.unKnow, "初始化失败").toJson())
            return
        }
        val note = XhsNote()
        note.setTitle(cf.title ?: "")
        note.setContent(cf.description ?: "")
        // A non-blank single image wins over the list. A blank image with a null list produces an
        // empty image list.
        val getImages = suspend {
            val res = ArrayList<XhsImageResourceBean>()
            val image = cf.image
            val images = cf.images
            if (!image.isNullOrBlank()) {
                res.add(XhsImageResourceBean.fromUrl(image));
            } else if (images != null) {
                for (it in images) {
                    res.add(XhsImageResourceBean.fromUrl(it));
                }
            }
            res
        }
        GlobalScope.launch(Dispatchers.Main) {
            note.setImageInfo(XhsImageInfo(getImages.invoke().toList()))
            // Every outcome replies to Flutter once, then unregisters the callback so later shares
            // do not answer through this result.
            val callback: XhsShareCallback = object : XhsShareCallback {
                override fun onSuccess(sessionId: String?) {
                    Log.i("XhsShare_Sdk", "share success");
                    result.success(ShareResult(ShareErrorCode.ok, "").toJson())
                    XhsShareSdk.setShareCallback(null);
                }

                override fun onError(
                    sessionId: String,
                    errorCode: Int,
                    errorMessage: String,
                    cause: Throwable?
                ) {
                    Log.i("XhsShare_Sdk", "share onError:$errorMessage  ${cause?.message}")
                    // The SDK errorCode is dropped, and Flutter receives unKnow with the SDK's
                    // message.
                    result.success(ShareResult(ShareErrorCode.unKnow, errorMessage).toJson())
                    XhsShareSdk.setShareCallback(null)
                }

                override fun onError2(
                    sessionId: String,
                    errorCode: Int,
                    errorCode2: Int,
                    errorMessage: String,
                    cause: Throwable?
                ) {
                    Log.i("XhsShare_Sdk", "share onError2:$errorMessage  ${cause?.message}")
                    result.success(ShareResult(ShareErrorCode.unKnow, errorMessage).toJson())
                    XhsShareSdk.setShareCallback(null)
                }
            }
            // Registering before shareNote ensures the callback is in place before the SDK can
            // report back.
            XhsShareSdk.setShareCallback(callback)
            XhsShareSdk.shareNote(activity, note)
        }
    }

}

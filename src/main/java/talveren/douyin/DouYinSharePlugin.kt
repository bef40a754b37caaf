/*
 * Bridges Flutter method-channel calls to the Douyin open SDK for sharing images or a web link.
 * onMethodCall handles SDK setup and the install check directly. For the two share methods it
 * parses the arguments into ShareData off the main thread, then hands them to shareContent with
 * mode 0 for contacts or mode 1 for the Share request. shareContent turns images into files
 * exposed through FileProvider, sends the SDK request and parks the Flutter result in
 * pendingCallback. The answer arrives later through notifyShareResponse or notifyOpenResponse,
 * which complete that result and clear the callback.
 */
package talveren.douyin

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import app.share.tencent.TalveRenPlugin
import app.share.tencent.ShareErrorCode
import app.share.tencent.ShareProvider
import app.share.tencent.ShareResult
import com.bytedance.sdk.open.aweme.base.ImageObject
import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject
import config.ConfigStore
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import share.model.ShareData
import top.brimetor.cf_share.douyin.DouYinEntryActivity
import util.ShareImageHelper
import java.io.File

object DouYinSharePlugin : ShareProvider() {

    /**
     * Holds the one share waiting for Douyin's answer. Each accepted request replaces it, so an
     * earlier unanswered result is never completed once a newer share is sent.
     */
    private var pendingCallback: ShareCallback? = null

    /**
     * Requires a non-empty extension after the last dot: "/x/a.jpg" splits to ["/x/a", "jpg"],
     * while "/x/a." leaves an empty extension and throws IllegalArgumentException. It then makes
     * sure the sharedata folder exists under the external files dir and returns the content URI
     * for the file at the given path.
     */
    private fun createShareUri(context: Context, path: String): String {
        val tail = path.split('.')
        require(tail.isNotEmpty()) { "读取拓展名错误" }
        val ext = tail.last().trim()
        require(ext.isNotEmpty()) { "无效的拓展名$ext" }
        val rootDir = File(context.getExternalFilesDir(null), "/sharedata")
        if (!rootDir.exists()) {
            rootDir.mkdir()
        }
        // 抖音无法直接访问App的沙盒,需要使用FileProvider
        return getProviderUri(context, File(path))
    }

    /**
     * Wraps the file in a content URI under the authority "<packageName>.fileprovider", which
     * FileProvider requires to match a provider declared for the app, and grants read access on
     * that URI to three package names. A null context gives an empty string instead of a URI.
     */
    private fun getProviderUri(context: Context?, imageFile: File): String {
        val uri = context?.let { ctx ->
            val uri = FileProvider.getUriForFile(
                ctx, ctx.packageName + ".fileprovider", imageFile
            )
            // Grant read access to each Douyin app variant
            ctx.grantUriPermission("com.ss.android.ugc.aweme", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            ctx.grantUriPermission(
                "com.ss.android.ugc.aweme.lite",
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            ctx.grantUriPermission("com.ss.android.ugc.live", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            uri
        }
        return uri?.toString() ?: ""
    }

    /**
     * Dispatches on the method name; any name not listed here gets notImplemented.
     */
    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "douyin:init") {
            // The client key defaults to an empty string when unset, and the call answers true
            // once the config is built, without checking the key.
            val cid = ConfigStore.getString("douyin/clientKey", "")
            DouYinOpenApiFactory.initConfig(
                DouYinOpenSDKConfig.Builder()
                    .clientKey(cid)
                    .context(context)
                    .build()
            )
            result.success(true)
        } else if (call.method == "douyin:isInstalled") {
            result.success(isDouYinInstalled(context))
        } else if (call.method == "douyin:friend_share") {
            // Parsing runs on Dispatchers.IO and the rest on the main thread, so this method
            // returns before the share is done and the result is answered inside the coroutine.
            // Missing arguments give paramsErr.
            GlobalScope.launch(Dispatchers.Main) {
                val shareData = withContext(Dispatchers.IO) {
                    ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                }
                if (shareData == null) {
                    result.success(ShareResult(ShareErrorCode.paramsErr, "参数为空").toJson())
                    return@launch
                }
                // Mode 0 sends the images to Douyin contacts.
                shareContent(shareData, 0, result)
            }
        } else if (call.method == "douyin:circle_share") {
            GlobalScope.launch(Dispatchers.Main) {
                val shareData = withContext(Dispatchers.IO) {
                    ShareData.createFromV2(context, call.arguments as Map<String, Any>)
                }
                if (shareData == null) {
                    result.success(ShareResult(ShareErrorCode.paramsErr, "参数为空").toJson())
                    return@launch
                }
                // Mode 1 sends them through Share.Request instead.
                shareContent(shareData, 1, result)
            }
        } else {
            result.notImplemented()
        }
    }

    override fun isDouYinInstalled(context: Context): Boolean {
        // The API is built from the host activity, so with no activity this reports false; the
        // context argument is not used.
        val act = TalveRenPlugin.getActivity() ?: return false
        val douyinOpenApi: DouYinOpenApi = DouYinOpenApiFactory.create(act)
        return douyinOpenApi.isAppInstalled()
    }


    /**
     * Forwards Douyin's answer to the pending share; with nothing pending the response is dropped.
     */
    fun notifyShareResponse(response: Share.Response) {
        pendingCallback?.onShareResponse(response)
    }
    fun notifyOpenResponse(response: ShareToContact.Response) {
        pendingCallback?.onOpenResponse(response)
    }

    /**
     * Type 1 shares images and type 2 shares a web link to contacts; other types get
     * notImplemented. A failure before sending answers the result at once, while after an accepted
     * request the answer waits for pendingCallback.
     */
    override fun shareContent(
        talveRenData: ShareData,
        mode: Int?,
        result: MethodChannel.Result
    ) {
        // Checked up front, which the type 2 branch relies on.
        if (TalveRenPlugin.getActivity() == null) {
            result.success(ShareResult(ShareErrorCode.paramsErr, "参数异常").toJson())
            return
        }
        if (talveRenData.type == 1) {
            // Filled inside the coroutine with one content URI string per image that survives
            // every step below.
            val imageArrays = arrayListOf<String>()
            GlobalScope.launch(Dispatchers.Main) {
                // Mode 0 shares the single image from imageData or image, and mode 1 shares every
                // path in images. Any other mode collects nothing and ends in the no-image error.
                if (mode != null && mode == 0) {
                    if (talveRenData.imageData != null || talveRenData.image != null) {
                        val act = TalveRenPlugin.getActivity()
                        if (act != null) {
                            // A null at any step leaves the list empty and ends in the no-image
                            // error. The image is decoded, saved again through ShareImageHelper
                            // and turned back into a file before the FileProvider URI is made.
                            val fileName = talveRenData.getImagePath(act)
                            if (fileName != null) {
                                val rawBitmap = BitmapFactory.decodeFile(fileName)
                                val imageUri = ShareImageHelper.saveBitmapToUri(
                                    act,
                                    rawBitmap
                                )
                                if (imageUri != null) {
                                    ShareImageHelper.uriToFile(act, imageUri)?.let { file ->
                                        val uri = withContext(Dispatchers.IO) {
                                            // Runs on IO because it touches the file system, and
                                            // it can throw for a path without a usable extension.
                                            createShareUri(act, file.path)
                                        }
                                        imageArrays.add(uri)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    val images = talveRenData.images
                    if (mode == 1 && images != null) {
                        val act = TalveRenPlugin.getActivity()
                        if (act != null ) {
                            // An image that fails any step is skipped, so with three paths and one
                            // unreadable file, two URIs are shared.
                            for (i in 0..<images.size) {
                                val rawBitmap = BitmapFactory.decodeFile(images[i])
                                val imageUri =
                                    ShareImageHelper.saveBitmapToUri(act, rawBitmap)
                                if (imageUri != null) {
                                    ShareImageHelper.uriToFile(act, imageUri)?.let { file ->
                                        imageArrays.add(withContext(Dispatchers.IO) {
                                            createShareUri(act, file.path)
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
                if (imageArrays.size == 0) {
                    result.success(ShareResult(ShareErrorCode.paramsErr, "参数异常，没有找到可分享的图片").toJson())
                } else {
                    // The activity may have gone while the images were prepared.
                    val activity = TalveRenPlugin.getActivity() ?: run {
                        result.success(ShareResult(ShareErrorCode.paramsErr, "参数异常").toJson())
                        return@launch
                    }
                    val api = DouYinOpenApiFactory.create(activity)
                    // One ImageObject carries the whole list of URIs in either mode; its paths are
                    // set before it is placed in the MediaContent.
                    val imgObject = ImageObject()
                    if (mode != null && mode == 0) {
                        // 分享给好友
                        val req = ShareToContact.Request().apply {
                            this.callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
                            imgObject.mImagePaths = imageArrays
                            mMediaContent = MediaContent().apply {
                                mMediaObject = imgObject
                            }
                        }
                        // A request Douyin cannot take (Douyin absent) gets no answer, so it is answered here.
                        if (!api.shareToContacts(req)) return@launch result.success(ShareResult(ShareErrorCode.unKnow, "分享失败").toJson())
                    } else if (mode != null && mode == 1) {
                        // 分享到朋友圈
                        val req = Share.Request().apply {
                            // shareToPublish is set only when the installed Douyin supports it;
                            // otherwise the request keeps the SDK default.
                            if (api.isAppSupportShareToPublish()) {
                                shareToPublish = true
                            }
                            callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
                            imgObject.mImagePaths = imageArrays
                            mMediaContent = MediaContent().apply {
                                mMediaObject = imgObject
                            }
                        }
                        if (!api.share(req)) return@launch result.success(ShareResult(ShareErrorCode.unKnow, "分享失败").toJson())
                    }
                    // Set only after the request was accepted, so a rejected request leaves no
                    // callback behind. Only errorCode 20000 maps to ok; any other code is sent
                    // back as "code-<errorCode>:<errorMsg>".
                    pendingCallback = object : ShareCallback {
                        override fun onShareResponse(response: Share.Response) {
                            if (response.errorCode == 20000){
                                result.success(ShareResult(ShareErrorCode.ok, "").toJson())
                            } else {
                                result.success(
                                    ShareResult(
                                        ShareErrorCode.unKnow,
                                        "code-${response.errorCode}:${response.errorMsg}"
                                    ).toJson()
                                )
                            }
                            // Clearing here keeps a later response from answering this result a
                            // second time.
                            pendingCallback = null
                        }
                        override fun onOpenResponse(response: ShareToContact.Response) {
                            if (response.errorCode == 20000){
                                result.success(ShareResult(ShareErrorCode.ok, "").toJson())
                            } else {
                                result.success(
                                    ShareResult(
                                        ShareErrorCode.unKnow,
                                        "code-${response.errorCode}:${response.errorMsg}"
                                    ).toJson()
                                )
                            }
                            pendingCallback = null
                        }
                    }
                }
            }
        } else if (talveRenData.type == 2) {
            // Not null because of the check at the start of this method.
            val activity = TalveRenPlugin.getActivity()!!
            val api = DouYinOpenApiFactory.create(activity)
            // A missing link, description or title becomes an empty string rather than failing the
            // request.
            val html = ContactHtmlObject().apply {
                setHtml(talveRenData.webUrl ?: "")
                setDiscription(talveRenData.description ?: "")
                setTitle(talveRenData.title ?: "")
            }
            // The mode argument plays no part here: links always go to contacts.
            val req = ShareToContact.Request().apply {
                htmlObject = html
                callerLocalEntry = DouYinEntryActivity::class.java.canonicalName
            }
            if (!api.shareToContacts(req)) return result.success(ShareResult(ShareErrorCode.unKnow, "分享失败").toJson())
            pendingCallback = object : ShareCallback {
                // Only a contacts request was sent, so a Share.Response is ignored and the
                // callback stays pending.
                override fun onShareResponse(response: Share.Response) {
                }
                override fun onOpenResponse(response: ShareToContact.Response) {
                    if (response.errorCode == 20000){
                        result.success(ShareResult(ShareErrorCode.ok, "").toJson())
                    } else {
                        result.success(
                            ShareResult(
                                ShareErrorCode.unKnow,
                                "code-${response.errorCode}:${response.errorMsg}"
                            ).toJson()
                        )
                    }
                    pendingCallback = null
                }
            }
        } else {
            result.notImplemented()
        }
    }
}

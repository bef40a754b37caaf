/*
 * Holds the one process-wide Tencent SDK instance and runs QQ login and QQ/QZone sharing through
 * it. init must run first; until then tencent stays null, isAppInstalled returns false, and share
 * and login report failure. share and login each create an SDK listener and park it in
 * shareListener or loginListener. The host must forward activity results to handleActivityResult,
 * which routes them by request code to the parked listener and clears it. cancelPending cancels
 * whatever is still parked.
 */
package tencent.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.share.ShareData
import app.share.ShareRequest
import vallator.CfLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import tencent.callback.TencentCallback

object TencentInstance {
    /**
     * Only init assigns this, and only when it is still null. A later init with another appId
     * keeps the first instance.
     */
    var tencent: Tencent? = null
        private set
    /**
     * Guarded by its own monitor, which addCallback, removeCallback and copyCallbacks all lock.
     */
    val callbacks = mutableListOf<TencentCallback>()
    /**
     * Listener of the login awaiting an activity result. handleActivityResult or cancelPending
     * clears it.
     */
    private var loginListener: IUiListener? = null
    private var shareListener: ShareCallback? = null

    fun addCallback(callback: TencentCallback) {
        synchronized(callbacks) { callbacks.add(callback) }
    }

    fun removeCallback(callback: TencentCallback) {
        synchronized(callbacks) { callbacks.remove(callback) }
    }

    fun init(context: Context, appId: String) {
        CfLogger.getInstance().logTagged("cf_tencent", "initTencent :$appId")
        if (tencent != null) return
        Tencent.setIsPermissionGranted(true)
        // The provider authority is derived from the package name; for example, package a.b gives
        // a.b.fileprovider.
        tencent = Tencent.createInstance(appId, context, "${context.packageName}.fileprovider")
    }

    fun isAppInstalled(context: Context): Boolean {
        return tencent?.isQQInstalled(context) ?: false
    }

    fun share(activity: Activity, data: ShareData, sharePlatform: SharePlatform) {
        CfLogger.getInstance().logTagged("cf_tencent", "")
        // Runs in a coroutine on the main thread because the builders suspend while saving images
        // to the cache. share itself returns before any of this finishes.
        MainScope().launch(Dispatchers.Main) {
            // The local copy lets the null check below smart-cast it for the SDK calls.
            val tencent = tencent
            val shareCallback = ShareCallback()
            // Each early exit calls onError(null) on a fresh callback, so every registered
            // callback gets a result with an empty message.
            if(!isAppInstalled(activity) || tencent == null){
                shareCallback.onError(null)
                return@launch
            }

            if (sharePlatform == SharePlatform.QChat && !Tencent.isSupportShareToQQ(activity)) {
                shareCallback.onError(null)
                return@launch
            }
            if (sharePlatform == SharePlatform.QZone && !Tencent.isSupportPushToQZone(activity)) {
                shareCallback.onError(null)
                return@launch
            }

            val params = Bundle()
            if (sharePlatform == SharePlatform.QZone) {
                qzoneShareBuild(activity, params, data)
            } else {
                qchatShareBuild(activity, params, data)
            }

            // A data.type that neither builder handles leaves the bundle empty and fails here.
            // Examples are 3 for QZone or 0 for QChat.
            if (params.isEmpty) {
                shareCallback.onError(null)
                return@launch
            }

            // Parked before the SDK call, so handleActivityResult can find it when the SDK's
            // activity returns.
            shareListener = shareCallback
            if (sharePlatform == SharePlatform.QZone) {
                // media type 2: web page
                if (data.type == 2) {
                    tencent.shareToQzone(activity, params, shareCallback)
                } else {
                    tencent.publishToQzone(activity, params, shareCallback)
                }
                // started is set only after the call returns. A cancel that arrives later through
                // handleActivityResult therefore takes the createFromMessage path.
                shareCallback.started = true
            } else if (sharePlatform == SharePlatform.QChat) {
                tencent.shareToQQ(activity, params, shareCallback)
                shareCallback.started = true
            } else {
                // Reached only for a platform other than QZone and QChat, after QChat params were
                // built. started is still false here, so the registered callbacks get an
                // empty-message result.
                shareListener?.onCancel()
                shareListener = null
            }
        }
    }

    /**
     * For images this puts the cached path when saving succeeds. For web pages it puts title, link
     * and summary, and saves the thumbnail twice, once for imageUrl and once for imageLocalUrl.
     */
    private suspend fun qchatShareBuild(activity: Activity, params: Bundle, data: ShareData) {
        when (data.type) {
            // image
            1 -> {
                val path = data.saveImageToCache(activity)
                if (path != null) {
                    params.putString("imageLocalUrl", path)
                }
                params.putInt("req_type", 5)
            }
            // web page
            2 -> {
                // The fallback writes into data, so the caller's ShareData keeps the text as its
                // title.
                if (data.title.isNullOrBlank()) {
                    data.title = data.text
                }
                params.putInt("req_type", 1)
                params.putString("title", data.title)
                // A null url falls back to a fixed default link.
                params.putString("targetUrl", data.url ?: "https://www.default-share.example")
                val thumbUrl = data.saveThumbToCache(activity)
                if (thumbUrl != null) {
                    params.putString("imageUrl", thumbUrl)
                }
                params.putString("summary", data.description)
                val imageLocalUrl = data.saveThumbToCache(activity)
                if (imageLocalUrl != null) {
                    params.putString("imageLocalUrl", imageLocalUrl)
                }
            }
        }
    }
    /**
     * Text and image take one path with req_type 3, with the image wrapped in a one-element list.
     * The web-page branch puts no req_type.
     */
    private suspend fun qzoneShareBuild(activity: Activity, params: Bundle, data: ShareData) {
        when (data.type) {
            // text or image
            0, 1 -> {
                val path = data.saveImageToCache(activity)
                if (path != null) {
                    val images = arrayListOf(path)
                    params.putStringArrayList("imageUrl", images)
                }
                params.putInt("req_type", 3)
                // A null text becomes an empty summary.
                params.putString("summary", data.text ?: "")
            }
            // web page
            2 -> {
                if (data.title.isNullOrBlank()) {
                    data.title = data.text
                }
                params.putString("title", data.title)
                params.putString("targetUrl", data.url ?: "https://www.default-share.example")
                params.putString("summary", data.description)
                val localThumb = data.saveThumbToCache(activity)
                if (localThumb != null) {
                    params.putString("imageLocalUrl", localThumb)
                }
            }
        }
    }

    /**
     * When there is no instance or QQ is not installed, every registered callback gets a login
     * result with an empty message instead of a login attempt.
     */
    fun login(activity: Activity) {
        CfLogger.getInstance().logTagged("cf_tencent", "开始授权登录qq，auth")
        val loginResult = LoginResult()
        if (tencent != null && isAppInstalled(activity)) {
            val callback = LoginCallback(loginResult, activity)
            // A null instance yields -1 here. Only 0 and 1 park the listener; any other code goes
            // to loginResult as an error.
            val res = tencent?.login(activity, "all", callback) ?: -1
            if (res != 0 && res != 1) {
                loginResult.onError(null)
            } else {
                loginListener = callback
            }
        } else {
            synchronized(callbacks) {
                copyCallbacks().forEach {
                    it.onLoginResult(ShareRequest.FACTORY.create(message = ""))
                }
            }
        }
    }

    /**
     * Returns false for any other request code or when no listener is parked for it. Otherwise it
     * returns the SDK's result and clears the listener, so a repeated delivery is ignored.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when (requestCode) {
            11101,
            10102 -> {
                val listener = loginListener
                if (listener != null) {
                    val result = Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                    loginListener = null
                    return result
                }
            }
            10103,
            10104 -> {
                val listener = shareListener
                if (listener != null) {
                    val result = Tencent.onActivityResultData(requestCode, resultCode, data, listener)
                    shareListener = null
                    return result
                }
            }
        }
        return false
    }

    /**
     * For a parked share, its started flag decides which cancel result the registered callbacks
     * receive.
     */
    fun cancelPending() {
        loginListener?.let {
            it.onCancel()
            loginListener = null
        }
        shareListener?.let {
            it.onCancel()
            shareListener = null
        }
    }

    /**
     * The copy lets callers iterate after the lock is released, and lets a callback remove itself
     * during notification without disturbing the loop.
     */
    fun copyCallbacks(): List<TencentCallback> = synchronized(callbacks) { callbacks.toList() }
}

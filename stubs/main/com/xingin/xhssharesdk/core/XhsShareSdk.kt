// Stand-in for the Xiaohongshu share SDK (registration and note sharing). Registration needs an
// app key. A share needs registration and a Xiaohongshu that takes notes (XhsShareSdkTools); it
// hands each local image over as a copy behind the app's FileProvider, starts Xiaohongshu with the
// note and ends when Xiaohongshu answers by starting XhsShareResultActivity with xhs_error_code
// (0 is success) and xhs_error_message. The one share callback hears how each share ended.
package com.xingin.xhssharesdk.core

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import java.io.File
import java.util.UUID

object XhsShareSdk {
    const val ERROR_NO_APP_KEY = 1
    const val ERROR_NOT_REGISTERED = 2
    const val ERROR_NOT_SUPPORTED = 3
    const val ERROR_IMAGE = 4
    const val ERROR_NOT_STARTED = 5

    private var config: XhsShareGlobalConfig? = null
    private var shareCallback: XhsShareCallback? = null
    private var pendingSession: String? = null
    private val handedOver = ArrayList<File>()

    @JvmStatic
    fun registerApp(context: Context, appKey: String, config: XhsShareGlobalConfig, callback: XhsShareRegisterCallback?) {
        if (appKey.isEmpty()) {
            callback?.onError(ERROR_NO_APP_KEY, "no app key", null)
            return
        }
        this.config = config
        log("registered")
        callback?.onSuccess()
    }

    @JvmStatic
    fun setShareCallback(callback: XhsShareCallback?) {
        shareCallback = callback
    }

    /** Starts sharing the note; gives the share's session id. */
    @JvmStatic
    fun shareNote(activity: Activity, note: XhsNote): String {
        val sessionId = UUID.randomUUID().toString()
        val config = config
        when {
            config == null -> fail(sessionId, ERROR_NOT_REGISTERED, "not registered")
            XhsShareSdkTools.isSupportShareNote(activity).checkResultCode != 0 ->
                fail(sessionId, ERROR_NOT_SUPPORTED, "Xiaohongshu cannot take notes")
            else -> try {
                val images = note.images.map { handOver(activity, config, it.url) }
                activity.startActivity(Intent().setPackage(XhsShareSdkTools.XHS_PACKAGE)
                    .putExtra("xhs_session_id", sessionId)
                    .putExtra("xhs_caller_package", activity.packageName)
                    .putExtra("xhs_note_title", note.noteTitle)
                    .putExtra("xhs_note_content", note.noteContent)
                    .putStringArrayListExtra("xhs_note_images", ArrayList(images))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                pendingSession = sessionId
                log("share $sessionId started")
            } catch (e: ActivityNotFoundException) {
                fail(sessionId, ERROR_NOT_STARTED, "Xiaohongshu could not be started", e)
            } catch (e: Exception) {
                fail(sessionId, ERROR_IMAGE, "image cannot be handed over", e)
            }
        }
        return sessionId
    }

    /** Xiaohongshu's answer to the pending share (XhsShareResultActivity). */
    internal fun answer(intent: Intent) {
        val sessionId = pendingSession ?: return
        pendingSession = null
        val code = intent.getIntExtra("xhs_error_code", -1)
        log("share $sessionId answered $code")
        if (config?.clearCacheWhenShareComplete == true) {
            handedOver.forEach { it.delete() }
            handedOver.clear()
        }
        if (code == 0) {
            shareCallback?.onSuccess(sessionId)
        } else {
            shareCallback?.onError(sessionId, code, intent.getStringExtra("xhs_error_message") ?: "", null)
        }
    }

    /** A web address as it is; a local file as a copy behind the FileProvider, readable by Xiaohongshu. */
    private fun handOver(context: Context, config: XhsShareGlobalConfig, url: String): String {
        if (url.startsWith("http")) return url
        val dir = File(context.cacheDir, "xhs_share").apply { mkdirs() }
        val copy = File(url).copyTo(File(dir, "${UUID.randomUUID()}-${File(url).name}"))
        handedOver += copy
        val uri = FileProvider.getUriForFile(context, config.fileProviderAuthority!!, copy)
        context.grantUriPermission(XhsShareSdkTools.XHS_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }

    private fun fail(sessionId: String, code: Int, message: String, cause: Throwable? = null) {
        log("share $sessionId failed: $message")
        shareCallback?.onError(sessionId, code, message, cause)
    }

    private fun log(message: String) {
        if (config?.enableLog == true) Log.i("XhsShareSdk", message)
    }
}

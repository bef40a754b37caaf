// Stand-in for the Douyin open SDK's API (com.bytedance.sdk.open.douyin.api.DouYinOpenApi, from
// DouYinOpenApiFactory.create). Douyin is installed when the package manager holds
// com.ss.android.ugc.aweme. A share starts Douyin's activity with the request and ends when Douyin
// answers: it starts the caller's local entry with douyin_response_type ("share" answers a share to
// the publish page, "contact" a share to a contact), douyin_error_code (20000 is success) and
// douyin_error_msg; handleIntent reads them.
package com.bytedance.sdk.open.douyin.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.ShareToContact

class DouYinOpenApi(private val activity: Activity, private val clientKey: String?) {
    /** Whether Douyin is installed. */
    fun isAppInstalled(): Boolean = try {
        activity.packageManager.getPackageInfo(DOUYIN_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Whether the installed Douyin can take a share straight to its publish page. */
    fun isAppSupportShareToPublish(): Boolean = isAppInstalled()

    /** Shares images or a web page card to a Douyin contact; false when there is nothing to share or Douyin cannot be started. */
    fun shareToContacts(request: ShareToContact.Request): Boolean {
        val images = request.mMediaContent?.mMediaObject?.mImagePaths
        val html = request.htmlObject
        if (images.isNullOrEmpty() && html == null) return false
        return start("contact", request.callerLocalEntry, Intent()
            .putStringArrayListExtra("image_paths", images)
            .putExtra("html_url", html?.url)
            .putExtra("html_title", html?.heading)
            .putExtra("html_description", html?.summary))
    }

    /** Shares images to Douyin's publish page; false when there is nothing to share or Douyin cannot be started. */
    fun share(request: Share.Request): Boolean {
        val images = request.mMediaContent?.mMediaObject?.mImagePaths
        if (images.isNullOrEmpty()) return false
        return start("share", request.callerLocalEntry, Intent()
            .putStringArrayListExtra("image_paths", images)
            .putExtra("publish", request.shareToPublish))
    }

    /** Douyin's answer in the intent that started the caller's local entry: a Share.Response, a ShareToContact.Response, or null when it holds none. */
    fun handleIntent(intent: Intent?): Any? {
        val code = intent?.getIntExtra("douyin_error_code", -1) ?: return null
        val message = intent.getStringExtra("douyin_error_msg")
        return when (intent.getStringExtra("douyin_response_type")) {
            "share" -> Share.Response(code, message)
            "contact" -> ShareToContact.Response(code, message)
            else -> null
        }
    }

    private fun start(type: String, callerLocalEntry: String?, intent: Intent): Boolean {
        if (!isAppInstalled()) return false
        intent.setPackage(DOUYIN_PACKAGE)
            .putExtra("douyin_request_type", type)
            .putExtra("client_key", clientKey)
            .putExtra("caller_package", activity.packageName)
            .putExtra("caller_local_entry", callerLocalEntry)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    companion object {
        const val DOUYIN_PACKAGE = "com.ss.android.ugc.aweme"
    }
}

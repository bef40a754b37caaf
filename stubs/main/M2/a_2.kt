// Stand-in for the Douyin open SDK's API (M2.a_2, from L2.d_2.a), under the names its callers use.
// Douyin is installed when the package manager holds com.ss.android.ugc.aweme. A share starts
// Douyin's activity with the request and ends when Douyin answers: it starts the caller's local
// entry with douyin_response_type ("share" answers a share to the publish page, "contact" a share
// to a contact), douyin_error_code (20000 is success) and douyin_error_msg; handleIntent reads them.
package M2

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager

class a_2(private val activity: Activity, private val clientKey: String?) {
    /** Whether Douyin is installed. */
    fun c(): Boolean = try {
        activity.packageManager.getPackageInfo(DOUYIN_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Whether the installed Douyin can take a share straight to its publish page. */
    fun d(): Boolean = c()

    /** Shares images or a web page card to a Douyin contact; false when there is nothing to share or Douyin cannot be started. */
    fun a(request: L2.b_2): Boolean {
        val images = request.b?.mMediaObject?.mImagePaths
        val html = request.c
        if (images.isNullOrEmpty() && html == null) return false
        return start("contact", request.callerLocalEntry, Intent()
            .putStringArrayListExtra("image_paths", images)
            .putExtra("html_url", html?.url)
            .putExtra("html_title", html?.heading)
            .putExtra("html_description", html?.summary))
    }

    /** Shares images to Douyin's publish page; false when there is nothing to share or Douyin cannot be started. */
    fun g(request: J2.b_2): Boolean {
        val images = request.d?.mMediaObject?.mImagePaths
        if (images.isNullOrEmpty()) return false
        return start("share", request.callerLocalEntry, Intent()
            .putStringArrayListExtra("image_paths", images)
            .putExtra("publish", request.b))
    }

    /** Douyin's answer in the intent that started the caller's local entry: a J2.c_2, an L2.c_2, or null when it holds none. */
    fun handleIntent(intent: Intent?): Any? {
        val code = intent?.getIntExtra("douyin_error_code", -1) ?: return null
        val message = intent.getStringExtra("douyin_error_msg")
        return when (intent.getStringExtra("douyin_response_type")) {
            "share" -> J2.c_2(code, message)
            "contact" -> L2.c_2(code, message)
            else -> null
        }
    }

    private fun start(type: String, callerLocalEntry: String?, intent: Intent): Boolean {
        if (!c()) return false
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

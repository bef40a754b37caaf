package top.brimetor.cf_feishu.share

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.atomic.AtomicBoolean

/// ActivityResultListener that holds the current MethodChannel result callback
/// and an atomic guard, ensuring only one share operation is in-flight at a time.
///
/// Flow:
///   begin(result)      → clears the stored share result, marks busy, stores callback
///   onActivityResult() → calls complete() with the stored share result
///   complete(value)    → if busy, calls callback.success(value), clears it and marks idle
///   abort()            → calls complete("unavailable") with current callback
///
/// If a share is already in-flight when begin() is called, the old callback
/// is immediately completed with "unavailable" before the new one is stored.
class ShareResultListener(private val context: Context) :
    PluginRegistry.ActivityResultListener {

    private var pendingResult: MethodChannel.Result? = null
    private var idle = AtomicBoolean(true)

    /**
     * Returns to idle and drops the callback without answering it, so a later complete() does
     * nothing.
     */
    fun reset() {
        idle.set(true)
        pendingResult = null
    }

    /// Called when the share activity returns a result. Calls the stored
    /// callback, if any, with the given status string and clears it.
    fun complete(result: String) {
        // Only the call that flips busy back to idle answers, so each callback gets at most one
        // success even if complete() runs twice.
        if (!idle.compareAndSet(false, true)) return
        pendingResult?.success(result)
        pendingResult = null
    }

    // ── begin a new share operation ────────────────────────────────────────
    fun begin(callback: MethodChannel.Result) {
        if (idle.compareAndSet(true, false)) {
            // Clear the shared status so a value from an earlier share is not reported for this
            // one.
            SharePlusPendingIntent.result = ""
            idle.set(false)
            pendingResult = callback
        } else {
            // A share is already in-flight. Complete the old callback
            // before accepting this new request.
            this.pendingResult?.success("top.brimetor.share/native/unavailable")
            SharePlusPendingIntent.result = ""
            idle.set(false)
            pendingResult = callback
        }
    }

    // ── abort: complete current callback with "unavailable" ────────────────
    fun abort() {
        complete("top.brimetor.share/native/unavailable")
    }

    // ActivityResultListener — fired by Flutter when the share activity returns.
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // Other request codes belong to other listeners; returning false leaves them unhandled
        // here.
        if (requestCode != SHARE_ACTIVITY_REQUEST_CODE) return false

        complete(SharePlusPendingIntent.result)
        return true
    }

    companion object {
        private const val SHARE_ACTIVITY_REQUEST_CODE = 22643
    }
}

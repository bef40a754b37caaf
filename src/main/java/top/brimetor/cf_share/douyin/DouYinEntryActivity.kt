/*
 * Started by Douyin with a response intent. The SDK parses the intent, the response is passed on
 * by its type to DouYinSharePlugin, and the activity finishes without showing any content.
 */
package top.brimetor.cf_share.douyin

import android.app.Activity
import android.os.Bundle
import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.ShareToContact
import talveren.douyin.DouYinSharePlugin

/**
 * The caller's local entry that Douyin starts with its answer to a share: the answer goes to
 * DouYinSharePlugin and the activity finishes.
 */
class DouYinEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Response types other than these two are dropped, and the activity still finishes.
        when (val response = DouYinOpenApiFactory.create(this).handleIntent(intent)) {
            is Share.Response -> DouYinSharePlugin.notifyShareResponse(response)
            is ShareToContact.Response -> DouYinSharePlugin.notifyOpenResponse(response)
        }
        // finish runs on every path through onCreate, so the activity does not stay open.
        finish()
    }
}

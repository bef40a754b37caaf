package top.brimetor.cf_share.douyin

import android.app.Activity
import android.os.Bundle
import L2.d_2
import talveren.douyin.DouYinSharePlugin

/**
 * The caller's local entry that Douyin starts with its answer to a share: the answer goes to
 * DouYinSharePlugin and the activity finishes.
 */
class DouYinEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (val response = d_2.a(this).handleIntent(intent)) {
            is J2.c_2 -> DouYinSharePlugin.notifyShareResponse(response)
            is L2.c_2 -> DouYinSharePlugin.notifyOpenResponse(response)
        }
        finish()
    }
}

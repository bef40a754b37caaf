// Stand-in for the Xiaohongshu share SDK's activity that Xiaohongshu starts with its answer to a
// share: the answer goes to XhsShareSdk and the activity finishes.
package com.xingin.xhssharesdk.core

import android.app.Activity
import android.os.Bundle

class XhsShareResultActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        XhsShareSdk.answer(intent)
        finish()
    }
}

// Stand-in for Umeng's MobclickAgent (com.umeng.analytics); see UMConfigure for why. Umeng's
// analytics service is not rebuilt: each event is written to the log.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        Log.i("MobclickAgent", eventId)
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String, map: Map<String, String>?) {
        Log.i("MobclickAgent", "$eventId $map")
    }
}

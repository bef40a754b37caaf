/*
 * A receiver for the chooser's callback broadcast. The chosen component, flattened as
 * package/class, is written to a companion field, which holds one value for the whole process
 * until the next broadcast.
 */
package top.brimetor.cf_feishu.share

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/**
 * Receives the target the user chose in the system share sheet and keeps it in [result]
 * (package/class), where ShareResultListener reads it when the share sheet returns.
 */
class SharePlusPendingIntent : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val chosen = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        // A broadcast with no component resets result to empty, the same state as no choice.
        result = chosen?.flattenToString() ?: ""
    }

    companion object {
        /** The chosen target of the last share; empty while none was chosen. */
        var result: String = ""
    }
}

/*
 * onMethodCall only forwards to handleMethodCall, so a subclass can override either one.
 * Overriding the first wraps every call; overriding the second answers them.
 */
package app.share.tencent

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import share.model.ShareData

/**
 * The base of the share handlers behind the cf_share channel: each overrides what its platform
 * answers; whatever a handler leaves out replies notImplemented (or, for the install check, false).
 */
abstract class ShareProvider {
    open fun handleMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    open fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        handleMethodCall(context, call, result)
    }

    open fun isDouYinInstalled(context: Context): Boolean = false

    /**
     * The default replies notImplemented without looking at the data or the mode.
     */
    open fun shareContent(talveRenData: ShareData, mode: Int?, result: MethodChannel.Result) {
        result.notImplemented()
    }
}

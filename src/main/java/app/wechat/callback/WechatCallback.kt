/*
 * All nine callbacks carry a WechatResult, so a listener reads the code, message and data the same
 * way for start, progress, completion, cancel and denial.
 */
package app.wechat.callback

import app.wechat.model.WechatResult

/**
 * A listener of WechatInstance: the results of auth, share and pay requests. Each member does
 * nothing unless a listener overrides it.
 */
interface WechatCallback {
    fun onAuthResult(result: WechatResult) {}

    fun onShareResult(result: WechatResult) {}

    fun onPayResult(result: WechatResult) {}

    fun onShareStart(result: WechatResult) {}

    fun onShareProgress(result: WechatResult) {}

    fun onPayComplete(result: WechatResult) {}

    fun onPayAbort(result: WechatResult) {}

    fun onCancelled(result: WechatResult) {}

    fun onDenied(result: WechatResult) {}
}

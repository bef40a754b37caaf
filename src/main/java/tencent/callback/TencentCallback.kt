/*
 * All three results arrive as a ShareRequest; LoginResult, for one, reports every login outcome,
 * failures included, through onLoginResult.
 */
package tencent.callback

import app.share.ShareRequest

/**
 * A listener of TencentInstance: the results of QQ shares and of QQ login. Each member does
 * nothing unless a listener overrides it.
 */
interface TencentCallback {
    fun onShareResult(result: ShareRequest) {}

    fun onLoginResult(result: ShareRequest) {}

    fun onFailure(result: ShareRequest) {}
}

/*
 * An IUiListener that turns each outcome into a ShareRequest and hands it to onLoginResult of
 * every listener in TencentInstance.copyCallbacks(). Errors and cancels go through onLoginResult
 * as well, not onFailure. setAccessToken must be called before onComplete runs, because the
 * response object itself is never read.
 */
package tencent.share

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import app.share.ShareRequest

/**
 * Waits for the QQ user info that follows a login and tells every TencentInstance listener the
 * login's result: type 0 with the access token and openId, or a failure on error or cancel.
 */
class LoginResult : IUiListener {
    /**
     * Empty until setAccessToken is called; onComplete sends whatever value is here.
     */
    private var accessToken: String = ""

    fun setAccessToken(token: String) {
        accessToken = token
    }

    override fun onComplete(response: Any?) {
        // The openId comes from the SDK's current token and is empty when the instance, the token
        // or the openId is null.
        val openId = TencentInstance.tencent?.getQQToken()?.openId ?: ""
        val result = ShareRequest.FACTORY.create(type = 0, message = "授权成功")
        result.data = mapOf("accessToken" to accessToken, "openId" to openId)
        TencentInstance.copyCallbacks().forEach { it.onLoginResult(result) }
    }

    override fun onError(error: UiError?) {
        val result = ShareRequest.FACTORY.create(message = error?.errorMessage ?: "授权失败")
        TencentInstance.copyCallbacks().forEach { it.onLoginResult(result) }
    }

    override fun onCancel() {
        val result = ShareRequest.FACTORY.create(message = "授权取消")
        TencentInstance.copyCallbacks().forEach { it.onLoginResult(result) }
    }

    override fun onWarning(code: Int) {}
}

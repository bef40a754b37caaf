package tencent.share

import L4.c_2
import L4.e_2
import app.share.ShareRequest

/**
 * Waits for the QQ user info that follows a login and tells every TencentInstance listener the
 * login's result: type 0 with the access token and openId, or a failure on error or cancel.
 */
class LoginResult : c_2 {
    private var accessToken: String = ""

    fun setAccessToken(token: String) {
        accessToken = token
    }

    override fun c(p0: Any?) {
        val openId = TencentInstance.tencent?.i()?.openId ?: ""
        val result = ShareRequest.FACTORY.create(type = 0, message = "授权成功")
        result.data = mapOf("accessToken" to accessToken, "openId" to openId)
        TencentInstance.copyCallbacks().forEach { it.onLoginResult(result) }
    }

    override fun a(p0: e_2?) {
        val result = ShareRequest.FACTORY.create(message = p0?.b ?: "授权失败")
        TencentInstance.copyCallbacks().forEach { it.onLoginResult(result) }
    }

    override fun onCancel() {
        val result = ShareRequest.FACTORY.create(message = "授权取消")
        TencentInstance.copyCallbacks().forEach { it.onLoginResult(result) }
    }

    override fun b(p0: Int) {}
}

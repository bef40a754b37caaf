/*
 * Adapts the SDK's login listener to a LoginResult. A JSON response is cached and saved as the
 * shared session. If that session is then valid, its access token goes to loginResult, and a
 * user-info request starts with loginResult as its listener. Errors and invalid sessions report an
 * error with a null argument.
 */
package tencent.share

import android.app.Activity
import com.tencent.connect.UserInfo
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

class LoginCallback(private val loginResult: LoginResult, private val activity: Activity) : IUiListener {
    override fun onError(error: UiError?) {
        loginResult.onError(null)
    }

    override fun onComplete(response: Any?) {
        // A response that is not a JSONObject is ignored, so loginResult hears nothing for it.
        if (response is JSONObject) {
            TencentInstance.tencent?.initSessionCache(response)
            TencentInstance.tencent?.saveSession(response)
            if (TencentInstance.tencent?.isSessionValid() == true) {
                val token = response.optString("access_token")
                loginResult.setAccessToken(token)
                val qqToken: QQToken = TencentInstance.tencent!!.getQQToken()
                UserInfo(activity, qqToken).getUserInfo(loginResult)
            } else {
                loginResult.onError(null)
            }
        }
    }

    override fun onCancel() {
        loginResult.onCancel()
    }

    override fun onWarning(code: Int) {
    }

}

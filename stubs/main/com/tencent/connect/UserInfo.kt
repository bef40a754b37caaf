// Stand-in for the QQ connect SDK's user-info request (com.tencent.connect.UserInfo). The real one
// asks QQ's server for the user's profile with the session's token; no such server is here, so a
// session with a token and an openId answers an empty profile, and any other an error.
package com.tencent.connect

import android.content.Context
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import org.json.JSONObject

class UserInfo(private val context: Context, private val token: QQToken) {
    fun getUserInfo(listener: IUiListener) {
        if (token.accessToken.isNullOrEmpty() || token.openId.isNullOrEmpty()) {
            listener.onError(UiError(-1, "no valid session", null))
        } else {
            listener.onComplete(JSONObject())
        }
    }
}

// Stand-in for the QQ connect SDK's token (com.tencent.connect.auth.QQToken): the session of the
// app's QQ login.
package com.tencent.connect.auth

class QQToken(val appId: String) {
    var accessToken: String? = null
    var openId: String? = null
    var expiresAt: Long = 0
}

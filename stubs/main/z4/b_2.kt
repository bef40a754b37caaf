// Stand-in for the QQ connect SDK's token (z4.b_2): the session of the app's QQ login.
package z4

class b_2(val appId: String) {
    var accessToken: String? = null
    var openId: String? = null
    var expiresAt: Long = 0
}

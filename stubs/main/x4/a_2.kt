// Stand-in for the QQ connect SDK's user-info request (x4.a_2). The real one asks QQ's server for
// the user's profile with the session's token; no such server is here, so a session with a token
// and an openId answers an empty profile, and any other an error.
package x4

import android.content.Context
import L4.c_2
import L4.e_2
import org.json.JSONObject
import z4.b_2

class a_2(private val context: Context, private val token: b_2) {
    fun k(listener: c_2) {
        if (token.accessToken.isNullOrEmpty() || token.openId.isNullOrEmpty()) {
            listener.a(e_2(-1, "no valid session", null))
        } else {
            listener.c(JSONObject())
        }
    }
}

package tencent.share

import android.app.Activity
import L4.c_2
import L4.e_2
import x4.a_2
import z4.b_2
import org.json.JSONObject

class LoginCallback(private val loginResult: LoginResult, private val activity: Activity) : c_2 {
    override fun a(p0: e_2?) {
        loginResult.a(null)
    }

    override fun c(p0: Any?) {
        if (p0 is JSONObject) {
            TencentInstance.tencent?.j(p0)
            TencentInstance.tencent?.t(p0)
            if (TencentInstance.tencent?.m() == true) {
                val token = p0.optString("access_token")
                loginResult.setAccessToken(token)
                val qqToken: b_2 = TencentInstance.tencent!!.i()
                a_2(activity, qqToken).k(loginResult)
            } else {
                loginResult.a(null)
            }
        }
    }

    override fun onCancel() {
        loginResult.onCancel()
    }

    override fun b(p0: Int) {
    }

}

// Stand-in for the JPush SDK's JCollectionAuth (cn.jiguang.api.utils): whether the user allowed
// the SDK to collect data; the stand-in collects none and only keeps the answer.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    private var auth = false

    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        this.auth = auth
    }
}

// Stand-in for the Douyin open SDK's settings: the app's client key and context.
package com.bytedance.sdk.open.aweme.init

import android.content.Context

class DouYinOpenSDKConfig private constructor(val clientKey: String?, val context: Context?) {
    class Builder {
        private var clientKey: String? = null
        private var context: Context? = null

        fun clientKey(clientKey: String?) = apply { this.clientKey = clientKey }

        fun context(context: Context) = apply { this.context = context.applicationContext }

        fun build() = DouYinOpenSDKConfig(clientKey, context)
    }
}

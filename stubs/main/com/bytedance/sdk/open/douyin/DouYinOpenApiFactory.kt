// Stand-in for the Douyin open SDK's entry (com.bytedance.sdk.open.douyin.DouYinOpenApiFactory):
// initConfig keeps the SDK's settings, create gives the API object (DouYinOpenApi) for an activity.
package com.bytedance.sdk.open.douyin

import android.app.Activity
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

object DouYinOpenApiFactory {
    private var config: DouYinOpenSDKConfig? = null

    /** Initialises the SDK with the app's client key. */
    @JvmStatic
    fun initConfig(config: DouYinOpenSDKConfig) {
        this.config = config
    }

    /** The SDK's API for [activity]. */
    @JvmStatic
    fun create(activity: Activity): DouYinOpenApi = DouYinOpenApi(activity, config?.clientKey)
}

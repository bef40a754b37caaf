// Stand-in for the Douyin open SDK's entry (L2.d_2), under the names its callers use: c keeps the
// SDK's settings, a gives the API object (M2.a_2) for an activity.
package L2

import android.app.Activity
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig

object d_2 {
    private var config: DouYinOpenSDKConfig? = null

    /** Initialises the SDK with the app's client key. */
    @JvmStatic
    fun c(config: DouYinOpenSDKConfig) {
        this.config = config
    }

    /** The SDK's API for [activity]. */
    @JvmStatic
    fun a(activity: Activity): M2.a_2 = M2.a_2(activity, config?.clientKey)
}

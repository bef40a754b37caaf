// Stand-in for the Douyin open SDK's request to share to Douyin's publish page (J2.b_2), under the
// names its callers use: the images (d), whether to go straight to publishing (b), and the
// caller's entry that Douyin answers to.
package J2

import com.bytedance.sdk.open.aweme.base.MediaContent

class b_2 {
    var b: Boolean = false
    var callerLocalEntry: String? = null
    var d: MediaContent? = null
}

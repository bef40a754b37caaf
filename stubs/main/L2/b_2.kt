// Stand-in for the Douyin open SDK's request to share to a Douyin contact (L2.b_2), under the
// names its callers use: images (b) or a web page card (c), and the caller's entry that Douyin
// answers to.
package L2

import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject

class b_2 {
    var callerLocalEntry: String? = null
    var b: MediaContent? = null
    var c: ContactHtmlObject? = null
}

// Stand-in for the Douyin open SDK's media of a share request.
package com.bytedance.sdk.open.aweme.base

class MediaContent {
    var mMediaObject: ImageObject? = null
}

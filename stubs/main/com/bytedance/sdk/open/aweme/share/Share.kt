// Stand-in for the Douyin open SDK's share to Douyin's publish page (com.bytedance.sdk.open.aweme.share.Share).
package com.bytedance.sdk.open.aweme.share

import com.bytedance.sdk.open.aweme.base.MediaContent

class Share {
    /** The request: the images (mMediaContent), whether to go straight to publishing (shareToPublish), and the caller's entry that Douyin answers to. */
    class Request {
        var shareToPublish: Boolean = false
        var callerLocalEntry: String? = null
        var mMediaContent: MediaContent? = null
    }

    /** Douyin's answer: its error code (20000 is success) and message. */
    class Response(val errorCode: Int, val errorMsg: String?)
}

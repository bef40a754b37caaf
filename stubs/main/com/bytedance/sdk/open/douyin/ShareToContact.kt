// Stand-in for the Douyin open SDK's share to a Douyin contact (com.bytedance.sdk.open.douyin.ShareToContact).
package com.bytedance.sdk.open.douyin

import com.bytedance.sdk.open.aweme.base.MediaContent
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject

class ShareToContact {
    /** The request: images (mMediaContent) or a web page card (htmlObject), and the caller's entry that Douyin answers to. */
    class Request {
        var callerLocalEntry: String? = null
        var mMediaContent: MediaContent? = null
        var htmlObject: ContactHtmlObject? = null
    }

    /** Douyin's answer: its error code (20000 is success) and message. */
    class Response(val errorCode: Int, val errorMsg: String?)
}

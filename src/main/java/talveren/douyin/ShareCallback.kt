/*
 * Two callbacks, one for each Douyin response type, so a waiting share receives the response class
 * that matches the way it was sent.
 */
package talveren.douyin

import com.bytedance.sdk.open.aweme.share.Share
import com.bytedance.sdk.open.douyin.ShareToContact

/**
 * The share waiting for Douyin's answer: Douyin answers a share to its publish page with a
 * Share.Response and a share to a contact (images or a web page) with a ShareToContact.Response.
 */
interface ShareCallback {
    fun onShareResponse(response: Share.Response)

    fun onOpenResponse(response: ShareToContact.Response)
}

/*
 * Fans each SDK share outcome out to every registered TencentCallback, iterating over a snapshot
 * taken while the callbacks lock is held.
 */
package tencent.share

import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError
import app.share.ShareRequest

class ShareCallback : IUiListener {
    /**
     * TencentInstance.share sets this once the SDK share call has been issued. A cancel after that
     * builds the result with createFromMessage(). A cancel before it sends an empty message, the
     * same as onError(null).
     */
    var started = false
    override fun onError(error: UiError?) {
        // error 可以为空
        synchronized(TencentInstance.callbacks) {
            TencentInstance.copyCallbacks().forEach {
                // A null error gives an empty message.
                it.onShareResult(ShareRequest.FACTORY.create(message = error?.errorMessage ?: ""))
            }
        }
    }

    override fun onComplete(response: Any?) {
        synchronized(TencentInstance.callbacks) {
            TencentInstance.copyCallbacks().forEach {
                it.onShareResult(ShareRequest.FACTORY.createFromMessage())
            }
        }
    }

    override fun onCancel() {
        synchronized(TencentInstance.callbacks) {
            TencentInstance.copyCallbacks().forEach {
                if (started){
                    it.onShareResult(ShareRequest.FACTORY.createFromMessage())
                }else{
                    it.onShareResult(ShareRequest.FACTORY.create(message = ""))
                }
            }
        }
    }

    override fun onWarning(code: Int) {

    }

}

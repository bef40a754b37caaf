package tencent.share

import L4.c_2
import L4.e_2
import app.share.ShareRequest

class ShareCallback : c_2 {
    var started = false
    override fun a(p0: e_2?) {
        // p0 可以为空
        synchronized(TencentInstance.callbacks) {
            TencentInstance.copyCallbacks().forEach {
                it.onShareResult(ShareRequest.FACTORY.create(message = p0?.b ?: ""))
            }
        }
    }

    override fun c(p0: Any?) {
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

    override fun b(p0: Int) {

    }

}

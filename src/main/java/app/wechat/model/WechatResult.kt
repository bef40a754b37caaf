/*
 * Starts as success with an empty message. success sets only the message, while failure also sets
 * the code, using ERR_COMM when none is given.
 */
package app.wechat.model

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * The outcome of a WeChat request: the SDK's error code (0 is success), a message and any data.
 */
class WechatResult {
    var code: Int = BaseResp.ErrCode.ERR_OK
    var message: String = ""
    var data: Map<String, Any?>? = null

    companion object {
        fun success(msg: String): WechatResult = WechatResult().apply { message = msg }

        fun failure(code: Int = BaseResp.ErrCode.ERR_COMM, msg: String): WechatResult =
            WechatResult().apply {
                this.code = code
                message = msg
            }
    }
}

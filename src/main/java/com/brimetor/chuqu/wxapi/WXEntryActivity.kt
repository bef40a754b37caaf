/*
 * The activity serves only the return trip from WeChat, so both entry points hand the intent on
 * and finish at once. onReq and onResp pass the SDK's callbacks to WechatInstance. It is open so
 * the pay entry activity inherits the same handling.
 */
package com.brimetor.chuqu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.wechat.WechatInstance
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat starts this activity with its answer to an auth or share request: the answer goes to
 * WechatInstance and the activity finishes.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WechatInstance.handleIntent(this, intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest intent.
        setIntent(intent)
        WechatInstance.handleIntent(this, intent)
        finish()
    }

    override fun onReq(req: BaseReq?) = WechatInstance.handleReq(req)

    override fun onResp(resp: BaseResp?) = WechatInstance.handleResponse(resp)
}

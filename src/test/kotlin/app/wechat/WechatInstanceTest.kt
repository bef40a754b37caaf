/*
 * Calls WechatInstance directly with SDK response objects and pay requests, and records as strings
 * what a registered callback is told. The callback is added when the test instance is built and
 * removed after each test. WechatInstance is reached statically, so a callback left registered
 * would also receive later tests' results.
 */
package app.wechat

import app.wechat.callback.WechatCallback
import app.wechat.model.WechatResult
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import host.Installed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WechatInstanceTest {
    private val results = ArrayList<String>()
    private val callback = object : WechatCallback {
        override fun onAuthResult(result: WechatResult) { results += "auth ${result.code} ${result.message} ${result.data}" }
        override fun onPayResult(result: WechatResult) { results += "pay ${result.code} ${result.message} ${result.data}" }
        // Share results are recorded without their data.
        override fun onShareResult(result: WechatResult) { results += "share ${result.code} ${result.message}" }
    }.also { WechatInstance.addCallback(it) }

    @After
    fun removeCallback() = WechatInstance.removeCallback(callback)

    @Test
    fun responsesMapToResultsByKindAndCode() {
        // Sets errCode and returns the same response, so each line below can build, code and send
        // one.
        fun <T : BaseResp> T.code(code: Int) = apply { errCode = code }
        WechatInstance.handleResponse(SendAuth.Resp().code(BaseResp.ErrCode.ERR_OK).apply { this.code = "C1" })
        WechatInstance.handleResponse(SendAuth.Resp().code(BaseResp.ErrCode.ERR_USER_CANCEL))
        WechatInstance.handleResponse(SendAuth.Resp().code(BaseResp.ErrCode.ERR_AUTH_DENIED))
        WechatInstance.handleResponse(PayResp().code(BaseResp.ErrCode.ERR_OK).apply { prepayId = "P1" })
        WechatInstance.handleResponse(PayResp().code(BaseResp.ErrCode.ERR_COMM))
        WechatInstance.handleResponse(PayResp().code(BaseResp.ErrCode.ERR_USER_CANCEL))
        WechatInstance.handleResponse(SendMessageToWX.Resp().code(BaseResp.ErrCode.ERR_OK))
        WechatInstance.handleResponse(SendMessageToWX.Resp().code(BaseResp.ErrCode.ERR_SENT_FAILED))
        // Auth data is a map with authCode only on success and null otherwise. Pay data always
        // lists prepayId, returnKey and extData. Each result code is the SDK errCode as given,
        // such as -4 for ERR_AUTH_DENIED.
        assertEquals(listOf(
            "auth 0 授权成功 {authCode=C1}", "auth -2 授权取消 null", "auth -4 授权失败 null",
            "pay 0 支付成功 {prepayId=P1, returnKey=null, extData=null}",
            "pay -1 支付失败 {prepayId=null, returnKey=null, extData=null}",
            "pay -2 支付取消 {prepayId=null, returnKey=null, extData=null}",
            "share 0 分享成功", "share -3 分享失败",
        ), results)
    }

    @Test
    fun payChecksThatWeChatIsThereAndTheParametersAreComplete() {
        val app = RuntimeEnvironment.getApplication()
        // Before the package is installed and initialised, pay reports code -1 with no data.
        WechatInstance.pay(app, """{"appid":"wx1","sign":"S"}""")
        Installed.install(app, "com.tencent.mm")
        WechatInstance.initWechat(app, "wx1")
        WechatInstance.pay(app, """{"appid":"wx1","prepayid":"P1"}""")
        // Text that does not parse as JSON gives the same incomplete-parameters result as a
        // request without sign.
        WechatInstance.pay(app, "not json")
        assertEquals(listOf("pay -1 未监测到微信 null", "pay -1 参数不完整 null", "pay -1 参数不完整 null"), results)
    }
}

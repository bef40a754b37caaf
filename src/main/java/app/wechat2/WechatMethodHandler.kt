/*
 * Serves three channel methods. It reports whether the WeChat app is installed, initializes the
 * SDK with an app id read from ConfigStore, and starts an auth flow that answers Flutter once a
 * one-shot callback fires. Auth success and auth failure both go back through result.success as a
 * ResultBuilder map, so Flutter tells them apart by the result code, not by a channel error.
 */
package app.wechat2

import android.content.Context
import app.wechat.callback.WechatCallback
import app.common.MethodHandlerBase
import app.common.ResultBuilder
import app.common.ResultCode
import config.ConfigStore
import app.wechat.model.WechatResult
import app.wechat.WechatInstance
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object WechatMethodHandler : MethodHandlerBase() {
    fun handleCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "wechat:isInstalled") {
            val isWxAppInstalled = WechatInstance.isWxAppInstalled(context)
            result.success(isWxAppInstalled)
        } else if (call.method == "wechat:init") {
            val appId = ConfigStore.getString("wechat/android/appId", "")
            // The elvis turns a null config value into an empty string, so initWechat always
            // receives a non-null id.
            WechatInstance.initWechat(context, appId ?: "")
            result.success(true)
        } else if (call.method == "wechat:auth") {
            startAuth(result)
        } else {
            result.notImplemented()
        }
    }
    fun startAuth(result: MethodChannel.Result) {
        // Declared as a nullable var before it is assigned, so the object body can refer to itself
        // to unregister.
        var callback: WechatCallback? = null
        callback = object : WechatCallback {
            override fun onAuthResult(wxResult: WechatResult) {
                // one-shot: unregister before reporting back
                callback?.let {
                    WechatInstance.removeCallback(it)
                }
                callback = null
                // code 0 means success. data must then contain "authCode" as a String, or
                // this throws.
                if (wxResult.code == 0) {
                    val map = wxResult.data!!
                    val code = map["authCode"] as String
                    // The key is renamed from "authCode" to "auth_code" in the map sent to
                    // Flutter.
                    val result2 = mapOf("auth_code" to code)
                    result.success(ResultBuilder(ResultCode.ok, "", true, result2).toMap());
                } else {
                    val msg = wxResult.message
                    result.success(ResultBuilder(ResultCode.fail, msg, false, null).toMap());
                }
            }

            override fun onCancelled(result: WechatResult) {
            }

            override fun onDenied(result: WechatResult) {
            }
        }
        WechatInstance.addCallback(callback!!)
        // This requires an attached activity and throws without one, after the callback has
        // already been added.
        val activity = WechatLoginPlugin.getActivity()!!
        WechatInstance.startAuth(activity)
    }
}

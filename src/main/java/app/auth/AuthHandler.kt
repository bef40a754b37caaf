/*
 * Routes Flutter method-channel calls for third-party login. "cf_login:auth" registers a one-shot
 * callback with the chosen platform's instance, starts the login, and answers with an AuthState
 * map when the callback fires. "cf_login:isInstall" reports whether that platform's app is
 * installed. "cf_login:privacy_ok" initialises each listed platform with an app id from
 * ConfigStore. Platforms arrive as enum ordinals, and every branch asserts App.activity() is
 * non-null.
 */
package app.auth

import android.util.Log
import config.ConfigStore
import app.plugin.App
import app.share.ShareRequest
import app.wechat.WechatInstance
import app.wechat.callback.WechatCallback
import app.wechat.model.WechatResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import tencent.callback.TencentCallback
import tencent.share.TencentInstance

class AuthHandler{

    /**
     * Linear search by ordinal: 0 gives wechat, 1 gives qq, and any other value gives null.
     */
    private fun findPlatform(value:Int): Platform? {
        for (platform in Platform.values()) {
            if(platform.ordinal == value) {
                return platform
            }
        }
        return null
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when(call.method){
            "cf_login:auth" -> {
                // Arguments must be a map whose "platform" entry is an Int; a missing or non-Int
                // entry makes the cast throw.
                val platform =  findPlatform((call.arguments as Map<*, *>)["platform"] as Int)
                // An unknown code is answered with plain false rather than an AuthState map.
                if(platform==null){ result.success(false);return}
                when(platform){
                    Platform.qq-> {
                        // The callback keeps a reference to itself here so it can unregister after
                        // its first login result, since a MethodChannel.Result may be replied to
                        // only once.
                        var holder: TencentCallback? = null
                        val callback = object:TencentCallback{
                            override fun onLoginResult(tencentResult: ShareRequest) {
                                Log.i("cyber","auth result:${tencentResult.message}--${tencentResult.type}--${tencentResult.data}")
                                holder?.let {
                                    TencentInstance.removeCallback(it)
                                }
                                holder = null
                                // Type 0 means success, and data must then hold String
                                // "accessToken" and "openId" entries, or the !! and casts throw.
                                if(tencentResult.type==0){
                                    result.success(AuthState(true,accessToken = tencentResult.data!!["accessToken"] as String, openId = tencentResult.data!!["openId"] as String).toMap())
                                }else{
                                    // On failure the platform's type value is passed on as
                                    // errorCode with its message.
                                    result.success(AuthState(false,errorCode =  tencentResult.type, msg = tencentResult.message).toMap())
                                }
                            }
                            // Share results are ignored; this callback exists only for the login
                            // reply.
                            override fun onShareResult(result: ShareRequest) { }
                        }
                        holder = callback
                        // Registered before login starts so that an early result is not missed.
                        TencentInstance.addCallback(callback)
                        TencentInstance.login(App.activity()!!)
                    }
                    Platform.wechat-> {
                        var holder:WechatCallback? = null
                        val callback = object : WechatCallback{
                            override fun onAuthResult(wxResult: WechatResult) {
                                holder?.let {
                                    WechatInstance.removeCallback(it)
                                }
                                holder = null
                                // Code 0 means success, and only an "authCode" String is returned,
                                // not tokens.
                                if(wxResult.code==0){
                                    result.success(AuthState(true,authCode = wxResult.data!!["authCode"] as String).toMap())
                                }else{
                                    result.success(AuthState(false, errorCode = wxResult.code, msg = wxResult.message).toMap())
                                }
                            }
                            override fun onShareResult(result: WechatResult) { }
                            override fun onPayResult(result: WechatResult) { }
                        }
                        holder = callback
                        WechatInstance.addCallback(callback)
                        WechatInstance.startAuth(App.activity()!!)
                    }
                }


            }
            "cf_login:isInstall" -> {
                val platform =  findPlatform((call.arguments as Map<*, *>)["platform"] as Int)
                // Logs the raw requested code, including ones that match no platform.
                Log.i("cyber","plat form:${(call.arguments as Map<*, *>)["platform"] as Int}")

                if(platform==null){ result.success(false);return}
                when(platform){
                    Platform.qq-> {
                        result.success(TencentInstance.isAppInstalled(App.activity()!!))
                    }
                    Platform.wechat-> {
                        result.success(WechatInstance.isWxAppInstalled(App.activity()!!))
                    }
                }
            }
            "cf_login:privacy_ok" -> {
                // Arguments must be a list of ordinals; unknown codes are skipped, and a repeated
                // code initialises that platform again.
                for (platformCode in (call.arguments as ArrayList<Int>)) {
                    for (platform in Platform.values()) {
                        if(platform.ordinal == platformCode) {
                            when(platform){
                                // A missing config value falls back to an empty app id.
                                Platform.wechat -> WechatInstance.initWechat(App.activity()!!,ConfigStore.getString("wechat/android/appId", "") ?: "")
                                Platform.qq -> TencentInstance.init(App.activity()!!,ConfigStore.getString("tencent/appId", "") ?: "")
                            }
                        }
                    }
                }
                // Answers true whatever codes were sent.
                result.success(true)
            }
            else -> {
                // Any other method name is reported back to Flutter as not implemented.
                result.notImplemented()
            }
        }
    }
}

// Stand-in for Umeng's UMConfigure (com.umeng.commonsdk). The served package (com.umeng.umsdk:common)
// cannot load on a JVM: its classes carry no stack map frames and fail verification. Umeng's
// analytics service is not rebuilt: init records the app key and channel and marks the SDK ready.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmField
    var isInit = false

    @JvmStatic
    fun init(context: Context, appkey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        Log.i("UMConfigure", "init appkey=$appkey channel=$channel")
        isInit = true
    }
}

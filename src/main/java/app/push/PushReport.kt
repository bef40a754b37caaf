/*
 * Reports the device's push token to a backend and records push click and arrival analytics
 * events. reportPushToken merges device fields with token data and passes the map to
 * reportIfParamsChanged. That method hashes the map and sends it only when the hash differs from
 * the one kept under "last_params" in the shared MMKV store. Each request runs in a fresh
 * MainScope coroutine, with the network call on Dispatchers.IO. sendMockPush is a debug-only path
 * that reads user_id from the same store.
 */
package app.push

import android.os.Build
import android.text.TextUtils
import android.util.Log
import app.oaid.DeviceSync
import com.tencent.mmkv.MMKV
import config.ConfigStore
import storage.MmkvProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.service.ServiceFactory
import org.json.JSONObject
import top.brimetor.cf_base_analysis.AnalysisHub
import java.security.MessageDigest

/**
 * @FileName PushReport
 * @Description 上报推送相关信息
 */
object PushReport {

    /**
     * Read once when the object is first initialized and lowercased; it stays null if ConfigStore
     * returns null.
     */
    val bizCode: String? = ConfigStore.getString("biz", "")?.lowercase()
    private val debugEnabled: Boolean = ConfigStore.getBoolean("debug")

    val store: MMKV by lazy {
        MmkvProvider.getMMKV("push_store", true)
    }


    fun isDebugEnabled(): Boolean {
        return debugEnabled
    }

    /**
     * 返回公共参数
     */
    private fun buildCommonParams(): Map<String, Any?> {
        val deviceID = DeviceSync.deviceId.orEmpty()
        val brand = Build.BRAND ?: "Unknown"
        return mapOf(
            "biz" to bizCode.orEmpty(),
            "os" to "android",
            "brand" to brand,
            "device_id" to deviceID
        )
    }

    /**
     * 签名
     */
    private fun signParams(params: Map<String, Any?>): String {
        // The hash is taken over the JSON text, so any changed value, such as push_enable
        // flipping, gives a new hash and a new report.
        val json = JSONObject(params).toString()
        val md5 = MessageDigest.getInstance("MD5")
        val md5Bytes = md5.digest(json.toByteArray(Charsets.UTF_8))
        // Base64.DEFAULT appends a line break, but stored and freshly computed values both carry
        // it, so the equality check still matches.
        return android.util.Base64.encodeToString(md5Bytes, android.util.Base64.DEFAULT)
    }


    /**
     * 上报如果参数有改变的话
     */
    private fun reportIfParamsChanged(params: Map<String, Any?>) {
        val md5 = signParams(params)
        // With nothing stored this is "", which never equals a non-empty Base64 hash, so the first
        // report always goes out.
        val lastMd5 = store.getString("last_params", "")
        if (TextUtils.equals(md5, lastMd5)) {
            if (debugEnabled) {
                Log.e("pushdebug", "两次上报的值一致，不重复上报。MD5：$md5")
            }
            return
        }
        // The hash is saved before the request runs, so identical params are skipped while it is
        // under way; a failed request clears it, so the same params are sent again next time.
        store.putString("last_params", md5)

        MainScope().launch {
            val result = withContext(Dispatchers.IO) {
                // A thrown exception becomes a failed Result, so getOrNull yields null and is
                // handled like a non-success response.
                runCatching {
                    ServiceFactory.create(PushApi::class.java)
                        .reportDevice(params)
                }
            }

            val apiResult = result.getOrNull()
            if (apiResult?.isSuccess == true) {
                if (isDebugEnabled()) {
                    Log.e("pushdebug", "请求上报接口成功")
                }
            } else {
                // Clearing the saved hash forces the next call with these same params to send
                // again.
                store.putString("last_params", "")
                if (isDebugEnabled()) {
                    Log.e("pushdebug", "请求上报接口发生异常")
                }
            }

        }
    }


    /**
     * 模拟推送，仅用于调试
     */
    fun sendMockPush() {
        // Does nothing unless the "debug" config flag was true at initialization.
        if (!debugEnabled) return
        val userID = store.getString("user_id", "").orEmpty()
        val params = mapOf(
            "biz" to bizCode,
            "aliases" to setOf("${bizCode}_$userID"),
            "push_type" to "normal",
            "push_token_type" to "normal",
            "alert" to "1111111",
            "title" to "2222222",
            "intent_data" to "eyJtc2dfaWQiOiIxMTExMSJ9",
            "sound" to mapOf(
                "critical" to 1,
                "volume" to 1,
                "name" to "0.m4a"
            )
        )

        MainScope().launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    ServiceFactory.create(PushApi::class.java)
                        .createMockPush(params)
                }
            }

            val apiResult = result.getOrNull()

            if (apiResult?.isSuccess == true) {
                Log.e("pushdebug", "mock push 成功")
            } else {
                Log.e("pushdebug", "mock push 失败")
            }
        }
    }

    /**
     * 上报点击埋点
     */
    fun reportPushClick(extraJson: String, msgID: String) {
        // Events without a message id are dropped before tracking.
        if (TextUtils.isEmpty(msgID)) return
        if (debugEnabled) {
            Log.e("pushdebug", "上报推送点击埋点:$msgID")

        }
        AnalysisHub.trackEvent("PUSH.MSG.CLICK", mapOf("msg_id" to msgID))

    }


    /**
     * 上报到达埋点
     */
    fun reportPushArrived(msgID: String) {
        if (TextUtils.isEmpty(msgID)) return
        if (debugEnabled) {
            Log.e("pushdebug", "上报推送到达埋点:$msgID")
        }
        AnalysisHub.trackEvent("PUSH.MSG.ARRIVED", mapOf("msg_id" to msgID))
    }


    /**
     * 上报推送token
     */
    fun reportPushToken(token: String, userID: String) {
        // An empty token or user id skips the report; pushState reads as false when never stored.
        if (token.isEmpty() || userID.isEmpty()) return
        val enable = store.getBoolean("pushState", false)
        // Map plus lets right-hand keys override left ones; none overlap here, so the map holds 4
        // + 4 = 8 entries.
        val params = buildCommonParams() + mapOf(
            "user_id" to userID,
            "push_token_type" to "normal",
            "push_token" to token,
            "push_enable" to enable
        )

        reportIfParamsChanged(params)
    }
}

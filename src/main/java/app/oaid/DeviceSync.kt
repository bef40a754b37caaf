/*
 * Gathers device and app attributes, writes each to the MMKV store with id "device_info", and
 * mirrors every written value in an in-memory map that CommonParamsHolder exposes. syncToFlutter
 * is the main path: version, screen size, hardware identifiers, channel, brand and model, then a
 * device id from resolveDeviceId, then OS and region. saveIdentifiers and setPushToken write
 * separately, and resolveDeviceId reads the oaid that saveIdentifiers stored. The map holds only
 * values written through saveValue in the current process.
 */
package app.oaid

import android.app.Application
import android.os.Build
import channel.ChannelReader
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import storage.MmkvProvider
import java.util.UUID

object DeviceSync {
    private val mmkvStore by lazy {
        MmkvProvider.mmkvWithId("device_info", null)
    }

    private val dataMap by lazy { mutableMapOf<String, Any?>() }
    val dataSnapshot: Map<String, Any?> get() = dataMap

    val pushToken: String? get() = mmkvStore.getString("pushtoken", "")
    val deviceId: String? get() = mmkvStore.getString("deviceid", "")

    fun restoreDeviceId(oldDeviceId: String) {
        mmkvStore.storeValue("deviceid", oldDeviceId)
    }

    /**
     * Picks the first usable id from the stored deviceid, the stored oaid, DeviceInfo.aid, or a
     * fresh UUID without dashes (32 lowercase hex chars). An id is usable when it is non-blank and
     * does not start with "0000". For example, an empty deviceid and an oaid of "0000ab" fall
     * through to aid. The id is written only while the stored deviceid is still unusable.
     */
    private fun resolveDeviceId(): String {
        var deviceId = mmkvStore.getString("deviceid", "") ?: ""
        return if (deviceId.isNullOrBlank() || deviceId.startsWith("0000")) {
            // 优先用 oaid
            deviceId = mmkvStore.getString("oaid", "") ?: ""
            if (deviceId.isNullOrBlank() || deviceId.startsWith("0000")) {
                // 再用 aid
                deviceId = application?.let { DeviceInfo.aid(it, "") } ?: ""
                if (deviceId.isNullOrBlank() || deviceId.startsWith("0000")) {
                    // 生成 UUID 并持久化
                    deviceId = UUID.randomUUID().toString().replace("-", "").lowercase()
                }
            }
            // 存储
            val storedDeviceId = mmkvStore.getString("deviceid", "") ?: ""
            if (storedDeviceId.isBlank() || storedDeviceId.startsWith("0000")) {
                mmkvStore.saveValue("deviceid", deviceId)
            }
            deviceId
        } else {
            deviceId
        }
    }

    // Keeps the value in the in-memory map and persists it under the matching MMKV type
    private inline fun <reified T> MMKV.saveValue(key: String, value: T) {
        dataMap[key] = value
        // The branch follows the static type T at the call site, not the runtime class of value;
        // any type other than Int, String or Long throws.
        when (T::class) {
            Int::class -> encode(key, value as Int)
            String::class -> encode(key, value as String)
            Long::class -> encode(key, value as Long)
            else -> throw RuntimeException("not support type with ${T::class.java}")
        }
    }

    // A blank value falls back to the one already stored under the key
    private fun MMKV.storeValue(key: String, newValue: String) {
        if (newValue.isNotBlank()) {
            saveValue(key, newValue)
        } else {
            // Rewriting the cached value keeps the key in dataMap even when the source returns
            // blank; a missing key becomes "".
            val cachedValue = this.decodeString(key) ?: ""
            saveValue(key, cachedValue)
        }
    }

    fun setPushToken(token: String) {
        mmkvStore.saveValue("pushtoken", token)
    }

    private var syncJob: Job? = null
    fun saveIdentifiers(oaid: String?, vaid: String?, aaid: String?) {

        // Cancelling the job ends the 500 ms wait in syncToFlutter early once identifiers arrive.
        if (syncJob?.isActive == true) {
            syncJob?.cancel()
        }
        // oaid
        if (!oaid.isNullOrBlank() && !oaid.startsWith("00000")) {
            mmkvStore.saveValue("oaid", oaid)
        } else {
            mmkvStore.saveValue("oaid", "")
        }
        // vaid
        mmkvStore.saveValue("vaid", vaid ?: "")
        // aaid
        mmkvStore.saveValue("aaid", aaid ?: "")
    }

    /**
     * Gets the current Application through reflection on ActivityThread.currentApplication; any
     * failure or a null channel yields a fallback string.
     */
    val appChannelId: String by lazy {
        runCatching {
            val clazz = Class.forName("android.app.ActivityThread")
            val method = clazz.getMethod("currentApplication")
            val app = method.invoke(null) as Application
            ChannelReader.readChannel(app) ?: "unknown"
        }.getOrDefault("unknowm")
    }

    /**
     * Resolves to null if reflection fails; each use below is wrapped in let, so those steps are
     * then skipped.
     */
    val application: Application? by lazy {
        runCatching {
            val c = Class.forName("android.app.ActivityThread")
            c.getMethod("currentApplication").invoke(null) as Application
        }.getOrNull()
    }

    suspend fun syncToFlutter(forceIdentifiers: Boolean) {
        application?.let {
            DeviceInfo.packageInfo(it)?.let { pi ->
                    mmkvStore.saveValue("appv", pi.versionName)
                // longVersionCode needs API 28; on older releases the int versionCode is widened,
                // so "appc" is always stored as a Long.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mmkvStore.saveValue("appc", pi.longVersionCode)
                } else {
                    @Suppress("DEPRECATION")
                    mmkvStore.saveValue("appc", pi.versionCode.toLong())
                }
            }
        }
        application?.let {
            DeviceInfo.screenRect(it)?.let { rect ->
                mmkvStore.saveValue("sw", rect.width())
                mmkvStore.saveValue("sh", rect.height())
            }
        }
        application?.let { app ->
            mmkvStore.storeValue("imei", DeviceInfo.imei(app, ""))
            mmkvStore.storeValue("aid", DeviceInfo.aid(app, ""))
            mmkvStore.storeValue("mac", DeviceInfo.mac(app, ""))
            mmkvStore.storeValue("imsi", DeviceInfo.imsi(app))
            mmkvStore.storeValue("oper", DeviceInfo.oper(app))
            // "from" is the channel id followed by whatever DeviceInfo.channelInfo returns for it.
            mmkvStore.saveValue("from", appChannelId + DeviceInfo.channelInfo(app, appChannelId))
        }
        mmkvStore.saveValue("brand", Build.BRAND)
        mmkvStore.saveValue("model", Build.MODEL)

        // 2. deviceid
        val cachedDeviceId = mmkvStore.getString("deviceid", "") ?: ""
        // With no deviceid, no oaid and forceIdentifiers set, waits up to 500 ms on the IO
        // dispatcher so saveIdentifiers can supply an oaid first.
        if (cachedDeviceId.isBlank()) {
            val cachedOaid = mmkvStore.getString("oaid", "") ?: ""
            if (cachedOaid.isBlank() && forceIdentifiers) {
                syncJob = GlobalScope.launch(Dispatchers.IO) {
                    delay(500)
                }
                syncJob?.join()
            }
        }
        // Cleared so a later saveIdentifiers call has no finished job to cancel.
        syncJob = null

        mmkvStore.saveValue("deviceid", resolveDeviceId())

        // 3. os 永远固定
        mmkvStore.saveValue("os", "android")
        mmkvStore.saveValue("osv", Build.VERSION.SDK_INT)

        // Region is the country of the configuration locale.
        application?.let {
            mmkvStore.saveValue(
                "region",
                it.resources.configuration.locale.country ?: "unknow"
            )
        }
        return
    }

    /**
     * The device parameters every request carries (TokenInterceptor): what DeviceSync holds.
     */
    object CommonParamsHolder {
        /**
         * Returns dataMap itself behind a read-only type, so later writes show up in the returned
         * map.
         */
        fun commonParams(): Map<String, Any?> = dataSnapshot
    }
}

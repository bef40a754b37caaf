/*
 * Queues analytics records in an on-disk DataReporter store and uploads them in batches over HTTP.
 * onEvent packs each event into one UTF-8 record. DataReporter then calls upload with a batch id,
 * and upload wraps the records in a JSON "datas" array, AES-encrypts and Base64-encodes it unless
 * in debug mode, POSTs it, and reports the outcome back with uploadSucess or uploadFailed. The
 * companion's start builds and initialises an instance until one succeeds. Process foreground and
 * background transitions wake the reporter.
 */
package top.brimetor.cf_base_analysis

import analytics.EventConsumer
import android.util.Base64
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.oaid.DeviceSync
import vallator.CfLogger
import com.iget.datareporter.DataReporter
import com.iget.datareporter.IReport
import config.ConfigStore
import java.io.File
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.closeQuietly
import org.json.JSONArray
import org.json.JSONObject

class BrimetorAnalysis : EventConsumer(), IReport, LifecycleEventObserver {
    /**
     * Gates both lifecycle wakes and upload. Only initialize sets it, and it does so before any
     * setup step, so it stays true even if setup fails.
     */
    private var privacyAgreed: Boolean = false
    private var reporter: DataReporter? = null
    private var debugMode: Boolean = false
    private var reportUrl: String = ""
    /**
     * Built on first upload, and only the connect timeout of 3 s is changed.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .build()
    }
    private val keyBytes = "AES_KEY_16_BYTES".toByteArray()
    /**
     * Both specs read bytes 0 to 15 of keyBytes, which must therefore hold at least 16 bytes.
     */
    private val keySpec = SecretKeySpec(keyBytes, 0, 16, "AES")
    private val ivSpec = IvParameterSpec(keyBytes, 0, 16)

    private fun encrypt(inputString: String): String {
        // A new Cipher is created per call because Cipher instances carry state between init and
        // doFinal.
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
        val encrypted = cipher.doFinal(inputString.toByteArray())
        // Base64.DEFAULT wraps lines every 76 characters and appends a newline, so the body is
        // multi-line text.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (!privacyAgreed) {
            return
        }
        // ProcessLifecycleOwner sends ON_START and ON_STOP for the whole app, and both transitions
        // just wake the reporter to flush.
        if (event == Lifecycle.Event.ON_STOP) {
            CfLogger.getInstance().logTagged(TAG, "应用进入后台,开始上报数据?")
            reporter?.reaWaken()
        } else if (event == Lifecycle.Event.ON_START) {
            CfLogger.getInstance().logTagged(TAG, "应用进入前台,开始上报数据")
            reporter?.reaWaken()
        }
    }

    /**
     * For example, "login" with {a=1, b=2} becomes "login__<millis>__a::1&&b::2", and null
     * properties leave the final segment empty.
     */
    override fun onEvent(name: String, properties: Map<String, String>?) {
        var propertiesString = ""
        properties?.also { map ->
            propertiesString = map.map { "${it.key}::${it.value}" }.joinToString("&&")
        }
        // reporter is null until initialize creates it, so events pushed before that are dropped.
        reporter?.push("${name}__${System.currentTimeMillis()}__$propertiesString".toByteArray(charset("utf-8")))
    }

    override fun onError(exception: String) {
        // The error text travels Base64-encoded as the "reason" property of an "exception" event.
        onEvent("exception", mapOf("reason" to Base64.encodeToString(exception.toByteArray(), Base64.DEFAULT)))
    }

    fun initialize() {
        runCatching {
            privacyAgreed = true
            AnalysisHub.getApplication()?.let { app ->
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
                val tag = app.packageName
                val storagePath = File(app.filesDir, "ce-analysis").apply { mkdirs() }.absolutePath
                reporter = DataReporter.makeDataReporter(tag, storagePath, app.packageName, this)
                debugMode = ConfigStore.getBoolean("debug")
                reportUrl = ConfigStore.getString("brimetor/report_url", "") ?: ""
                reporter?.apply {
                    // 60*60*24*30 gives 2,592,000.
                    setExpiredTime(60 * 60 * 24 * 30L)//保存最近一个月的数据
                    setReportCount(50)
                    setReportingInterval(1 * 1000L)
                    // 1024*1024 is 1,048,576 bytes.
                    setFileMaxSize(1024 * 1024)
                    setRetryInterval(3L)//重试间隔为3s
                    start()
                }
                // Set only when the Application was found and no step threw, so a later start
                // retries otherwise.
                isStartedStatus = true
            }
        }.onFailure {
            CfLogger.getInstance().logTagged(TAG, "初始化:${getTag()}失败:${it.message}")
        }
        // Registration depends only on a reporter having been assigned, even if a later setup step
        // threw.
        if (reporter != null) {
            AnalysisHub.register(getTag(), this)
            reporter?.reaWaken()
        }
    }

    override fun upload(id: Long, data: Array<ByteArray>?) {
        if (reportUrl.isBlank()) {
            CfLogger.getInstance().logTagged(TAG, "上报地址不可用")
            return
        }
        if (!privacyAgreed) {
            CfLogger.getInstance().logTagged(TAG, "用户未同意隐私，不上报事件")
            return
        }
        data?.also { dataArray ->
            var reportJson = JSONObject()
            val mJSONArray = JSONArray()
            for (bytes in dataArray) {
                // String(bytes) decodes with the platform default charset, which is UTF-8 on
                // Android, matching the encoding used in onEvent.
                mJSONArray.put(String(bytes))
            }
            reportJson.put("datas", mJSONArray)

            var reportJsonString = reportJson.toString(0)
            // In debug mode the JSON goes out unencrypted. The content type stays application/json
            // in both modes.
            if (!debugMode) {
                reportJsonString = encrypt(reportJsonString)
            }
            CfLogger.getInstance().logTagged(TAG, "开始上报数据")
            // A malformed reportUrl, which makes toHttpUrl throw, or any network error lands in
            // onFailure and marks the batch as failed.
            runCatching {
                val url = reportUrl.toHttpUrl().newBuilder()
                val deviceData = DeviceSync.dataSnapshot
                for ((key, value) in deviceData) {
                    // Every DeviceSync.dataSnapshot entry becomes a query parameter through
                    // toString.
                    url.addQueryParameter(key, value.toString())
                }
                val body: RequestBody = reportJsonString.toRequestBody("application/json;charset=UTF-8".toMediaTypeOrNull())
                val request: Request = Request.Builder()
                    .url(url.build())
                    .post(body)
                    .build()
                val response = client.newCall(request).execute()
                // isSuccessful means a 2xx status, and any other status marks the batch as failed
                // for DataReporter to retry.
                if (response.isSuccessful) {
                    reporter?.uploadSucess(id)
                } else {
                    reporter?.uploadFailed(id)
                }
                response.closeQuietly()
            }.onFailure {
                reporter?.uploadFailed(id)
            }
        } ?: run {
            CfLogger.getInstance().logTagged(TAG, "事件数据为空?")
        }
    }

    fun getTag(): String {
        return "brimetor"
    }

    companion object {
        private const val TAG = "BrimetorAnalysis"
        /**
         * This companion-level flag is shared by all instances and is what stops start from
         * initialising twice.
         */
        private var isStartedStatus = false

        fun isStarted() = isStartedStatus

        fun start() {
            if (isStarted()) return
            BrimetorAnalysis().initialize()
        }
    }
}

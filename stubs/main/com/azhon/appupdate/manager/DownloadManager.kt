// Stand-in for the app-update library's DownloadManager (com.azhon.appupdate.manager), which nothing
// serves: download() fetches the apk URL with okhttp into the app's files under the apk name and
// tells the listener, on the main thread, start, progress (each whole percent), done with the file,
// cancel (cancel() while downloading; the partial file is deleted) or error. The library's
// notification and dialog are not rebuilt.
package com.azhon.appupdate.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.azhon.appupdate.config.Constant
import com.azhon.appupdate.listener.OnDownloadListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException

class DownloadManager private constructor(builder: Builder) {
    private val context = builder.context
    private val apkUrl = builder.apkUrl
    private val apkName = builder.apkName
    private val listener = builder.listener
    private val main = Handler(Looper.getMainLooper())
    private var call: Call? = null

    fun download() {
        val file = File(context.filesDir, apkName)
        main.post { listener?.start() }
        call = client.newCall(Request.Builder().url(apkUrl).build()).apply {
            enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = finish(call, file, e)

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use { save(it, file) }
                        main.post { listener?.done(file) }
                    } catch (e: Exception) {
                        finish(call, file, e)
                    }
                }
            })
        }
    }

    private fun save(response: Response, file: File) {
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body!!
        val total = body.contentLength().toInt()
        var current = 0
        var step = -1
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    current += n
                    val now = if (total > 0) (current * 100L / total).toInt() else current
                    if (now != step) {
                        step = now
                        val bytes = current
                        main.post { listener?.downloading(total, bytes) }
                    }
                }
            }
        }
    }

    private fun finish(call: Call, file: File, e: Exception) {
        file.delete()
        main.post { if (call.isCanceled()) listener?.cancel() else listener?.error(e) }
    }

    fun cancel() {
        call?.cancel()
    }

    class Builder(internal val context: Context) {
        internal var apkUrl = ""
        internal var apkName = "update.apk"
        internal var listener: OnDownloadListener? = null

        init {
            Constant.AUTHORITIES = "${context.packageName}.fileProvider"
        }

        fun apkUrl(apkUrl: String) = apply { this.apkUrl = apkUrl }

        fun apkName(apkName: String) = apply { this.apkName = apkName }

        /** The notification's icon; the stand-in shows no notification. */
        fun smallIcon(smallIcon: Int) = apply { }

        fun onDownloadListener(listener: OnDownloadListener) = apply { this.listener = listener }

        fun build() = DownloadManager(this)
    }

    companion object {
        private val client by lazy { OkHttpClient() }
    }
}

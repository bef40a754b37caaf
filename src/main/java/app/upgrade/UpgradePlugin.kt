/*
 * Connects Flutter to an APK self-update. It downloads the package with DownloadManager, installs
 * it on request, and streams progress on the "app.upgrade/events" channel. onMethodCall handles
 * "app:download", "app:install" and "app:cancel". The download listener callbacks send maps whose
 * "s" value marks the state: 0 start, 1 progress, 2 done, -1 cancelled, -2 error. apkFile is
 * shared between the two sides: done sets it, install needs it, and each new download clears it.
 * So install only works after a download has finished.
 */
package app.upgrade

import app.init.AppApplication
import com.azhon.appupdate.config.Constant
import com.azhon.appupdate.listener.OnDownloadListener
import com.azhon.appupdate.manager.DownloadManager
import com.azhon.appupdate.util.ApkUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import plugin.stream.EventStreamHandler

/**
 * Only one downloader is kept at a time; starting a new download cancels the previous one.
 */
class UpgradePlugin(private val binding: FlutterPlugin.FlutterPluginBinding) :
    EventStreamHandler(binding, "app.upgrade/events"), OnDownloadListener {

    private var downloader: DownloadManager? = null
    private var apkFile: File? = null

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "app:download" -> {
                // Clearing this first makes "app:install" answer false until this download reports
                // done.
                apkFile = null
                val url: String? = call.argument<String>("url")
                val buildNum: String? = call.argument<String>("version")
                // Without a usable url, nothing is started and any running download keeps going.
                if (url.isNullOrEmpty()) {
                    result.success(false)
                    return
                }
                downloader?.cancel()
                val context = AppApplication.app
                downloader = DownloadManager.Builder(context)
                    .apkUrl(url)
                    .apkName("app_upgrade_$buildNum.apk")
                    .smallIcon(context.applicationInfo.icon)
                    .onDownloadListener(this)
                    .build()
                downloader?.download()
                // true only means the download was queued; the outcome arrives later through the
                // event stream.
                result.success(true)
            }

            "app:install" -> {
                // The file must still exist on disk, because it could have been removed after done
                // was called.
                if (apkFile != null && apkFile?.exists() == true) {
                    ApkUtil.installApk(AppApplication.app, Constant.AUTHORITIES!!, apkFile!!)
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            "app:cancel" -> {
                downloader?.cancel()
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    override fun start() {
        send(null, mapOf("s" to 0))
    }

    override fun error(e: Throwable) {
        send(null, mapOf("s" to -2, "m" to e.message))
    }

    override fun done(apk: File) {
        this.apkFile = apk
        // "f" carries the absolute path of the finished APK.
        send(null, mapOf("s" to 2, "f" to apk.absolutePath))
    }

    override fun downloading(total: Int, current: Int) {
        // "c" is the amount downloaded so far and "t" the total, as reported by the library.
        send(null, mapOf("s" to 1, "c" to current, "t" to total))
    }

    override fun cancel() {
        send(null, mapOf("s" to -1))
    }


}

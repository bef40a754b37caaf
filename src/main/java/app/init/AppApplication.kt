/*
 * Holds the application instance and works out which process the app runs in. onCreate stores the
 * instance and passes the resolved process name to AppInitializer. The companion exposes the
 * instance, a cached process name and a main-process check. initialize and onStartup are empty
 * hooks for subclasses.
 */
package app.init

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import android.os.Process
import io.flutter.app.FlutterApplication
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

open class AppApplication : FlutterApplication() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private lateinit var appInstance: AppApplication

        /**
         * 当前进程名称
         */
        var processName: String? = null

        /**
         * 获取当前Application
         */
        val app: AppApplication by lazy {
            // Reads the lateinit field on first access and keeps that value, so touching app
            // before onCreate assigns appInstance throws.
            appInstance
        }

        /**
         * 获取当前运行的进程名称
         */
        @get:SuppressLint("PrivateApi")
        val currentProcessName: String
            get() = resolveProcessName()

        /**
         * 获取当前是否运行在主进程
         */
        val isMainProcess: Boolean
            get() = currentProcessName == app.packageName

        /**
         * Uses Application.getProcessName on API 28 and up, or the ActivityThread method by
         * reflection below that, and any thrown error becomes null. It then falls back to /proc
         * cmdline and finally the package name, and stores the result in processName.
         */
        private fun resolveProcessName(): String {
            processName?.let { return it }
            val name = kotlin.runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return@runCatching Application.getProcessName()
                } else { //反射Android官方方法拿进程名称
                    val clazz = Class.forName("android.app.ActivityThread", false, Application::class.java.classLoader)
                    val method = clazz.getDeclaredMethod("currentActivityThread")
                    val activityThread = method.invoke(null)
                    val getProcessNameMethod = clazz.getDeclaredMethod("getProcessName")
                    val name = getProcessNameMethod.invoke(activityThread)
                    return@runCatching name?.toString()
                }
            }.getOrNull()
                ?: readProcessNameFromCmdline()
                ?: app.packageName
            processName = name
            return name
        }

        fun readProcessNameFromCmdline(): String? {
            //读取指定路径的CMDLINE文件来获取APP名称
            return BufferedReader(
                InputStreamReader(
                    FileInputStream("/proc/${Process.myPid()}/cmdline"), "iso-8859-1"
                )
            ).use { reader ->
                val sb = StringBuilder()
                var c: Int
                // cmdline holds NUL-separated arguments, and reading stops at the first NUL (read
                // gives 0) or end of file (-1), so "pkg:push\0--x\0" yields "pkg:push".
                while (reader.read().also { c = it } > 0) sb.append(c.toChar())
                return@use sb.toString()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before AppInitializer runs because resolving the process name can fall back to
        // app.packageName, which needs appInstance.
        appInstance = this
        AppInitializer.init(this, currentProcessName)
    }

    open fun initialize() {}

    /**
     * Runs once privacy consent is given after start; subclasses start what waits for consent.
     */
    open fun onStartup() {}
}

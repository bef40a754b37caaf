/*
 * Fans each tracked event or error out to MobclickAgent and to every EventConsumer registered by
 * name. init does work only in the main process. There it starts BrimetorAnalysis, which registers
 * itself here as "brimetor", and then initialises UMConfigure with the app key from ConfigStore.
 * The Application is fetched reflectively from ActivityThread, so callers never pass a context.
 */
package top.brimetor.cf_base_analysis

import analytics.EventConsumer
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import app.oaid.DeviceSync
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import config.ConfigStore
import java.lang.reflect.Method

object AnalysisHub {

    /**
     * Keyed by name, so registering again under the same name replaces the earlier consumer.
     */
    private val consumers = mutableMapOf<String, EventConsumer>()

    fun register(name: String, eventConsumer: EventConsumer) {
        consumers[name] = eventConsumer
    }

    fun trackEvent(name: String, properties: Map<String, String>?) {
        // Blank names are dropped entirely and reach neither MobclickAgent nor any consumer.
        if (name.isBlank()) return
        // MobclickAgent gets the event only when the Application was found and UMConfigure reports
        // isInit. Consumers are called regardless.
        getApplication()?.takeIf { UMConfigure.isInit }?.also { app ->
            MobclickAgent.onEvent(app, name, properties)
        }
        consumers.forEach {
            it.value.onEvent(name, properties)
        }
    }

    /**
     * Unlike trackEvent, this has no blank check and no isInit check, and the exception text
     * itself is used as the event id.
     */
    fun trackError(exception: String) {
        getApplication()?.also { app ->
            MobclickAgent.onEvent(app, exception)
        }
        consumers.forEach {
            it.value.onError(exception)
        }
    }

    fun init() {
        if (isMainProcess()) {
            BrimetorAnalysis.start()
            getApplication()?.let { app ->
                val umengKey = ConfigStore.getString("umeng/android/appKey", "") ?: ""
                UMConfigure.init(app, umengKey, DeviceSync.appChannelId, UMConfigure.DEVICE_TYPE_PHONE, "")
            }
        }
    }

    private fun isMainProcess(): Boolean {
        val pid = android.os.Process.myPid()
        val context = getApplication()
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = activityManager.runningAppProcesses
        if (processes != null) {
            for (process in processes) {
                // Matches only the process with our pid whose name equals the package name, so a
                // secondary process named "pkg:worker" returns false.
                if (process.pid == pid && process.processName == getApplication()?.packageName) return true
            }
        }
        return false
    }

    /**
     * Yields null if any reflective step throws, because every exception is swallowed.
     */
    fun getApplication(): Application? {
        var app: Application? = null
        try {
            val at = Class.forName("android.app.ActivityThread")
            val cam: Method = at.getMethod("currentApplication")
            app = cam.invoke(null) as Application
        } catch (ignored: Exception) {

        }
        return app
    }
}

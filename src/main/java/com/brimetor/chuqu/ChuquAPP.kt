/*
 * Application that sets up MMKV storage, logging and a crash handler when it is created. It runs
 * analytics, identifier lookup and identifier sync only through initAfterCheck. That step runs
 * from onCreate when PrivacyManager already reports agreement, and it also runs from onStartup.
 */
package com.brimetor.chuqu

import app.common.CrashHandler
import app.init.AppApplication
import app.init.AppConfig
import app.oaid.DeviceSync
import app.oaid.OaidHelper
import app.privacy.PrivacyManager
import vallator.CfLogger
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import top.brimetor.cf_base_analysis.AnalysisHub

class ChuquAPP : AppApplication() {

    override fun onStartup() {
        super.onStartup()
        initAfterCheck()
    }

    override fun onCreate() {
        // MMKV is initialized before super.onCreate, so the base class's startup code can already
        // use it.
        MMKV.initialize(this)
        super.onCreate()
        CfLogger.init(this)
        CrashHandler.getInstance().setDebug(false)
            .setMainThreadHandler { thread, e -> reportMainThreadException(thread, e) }
            .setChildThreadHandler { thread, e -> reportChildThreadException(thread, e) }
            .init(this)

        if (PrivacyManager.isAgreed()) {
            initAfterCheck()
        }
    }

    private fun initAfterCheck() {
        AnalysisHub.init()
        // A missing cert from AppConfig becomes an empty string. It must be set before initOaid,
        // which reads the stored key.
        OaidHelper.setCertKey(AppConfig.getOaidCert() ?: "")
        OaidHelper.initOaid(this)
        // The sync runs in a MainScope coroutine, so it starts on the main dispatcher without
        // blocking this method.
        MainScope().launch { DeviceSync.syncToFlutter(true) }
    }

    private val locationCache by lazy {
        // Opened on first access in multi-process mode, so other processes of the app can share
        // the same store.
        MMKV.mmkvWithID("device.location", MMKV.MULTI_PROCESS_MODE)
    }

    companion object {

        /**
         * 报告主线程异常
         *
         * @param thread
         * @param e
         */
        private fun reportMainThreadException(thread: Thread, e: Throwable) {
            // Both handlers log only the exception's string form, and the thread argument is not
            // used.
            CfLogger.getInstance().errorWithCause("全局未捕获异常", "主线程异常： $e")
        }

        /**
         * 报告子线程异常
         *
         * @param thread
         * @param e
         */
        private fun reportChildThreadException(thread: Thread, e: Throwable) {
            CfLogger.getInstance().errorWithCause("全局未捕获异常", "子线程异常： $e")
        }

    }

}

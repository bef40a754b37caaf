/*
 * Contract for ordered initialisers that receive the AppApplication at attach and ready stages; by
 * default shouldProcess accepts every process.
 */
package top.brimetor.base.privacy

import app.init.AppApplication

interface PrivacyInitiator {
    fun shouldProcess(process: String, isFirstProcess: Boolean): Boolean = true
    fun onAttach(app: AppApplication)
    fun onAppReady(app: AppApplication, isFirstProcess: Boolean)

    /**
     * 初始化顺序
     * @return Int
     */
    fun getOrder(): Int
}

/*
 * Sends WeChat pay messages to the shared CfLogger, each with one fixed tag.
 */
package wechat.pay

import vallator.CfLogger

object WechatPayLogger {
    fun logInfo( message: String) {
        CfLogger.getInstance().log("[CFPay:wx]=>$message")
    }
    fun logError( message: String) {
        CfLogger.getInstance().error("[CFPay:wx]=>$message")
    }
}

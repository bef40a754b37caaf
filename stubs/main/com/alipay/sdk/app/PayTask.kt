// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android). The served SDK loads
// here, but a payment is its exchange with Alipay's servers (it posts the order to Alipay's gateway
// and uploads logs) and with the Alipay app, none of which is here, and no run or test may reach
// outside servers. So a payment answers unpaid: the result map Alipay gives for a payment that
// did not go through (resultStatus 4000). Only a test's own call sets another answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {

    /** Pays the order and blocks until the payment ends; answers the result map. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> = answer()

    /**
     * payV2 ignores both arguments and returns answer() at once, where Alipay's call blocks until
     * the payment ends.
     */
    companion object {
        val UNPAID: Map<String, String> =
            mapOf("resultStatus" to "4000", "result" to "", "memo" to "Alipay is not here: nothing was paid")

        /** What a payment answers; only a test sets another. */
        @JvmStatic
        var answer: () -> Map<String, String> = { UNPAID }
    }
}

/*
 * Forwards a PayState to a Flutter Result as a success reply carrying its map form.
 */
package pub.brimetor.top.cf_ali_pay

import io.flutter.plugin.common.MethodChannel.Result
import model.PayState
import payment.PayCallback

class PayResultCallback(private val r: Result) : PayCallback {

    override fun onResult(payState: PayState) {
        r.success(payState.toMap())
    }
}

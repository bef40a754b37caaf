/*
 * A single-method listener through which the final PayState of a payment is delivered.
 */
package payment

import model.PayState

/** Receives the state a payment ended in. */
interface PayCallback {
    fun onResult(payState: PayState)
}

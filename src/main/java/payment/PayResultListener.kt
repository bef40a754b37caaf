/*
 * The single callback for the raw result map, which PayHandler invokes on its looper's thread.
 */
package payment

/** Receives the payment service's raw result map; null when the payment threw. */
interface PayResultListener {
    fun onResult(result: Map<String, String>?)
}

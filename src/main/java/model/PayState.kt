/*
 * Immutable, and only success is required. The defaults are code -1, empty texts and an empty map,
 * and toMap produces the keys Dart reads.
 */
package model

/**
 * The state of a payment as Dart receives it: whether it succeeded, the plugin's result code, a
 * message, and the payment service's own status and result.
 */
class PayState(
    val success: Boolean,
    val payResult: Int = -1,
    val message: String = "",
    val realResultStatus: String = "",
    val realResultMap: Map<String, Any?> = mapOf()
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "success" to success,
        "payResult" to payResult,
        "message" to message,
        "realResultStatus" to realResultStatus,
        "realResultMap" to realResultMap
    )
}

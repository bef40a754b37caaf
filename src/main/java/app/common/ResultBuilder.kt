/*
 * Holds a reply's four parts, and toMap flattens them into a map keyed code, msg, success and
 * data.
 */
package app.common

/**
 * A reply to Dart: its code (ResultCode), message, whether it succeeded and its data.
 */
class ResultBuilder(
    private val code: Int,
    private val msg: String,
    private val success: Boolean,
    private val data: Map<String, Any?>?,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "code" to code,
        "msg" to msg,
        "success" to success,
        "data" to data,
    )
}

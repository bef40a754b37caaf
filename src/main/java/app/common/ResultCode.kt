/*
 * Plain integer constants: zero for ok, minus one for fail.
 */
package app.common

/**
 * The code a reply to Dart carries: ok, or fail.
 */
object ResultCode {
    const val ok = 0
    const val fail = -1
}

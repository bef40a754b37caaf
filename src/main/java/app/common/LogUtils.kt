/*
 * Two small helpers: info-level logging, and a case-insensitive check for the text "true".
 */
package app.common

import android.util.Log

object LogUtils {
fun logInfo(tag: String, message: String) {
    Log.i(tag, message)
}

/**
 * "TRUE" gives true; " true" gives false because nothing is trimmed.
 */
fun isTrue(str: String) = str.equals("true", ignoreCase = true)
}

/*
 * Turns a throwable into a three-item list: a FlutterError's code, message and details, or else
 * the class name, text, cause and stack trace.
 */
package unnamed

import android.util.Log

/** Extract details from Kotlin Exception. */
object ThrowableDetails {
  fun details(e: Throwable): List<Any?> {
    return ThrowableDetails.buildDetails(e)
  }

  private fun buildDetails(e: Throwable): List<Any?> {
    if (e is FlutterError) {
      return listOf(e.code, e.message, e.details)
    }
    return listOf(
      e.javaClass.simpleName,
      e.toString(),
      "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
    )
  }
}

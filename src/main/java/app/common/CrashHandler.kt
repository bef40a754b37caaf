/*
 * A single instance is set up through chained setters and then installed by init. init remembers
 * whatever default handler was there before and takes its place. Dispatch compares against the
 * main looper's thread at crash time.
 */
package app.common

import android.app.Application
import android.os.Looper

/**
 * Default uncaught-exception handler: an exception on the main thread goes to the main-thread
 * handler, any other to the child-thread handler. In debug it is then handed on to the handler that
 * was installed before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var debug = false
    private var mainThreadHandler: ((Thread, Throwable) -> Unit)? = null
    private var childThreadHandler: ((Thread, Throwable) -> Unit)? = null
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun setDebug(debug: Boolean) = apply { this.debug = debug }

    fun setMainThreadHandler(handler: (Thread, Throwable) -> Unit) = apply { mainThreadHandler = handler }

    fun setChildThreadHandler(handler: (Thread, Throwable) -> Unit) = apply { childThreadHandler = handler }

    fun init(app: Application) {
        val current = Thread.getDefaultUncaughtExceptionHandler()
        // Skipping itself means a second init cannot chain the handler to itself, which in debug
        // would recurse without end.
        if (current !== this) previous = current
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, e: Throwable) {
        // Identity with the main looper's thread; every other thread, including pool threads,
        // counts as a child thread.
        if (thread === Looper.getMainLooper().thread) {
            mainThreadHandler?.invoke(thread, e)
        } else {
            childThreadHandler?.invoke(thread, e)
        }
        // Outside debug only the chosen lambda sees the exception, and with no lambda set the
        // exception goes nowhere.
        if (debug) previous?.uncaughtException(thread, e)
    }

    companion object {
        /**
         * Created once, on the first getInstance, under Kotlin's default synchronized lazy mode.
         */
        private val crashHandler by lazy { CrashHandler() }

        @JvmStatic
        fun getInstance() = crashHandler
    }
}

// Stand-in for the app-update library's OnDownloadListener (com.azhon.appupdate.listener): what a
// download tells, on the main thread.
package com.azhon.appupdate.listener

import java.io.File

interface OnDownloadListener {
    fun start()

    /** [total] bytes (-1 when the server does not tell), [current] bytes so far. */
    fun downloading(total: Int, current: Int)

    fun done(apk: File)

    fun cancel()

    fun error(e: Throwable)
}

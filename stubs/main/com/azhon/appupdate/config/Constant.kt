// Stand-in for the app-update library's Constant (com.azhon.appupdate.config): the authority of the
// app's file provider (AndroidManifest.xml), through which the installer reads the downloaded apk.
package com.azhon.appupdate.config

object Constant {
    /** Set when a DownloadManager is built: "<package>.fileProvider". */
    @JvmField
    var AUTHORITIES: String? = null
}

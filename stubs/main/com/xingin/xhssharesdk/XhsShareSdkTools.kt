// Stand-in for the Xiaohongshu share SDK's checks. Xiaohongshu is installed when the package
// manager holds com.xingin.xhs, and takes notes from other apps from version code 7000000 on.
package com.xingin.xhssharesdk

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object XhsShareSdkTools {
    const val XHS_PACKAGE = "com.xingin.xhs"
    private const val MIN_VERSION_CODE = 7_000_000L
    const val NOT_INSTALLED = 1
    const val VERSION_TOO_OLD = 2

    /** Whether Xiaohongshu can take a note: 0 when it can, else NOT_INSTALLED or VERSION_TOO_OLD. */
    class CheckResult(val checkResultCode: Int)

    @JvmStatic
    fun isXhsInstalled(context: Context): Boolean = packageInfo(context) != null

    @JvmStatic
    fun isSupportShareNote(context: Context): CheckResult {
        val info = packageInfo(context) ?: return CheckResult(NOT_INSTALLED)
        return CheckResult(if (info.longVersionCode >= MIN_VERSION_CODE) 0 else VERSION_TOO_OLD)
    }

    private fun packageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(XHS_PACKAGE, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}

/*
 * Asks the package manager for the Alipay package; a failed lookup means it is not installed.
 */
package util

import android.content.Context
import android.content.pm.PackageManager

/** Whether the Alipay app is installed. */
object AlipayInstallChecker {
    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"

    fun check(context: Context): Boolean = try {
        // Throws NameNotFoundException when the package is absent; the returned info is not used.
        context.packageManager.getPackageInfo(ALIPAY_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

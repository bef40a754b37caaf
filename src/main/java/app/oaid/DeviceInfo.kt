/*
 * Each reader asks one platform service and turns nulls, missing permissions and thrown exceptions
 * into an empty string, which readers that take a default then replace. The telephony readers
 * share phone, which checks READ_PHONE_STATE and the service before it runs its lambda. Nothing is
 * cached, so every call asks the platform again.
 */
package app.oaid

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/**
 * The device's identifiers and app facts from Android's own APIs; the given default (or "") where
 * the platform gives nothing or a permission is missing.
 */
@SuppressLint("HardwareIds", "MissingPermission")
object DeviceInfo {

    /**
     * orEmpty turns a null setting into an empty string, so ifEmpty can put in the default for
     * both cases.
     */
    fun aid(context: Context, default: String): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty().ifEmpty { default }

    fun imei(context: Context, default: String): String = phone(context) {
        // API 26 and up read imei and older versions deviceId; anything thrown inside is caught by
        // phone and becomes empty.
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) it.imei else it.deviceId
    }.ifEmpty { default }

    fun mac(context: Context, default: String): String {
        if (!granted(context, Manifest.permission.ACCESS_WIFI_STATE)) return default
        // as? gives null instead of a cast error, and runCatching turns any exception while
        // reading into the default.
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        return runCatching { wifi?.connectionInfo?.macAddress }.getOrNull().orEmpty().ifEmpty { default }
    }

    /**
     * Unlike the other readers this takes no default, so an unreadable value comes back as an
     * empty string.
     */
    fun imsi(context: Context): String = phone(context) { it.subscriberId }

    /** The network operator's MCC and MNC. */
    fun oper(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator.orEmpty()

    /** The package that installed the app (its store). */
    fun channelInfo(context: Context, default: String): String = runCatching {
        val pm = context.packageManager
        // API 30 and up ask the install source info, older versions the deprecated installer name;
        // a null or a thrown error gives the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(context.packageName)
        }
    }.getOrNull().orEmpty().ifEmpty { default }

    /**
     * Flags 0 asks for no extra fields; null when the lookup throws.
     */
    fun packageInfo(context: Context): PackageInfo? =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()

    /**
     * A rect anchored at the origin, e.g. a 1080 by 2340 display gives Rect(0, 0, 1080, 2340).
     */
    fun screenRect(context: Context): Rect? =
        context.resources.displayMetrics?.let { Rect(0, 0, it.widthPixels, it.heightPixels) }

    private fun phone(context: Context, read: (TelephonyManager) -> String?): String {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) return ""
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
        return runCatching { read(telephony) }.getOrNull().orEmpty()
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

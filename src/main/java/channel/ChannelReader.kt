/*
 * Any error, a missing bundle or a missing key gives null; a number value comes back as its text,
 * e.g. 5 as "5".
 */
package channel

import android.app.Application
import android.content.pm.PackageManager

object ChannelReader {
    /**
     * The distribution channel named by the manifest's "CHANNEL" meta-data, null when absent.
     */
    fun readChannel(app: Application): String? = runCatching {
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.get("CHANNEL")?.toString()
    }.getOrNull()
}

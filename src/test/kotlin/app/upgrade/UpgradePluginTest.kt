/*
 * Checks the upgrade plugin: app:download fetches an APK from a local Backend and reports states
 * on app.upgrade/events, and app:install hands the saved file to the package installer. In each
 * event map, "s" is the state: 0 at start, 1 for progress with "c" bytes of "t", 2 when done with
 * path "f", -1 after cancel, and -2 on error with message "m".
 */
package app.upgrade

import android.content.Intent
import app.init.AppApplication
import com.brimetor.chuqu.LaunchedApp
import host.Backend
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UpgradePluginTest {

    private fun LaunchedApp.upgrade(method: String, args: Any? = null) = dart.call("fplugin.base/channel", method, args).value

    /** The states of the events since [from]; waits until one with a state in [end] has come. */
    private fun LaunchedApp.states(from: Int, vararg end: Int): List<Map<*, *>> {
        // Waits through Dart.idle, bounded by 5000, until an event after index from has an end
        // state. Each event is a pair whose second part is the state map.
        Dart.idle(5000) { dart.events.drop(from).any { (it.second as Map<*, *>)["s"] in end.toList() } }
        return dart.events.drop(from).map { it.second as Map<*, *> }
    }

    @Test
    fun downloadTellsStartProgressAndTheFileThenInstallsIt() {
        val app = LaunchedApp()
        val url = Backend.start() + "/files/app.apk"
        app.dart.listen("app.upgrade/events")
        // With nothing downloaded yet, install answers false.
        assertEquals(false, app.upgrade("app:install"))
        assertEquals(true, app.upgrade("app:download", mapOf("url" to url, "version" to "2")))
        val events = app.states(0, 2, -2)
        assertEquals(0, events.first()["s"])
        // The last progress event before the end has count equal to total, 204800 bytes, so the
        // whole file was read.
        assertEquals(mapOf("s" to 1, "c" to 204800, "t" to 204800), events[events.size - 2])
        val file = File(events.last()["f"] as String)
        // The file is named after the version, app_upgrade_2.apk, and holds every byte counted.
        assertEquals(listOf(2, "app_upgrade_2.apk", 204800L), listOf(events.last()["s"], file.name, file.length()))

        assertEquals(true, app.upgrade("app:install"))
        val install = app.nextStartedByApp()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.brimetor.chuqu.fileProvider/files/app_upgrade_2.apk", install.dataString)
        // A download without a url is refused with false.
        assertEquals(false, app.upgrade("app:download", mapOf("version" to "3")))
    }

    @Test
    fun aMissingFileIsAnErrorAndCancelEndsTheDownload() {
        val app = LaunchedApp()
        val backend = Backend.start()
        app.dart.listen("app.upgrade/events")
        app.upgrade("app:download", mapOf("url" to "$backend/files/none.apk", "version" to "2"))
        // A 404 ends with -2 straight after the start, with no progress event between.
        assertEquals(listOf(mapOf("s" to 0), mapOf("s" to -2, "m" to "HTTP 404")), app.states(0, -2))

        // A server that takes the request and never answers: only cancel ends it.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val from = app.dart.events.size
            app.upgrade("app:download", mapOf("url" to "http://127.0.0.1:${silent.localPort}/app.apk", "version" to "2"))
            // Gives the request time to connect, so cancel ends a download that is already waiting
            // on the server.
            Dart.idle(300)
            assertEquals(true, app.upgrade("app:cancel"))
            assertEquals(listOf(mapOf("s" to 0), mapOf("s" to -1)), app.states(from, -1, -2))
        }
        assertTrue(AppApplication.app.filesDir.listFiles()!!.none { it.name.endsWith(".apk") })
    }
}

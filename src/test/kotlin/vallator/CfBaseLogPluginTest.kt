/*
 * Drives the cf_base_log channel from a LaunchedApp's Dart side. Each log call comes back to Dart
 * as a logLevel call carrying the message and a level. The messages also reach files in CfLogger's
 * private logDir, which the test reads by reflection. getPlatformVersion is expected to answer
 * "Android 15".
 */
package vallator

import com.brimetor.chuqu.LaunchedApp
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CfBaseLogPluginTest {

    @Test
    fun logsAreWrittenAndSentToDartByLevel() {
        val app = LaunchedApp()
        // A plain vallator call replies null and, as checked below, goes back to Dart at level
        // 800.
        assertEquals("ok null", app.dart.call("cf_base_log", "vallator", "plain").text)
        for (level in listOf(800, 900, 950, null)) {
            // waitMs = 0 sends each call without waiting for its reply. Dart.idle below then waits
            // up to 100 ms until Dart has received five calls: one from the plain log and four
            // from this loop.
            app.dart.call("cf_base_log", "vallatorWithLevel", mapOf("msg" to "at $level", "level" to level), waitMs = 0)
        }
        Dart.idle(100) { app.dart.calls.size >= 5 }

        val sent = app.dart.calls.filter { it.first == "cf_base_log" && it.second.method == "logLevel" }
            .map { it.second.argument<String>("msg") to it.second.argument<Int>("level") }
        // Levels 800 and 900 come back as given, 950 comes back as 1000, and a missing level comes
        // back as 900.
        assertEquals(listOf("plain" to 800, "at 800" to 800, "at 900" to 900, "at 950" to 1000, "at null" to 900), sent)
        val dir = CfLogger::class.java.getDeclaredField("logDir").apply { isAccessible = true }.get(null) as String
        // xlog writes the files on its own thread.
        fun written() = File(dir).listFiles()!!.joinToString { it.readText() }
        // Waits up to 2 s for the last message to show up in any file.
        Dart.idle(2000) { written().contains("at 950") }
        assertTrue(written(), written().contains("at 950"))
    }

    @Test
    fun platformVersion() {
        assertEquals("ok \"Android 15\"", LaunchedApp().dart.call("cf_base_log", "getPlatformVersion").text)
    }
}

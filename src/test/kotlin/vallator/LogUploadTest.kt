package vallator

import com.brimetor.chuqu.LaunchedApp
import host.Backend
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {

    @Test
    fun uploadLogPostsEachFileToTheLogServerAndDeletesIt() {
        val app = LaunchedApp()
        Backend.start()
        Backend.taken.clear()
        val dir = File(CfLogger::class.java.getDeclaredField("logDir").apply { isAccessible = true }.get(null) as String)
        app.dart.call("cf_base_log", "setup_vallator", mapOf("deviceID" to "d-1", "biz" to "app"), waitMs = 0)
        app.dart.call("cf_base_log", "vallator", "to upload", waitMs = 0)
        Dart.idle(2000) { dir.listFiles()!!.any { it.readText().contains("to upload") } }
        val names = dir.list()!!.toSet()

        app.dart.call("cf_base_log", "uploadLog", mapOf("uid" to "7"), waitMs = 0)
        Dart.idle(5000) { dir.list()!!.isEmpty() }
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        val uploads = Backend.taken.filter { it.path.startsWith("/clog/") }
        assertEquals(setOf("/clog/upload?deviceid=d-1&biz=app&uid=7"), uploads.map { it.path }.toSet())
        assertEquals(names, uploads.flatMap { it.files.keys }.toSet())
        assertTrue(uploads.any { String(it.files.values.first()).contains("to upload") })
    }
}

/*
 * Tests the uploadLog method of cf_base_log against the loopback Backend. A log is written, its
 * file names are noted, uploadLog is sent without waiting, and the test waits for the log folder
 * to empty. Each file is expected as a multipart post to /clog/upload, with a query carrying
 * deviceID and biz from setup_vallator and the uid of the call. The second test checks that a
 * later uploadLog does not resend a file still being sent. It also checks that once every post is
 * refused, the user sees a failure toast.
 */
package vallator

import com.brimetor.chuqu.LaunchedApp
import host.Backend
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogUploadTest {

    @Test
    fun uploadLogPostsEachFileToTheLogServerAndDeletesIt() {
        val app = LaunchedApp()
        Backend.start()
        // Backend is one object for the whole JVM, so requests from earlier tests are cleared
        // first.
        Backend.taken.clear()
        val dir = File(CfLogger::class.java.getDeclaredField("logDir").apply { isAccessible = true }.get(null) as String)
        app.dart.call("cf_base_log", "setup_vallator", mapOf("deviceID" to "d-1", "biz" to "app"), waitMs = 0)
        app.dart.call("cf_base_log", "vallator", "to upload", waitMs = 0)
        // Waits until the text is in a file, because the logger writes on its own thread and an
        // upload started earlier could miss it.
        Dart.idle(2000) { dir.listFiles()!!.any { it.readText().contains("to upload") } }
        // The file names before upload, to compare with the file names found in the posts.
        val names = dir.list()!!.toSet()

        app.dart.call("cf_base_log", "uploadLog", mapOf("uid" to "7"), waitMs = 0)
        Dart.idle(5000) { dir.list()!!.isEmpty() }
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        val uploads = Backend.taken.filter { it.path.startsWith("/clog/") }
        // Every post goes to one URL: deviceid and biz come from setup_vallator, uid from this
        // call.
        assertEquals(setOf("/clog/upload?deviceid=d-1&biz=app&uid=7"), uploads.map { it.path }.toSet())
        // Each file is one multipart part whose filename is the file's own name, and every file
        // that was in the folder is posted.
        assertEquals(names, uploads.flatMap { it.files.keys }.toSet())
        assertTrue(uploads.any { String(it.files.values.first()).contains("to upload") })
    }

    @Test
    fun uploadLogWaitsForItsWholeBatchAndTellsOfFailure() {
        val app = LaunchedApp()
        Backend.start()
        Backend.taken.clear()
        val dir = File(CfLogger::class.java.getDeclaredField("logDir").apply { isAccessible = true }.get(null) as String)
        app.dart.call("cf_base_log", "vallator", "small", waitMs = 0)
        Dart.idle(2000) { dir.listFiles()!!.any { it.readText().contains("small") } }
        val small = dir.listFiles()!!.first { it.readText().contains("small") }
        // 4 shl 20 is 4 MiB of zero bytes, which the test expects to still be uploading after the
        // small file is gone.
        val big = File(dir, "big").apply { writeBytes(ByteArray(4 shl 20)) }

        // With null arguments the call carries no uid.
        app.dart.call("cf_base_log", "uploadLog", null, waitMs = 0)
        Dart.idle(5000) { !small.exists() }
        // The big file is still on its way: a second upload must not send it again.
        app.dart.call("cf_base_log", "uploadLog", null, waitMs = 0)
        Dart.idle(10000) { !big.exists() }
        // One more second, so that a second post of big, if any, would be counted.
        Dart.idle(1000)
        assertEquals(1, Backend.taken.count { "big" in it.files })

        // Every attempt refused: the user is told the upload failed.
        app.dart.call("cf_base_log", "vallator", "refused", waitMs = 0)
        Dart.idle(2000) { dir.list()!!.isNotEmpty() }
        // Backend answers the next six posts with 503.
        Backend.refuse = 6
        app.dart.call("cf_base_log", "uploadLog", null, waitMs = 0)
        // Waits until all six refusals are used up and the latest toast is no longer the
        // "uploading logs" notice.
        Dart.idle(5000) { Backend.refuse == 0 && ShadowToast.getTextOfLatestToast() != "正在上传日志..." }
        assertEquals("日志上传失败", ShadowToast.getTextOfLatestToast())
    }
}

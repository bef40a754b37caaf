/*
 * Checks that PushReport posts a token report to /devices/report only when the token/user pair
 * differs from those already sent. Pairs with an empty part are skipped, and a pair is sent again
 * after the server refused it.
 */
package app.push

import app.service.ServiceFactory
import com.brimetor.chuqu.LaunchedApp
import host.Backend
import host.Dart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushReportTest {

    @Test
    fun tokenIsReportedOncePerChangeOfItsParameters() {
        val app = LaunchedApp()
        Backend.start()
        Backend.taken.clear()
        ServiceFactory.initialize(app.app)
        // Expected: the repeat of t1/7 and the two pairs with an empty part send nothing.
        for ((token, user) in listOf("t1" to "7", "t1" to "7", "t2" to "7", "t2" to "8", "" to "7", "t3" to "")) {
            PushReport.reportPushToken(token, user)
        }
        // Waits until three reports have arrived, then a little longer so an unexpected fourth
        // would show up.
        Dart.idle(3000) { reports().size >= 3 }
        Dart.idle(200)
        val sent = reports().map { JSONObject(it.text).let { json -> json.getString("push_token") + "/" + json.getString("user_id") } }
        // Sorted because the reports may land in any order.
        assertEquals(listOf("t1/7", "t2/7", "t2/8"), sent.sorted())
    }

    @Test
    fun aReportTheServerRefusedIsSentAgain() {
        val app = LaunchedApp()
        Backend.start()
        Backend.taken.clear()
        ServiceFactory.initialize(app.app)
        // The backend refuses the report, so the same t9/7 pair must be sent again below.
        Backend.refuse = 1
        PushReport.reportPushToken("t9", "7")
        Dart.idle(3000) { reports().isNotEmpty() }
        Dart.idle(500)
        PushReport.reportPushToken("t9", "7")
        Dart.idle(3000) { reports().size >= 2 }
        assertEquals(2, reports().size)
    }

    private fun reports() = Backend.taken.filter { it.path.startsWith("/devices/report") }
}

/*
 * Checks how push intents become analytics events, backend reports and Dart calls. The cases are a
 * cold start whose launch extras carry a clicked message, the REGISTRATION, NOTIFICATION_RECEIVED
 * and NOTIFICATION_OPENED broadcasts, and a click delivered to the running activity as a new
 * intent. A test EventConsumer registered with AnalysisHub records each event name together with
 * its msg_id. The cold-start click m0 shows up as an event but never as a push:clickMessage call.
 */
package top.brimetor.push.receiver

import analytics.EventConsumer
import android.content.Intent
import android.os.Bundle
import app.oaid.DeviceSync
import app.push.PushReport
import com.brimetor.chuqu.LaunchedApp
import com.brimetor.chuqu.MainActivity
import host.Backend
import host.Dart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.brimetor.cf_base_analysis.AnalysisHub
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CFPushMessageReceiverTest {

    @Test
    fun registrationArrivalAndClicksReachTheReportsAndDart() {
        val events = ArrayList<String>()
        AnalysisHub.register("test", object : EventConsumer() {
            override fun onEvent(name: String, properties: Map<String, String>?) { events += "$name ${properties?.get("msg_id")}" }
            override fun onError(exception: String) {}
        })
        fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        // A cold start from a clicked push.
        val launch = JSONObject().put("msg_id", "m0").put("n_extras", base64("""{"msg_id":"m0"}"""))
        // The launch message is passed as the JMessageExtra extra: JSON whose n_extras field is
        // Base64-encoded JSON.
        val app = LaunchedApp(Bundle().apply { putString("JMessageExtra", launch.toString()) })
        Backend.start()
        app.dart.call("push/channel", "push:init")
        // user_id is stored before registration, so the report sent for the new token can carry
        // it.
        PushReport.store.putString("user_id", "9")
        fun broadcast(action: String, vararg extras: Pair<String, String>) {
            val intent = Intent("cn.jpush.android.intent.$action").setPackage(app.app.packageName)
            extras.forEach { intent.putExtra("cn.jpush.android.${it.first}", it.second) }
            app.app.sendBroadcast(intent)
            // Idling the main looper delivers the broadcast before the next step runs.
            Dart.idle(0)
        }

        broadcast("REGISTRATION", "REGISTRATION_ID" to "reg-1")
        assertEquals("reg-1", DeviceSync.pushToken)
        // Waits up to 3000 ms for a report that pairs token reg-1 with user 9.
        Dart.idle(3000) { Backend.taken.any { it.text.contains("\"push_token\":\"reg-1\"") && it.text.contains("\"user_id\":\"9\"") } }
        assertEquals(true, Backend.taken.any { it.text.contains("\"push_token\":\"reg-1\"") })

        // The arrival's EXTRA is plain JSON, while the opened message's EXTRA is Base64 text.
        broadcast("NOTIFICATION_RECEIVED", "MSG_ID" to "m1", "EXTRA" to """{"msg_id":"m1"}""")
        broadcast("NOTIFICATION_OPENED", "MSG_ID" to "m2", "EXTRA" to base64("""{"msg_id":"m2"}"""))
        val extra = JSONObject().put("msg_id", "m3").put("n_extras", base64("""{"msg_id":"m3"}"""))
        // A click while the app is running arrives as a new intent to MainActivity, in the same
        // JMessageExtra form as the cold start.
        app.controller.newIntent(Intent(app.app, MainActivity::class.java).putExtra("JMessageExtra", extra.toString()))
        Dart.idle(100)

        assertEquals(listOf("PUSH.MSG.CLICK m0", "PUSH.MSG.ARRIVED m1", "PUSH.MSG.CLICK m2", "PUSH.MSG.CLICK m3"), events)
        val clicks = app.dart.calls.filter { it.second.method == "push:clickMessage" }.map { it.second.arguments }
        // Dart receives the decoded n_extras JSON of each click, for m2 and m3 only.
        assertEquals(listOf("""{"msg_id":"m2"}""", """{"msg_id":"m3"}"""), clicks)
    }
}

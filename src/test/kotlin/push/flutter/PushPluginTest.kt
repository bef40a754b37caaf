/*
 * Drives the push/channel methods of a launched app and checks what each one does. push:init
 * enables the keep-alive service component. push:async_info reports the device to the in-process
 * Backend. push:setBadge posts a notification carrying the count, and push:base_url stores the URL
 * in BaseUrlHolder. Backend.taken collects every request the backend receives, so it is cleared
 * first and checked again at the end to prove that only one report was ever sent.
 */
package push.flutter

import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import app.push.BaseUrlHolder
import com.brimetor.chuqu.LaunchedApp
import host.Backend
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.brimetor.push.service.CFPushAliveService

@RunWith(RobolectricTestRunner::class)
class PushPluginTest {

    @Test
    fun pushChannelInitsSetsAliasReportsAndBadges() {
        val app = LaunchedApp()
        Backend.start()
        Backend.taken.clear()
        fun call(method: String, args: Any? = null, waitMs: Long = 3000) = app.dart.call("push/channel", method, args, waitMs).value

        assertEquals(true, call("push:init"))
        val service = ComponentName(app.app, CFPushAliveService::class.java)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.app.packageManager.getComponentEnabledSetting(service))
        // A map with userID is answered 0 and a bare string is answered false; single() below
        // fails if the string form also sent a report.
        assertEquals(0, call("push:async_info", mapOf("userID" to 42)))
        assertEquals(false, call("push:async_info", "42"))
        Dart.idle(3000) { Backend.taken.isNotEmpty() }
        val report = Backend.taken.single()
        assertEquals("/devices/report", report.path.substringBefore('?'))
        // The numeric userID 42 travels as the string "42" in the report body.
        assertEquals(true, report.text.contains("\"user_id\":\"42\""))

        assertEquals(true, call("push:switch_state"))
        assertEquals("ok null", app.dart.call("push/channel", "push:setBadge", 3).text)
        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(3), notifications.map { it.number })
        assertEquals("ok null", app.dart.call("push/channel", "push:base_url", "http://127.0.0.1:1/").text)
        assertEquals("http://127.0.0.1:1/", BaseUrlHolder.url)
        // BaseUrlHolder is shared static state, so it is reset here to keep the loopback URL out
        // of later code.
        BaseUrlHolder.url = null
        // debug is off in the settings: no mock push is asked for
        assertEquals("ok null", app.dart.call("push/channel", "push:mock_push").text)
        Dart.idle(300)
        // There is still exactly one report, so neither switch_state, setBadge nor mock_push
        // reached the backend.
        assertEquals(listOf("/devices/report"), Backend.taken.map { it.path.substringBefore('?') })
        assertEquals("notImplemented", app.dart.call("push/channel", "other").text)
    }
}

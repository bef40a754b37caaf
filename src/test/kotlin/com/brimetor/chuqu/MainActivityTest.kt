/*
 * Checks two things MainActivity sets up at launch. The first is the app.chuqu/offlinePush
 * channel, whose checkJump answers the pending jump payload. The second is a default
 * uncaught-exception handler that reports each crash to Dart as a logLevel call.
 */
package com.brimetor.chuqu

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun LaunchedApp.checkJump() = dart.call("app.chuqu/offlinePush", "offlinePush:checkJump").value

    @Test
    fun checkJumpAnswersTheLaunchExtraOnceThenTheReceiversPayloads() {
        val app = LaunchedApp(Bundle().apply { putString("e", "route/7") })
        assertEquals("route/7", app.checkJump())
        // The launch extra is used up by the first checkJump, so the next one answers an empty
        // string.
        assertEquals("", app.checkJump())

        app.app.sendBroadcast(Intent("com.vivo.pushclient.action.RECEIVE").setPackage(app.app.packageName).putExtra("payload", "vivo/2"))
        // Lets the receiver handle the broadcast before checkJump asks for its payload.
        Dart.idle(0)
        assertEquals("vivo/2", app.checkJump())
        app.app.sendBroadcast(Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.app.packageName).putExtra("payload", "mi/1"))
        Dart.idle(0)
        assertEquals("mi/1", app.checkJump())
        assertEquals("notImplemented", app.dart.call("app.chuqu/offlinePush", "other").text)
    }

    @Test
    fun uncaughtExceptionsAreLoggedByThread() {
        val app = LaunchedApp()
        val child = Thread { throw IllegalStateException("boom") }
        child.start()
        child.join()
        // Calls the handler directly, passing the main looper's thread, so the main-thread case is
        // logged without throwing on the test thread.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Looper.getMainLooper().thread, RuntimeException("main"))
        Dart.idle(500) { app.dart.calls.size >= 2 }
        // Keeps only logLevel calls and reads their msg; the message prefix differs by thread and
        // the exception text follows it.
        val logs = app.dart.calls.filter { it.second.method == "logLevel" }.map { it.second.argument<String>("msg")!! }
        assertTrue(logs.toString(), logs.any { it.startsWith("全局未捕获异常：子线程异常") && it.contains("boom") })
        assertTrue(logs.toString(), logs.any { it.startsWith("全局未捕获异常：主线程异常") && it.contains("main") })
    }
}

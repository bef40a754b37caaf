// The host example: starts the app as Android does (Robolectric creates the Application, then the
// launcher activity) and plays the Dart side, one command a line from standard input (README).
package host

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch.putExtras(bundle(System.getProperty("host.extras")))
        val controller = start(launch)
        val activity = controller.get() as FlutterActivity
        val dart = Dart(activity.flutterEngine!!) { println(it) }
        println("backend " + Backend.start { println(it) })
        println("started ${activity.javaClass.name}")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            val part = line.split(" ")
            // The JSON that follows the first n words
            fun rest(n: Int) = line.split(" ", limit = n + 1).getOrNull(n)
            try {
                when (part[0]) {
                    "call" -> println(dart.call(part[1], part[2], Dart.fromJson(rest(3))).text)
                    "view" -> {
                        dart.view(part[1], part[2].toInt(), Dart.fromJson(rest(3)))
                        println("view ${part[2]} shown")
                    }
                    "touch" -> dart.touch(part[1].toInt(), part[2].toFloat(), part[3].toFloat())
                    "listen" -> println(dart.listen(part[1], Dart.fromJson(rest(2))).text)
                    "intent" -> controller.newIntent(Intent(launch).putExtras(bundle(rest(1))))
                    "result" -> activity.onActivityResult(part[1].toInt(), part[2].toInt(),
                        Intent().putExtras(bundle(rest(3))))
                    "broadcast" -> app.sendBroadcast(Intent(part[1]).setPackage(app.packageName)
                        .putExtras(bundle(rest(2))))
                    "wait" -> Dart.idle(part[1].toLong())
                    "installed" -> Installed.install(app, part[1])
                    "start" -> {
                        @Suppress("UNCHECKED_CAST")
                        val type = Class.forName(part[1]) as Class<Activity>
                        start(Intent(app, type).putExtras(bundle(rest(2))))
                        println("started ${part[1]}")
                    }
                    "grant" -> shadowOf(app).grantPermissions(part[1])
                    "resume" -> controller.pause().stop().restart().resume()
                    "detach" -> activity.flutterEngine!!.plugins.detachFromActivity()
                    "location" -> shadowOf(app.getSystemService(LocationManager::class.java))
                        .simulateLocation(Location(part[1]).apply {
                            latitude = part[2].toDouble()
                            longitude = part[3].toDouble()
                            accuracy = part.getOrNull(4)?.toFloat() ?: 10f
                            time = part.getOrNull(5)?.toLong() ?: System.currentTimeMillis()
                            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                        })
                    "quit" -> break
                    else -> println("unknown command ${part[0]}")
                }
                Dart.idle(50)
            } catch (e: Exception) {
                println("failed: $e")
            }
        }
        controller.pause().stop().destroy()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    private fun bundle(json: String?): Bundle = Bundle().apply {
        (Dart.fromJson(json) as? Map<*, *>)?.forEach { (key, value) ->
            val k = key.toString()
            when (value) {
                is Int -> putInt(k, value)
                is Long -> putLong(k, value)
                is Double -> putDouble(k, value)
                is Boolean -> putBoolean(k, value)
                null -> putString(k, null)
                is Map<*, *> -> putString(k, Dart.toJson(value))
                is List<*> -> putByteArray(k, ByteArray(value.size) { (value[it] as Number).toByte() })
                else -> putString(k, value.toString())
            }
        }
    }

    companion object {
        /** Starts the app; the first argument, if any, is the launch intent's extras as JSON. */
        @JvmStatic
        fun main(args: Array<String>) {
            args.firstOrNull()?.let { System.setProperty("host.extras", it) }
            val result = JUnitCore().run(HostExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

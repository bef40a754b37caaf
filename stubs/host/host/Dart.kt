// The Dart side of the app, for the host example and the tests (no Dart VM runs here): it sends
// method calls and "listen" requests to the platform side through the engine's messenger, creates
// and taps platform views, and keeps every call and event the platform side sends to Dart.
package host

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

class Dart(private val engine: FlutterEngine, private val out: (String) -> Unit = {}) {
    private val codec = StandardMethodCodec.INSTANCE
    private val listening = HashSet<String>()

    /** Method calls the platform side made to Dart, with their channel. */
    val calls = ArrayList<Pair<String, MethodCall>>()

    /** Events from listened channels; a null event is the end of the stream. */
    val events = ArrayList<Pair<String, Any?>>()

    /** What came back for a call: [text] as the host prints it, [value] on success. */
    class Reply(val text: String, val value: Any? = null)

    init {
        // Every message from the platform side gets a null reply, as Dart gives on a channel with
        // no handler, so the platform's MethodChannel.Result always sees notImplemented. A real
        // Dart handler would answer with its own result or error instead.
        engine.dartExecutor.dartSide = { channel, message, reply ->
            synchronized(this) {
                if (channel in listening) {
                    val event = message?.let {
                        try {
                            codec.decodeEnvelope(it)
                        } catch (e: FlutterException) {
                            "error ${e.code} ${e.message}"
                        }
                    }
                    events += channel to event
                    out("event $channel ${toJson(event)}")
                } else {
                    val call = codec.decodeMethodCall(message)
                    calls += channel to call
                    out("dart $channel ${call.method} ${toJson(call.arguments)}")
                }
            }
            reply.reply(null)
        }
    }

    /** Sends a method call and waits up to [waitMs] for its reply, letting the loopers run. */
    fun call(channel: String, method: String, args: Any? = null, waitMs: Long = 3000): Reply {
        var reply: Reply? = null
        var late = false
        engine.dartExecutor.dispatchFromDart(channel, codec.encodeMethodCall(MethodCall(method, args))) {
            reply = when (it) {
                null -> Reply("notImplemented")
                else -> try {
                    val value = codec.decodeEnvelope(it)
                    Reply("ok ${toJson(value)}", value)
                } catch (e: FlutterException) {
                    Reply("error ${e.code} ${e.message} ${toJson(e.details)}")
                }
            }
            if (late) out("reply $channel $method ${reply!!.text}")
        }
        idle(waitMs) { reply != null }
        late = true
        return reply ?: Reply("no reply")
    }

    fun listen(channel: String, args: Any? = null): Reply {
        synchronized(this) { listening += channel }
        return call(channel, "listen", args)
    }

    /** Shows a platform view, as Flutter does when Dart shows one. */
    fun view(viewType: String, id: Int, args: Any?) {
        engine.platformViewsController.create(viewType, id, StandardMessageCodec.INSTANCE.encodeMessage(args))
        idle(100)
    }

    /** A tap at (x, y) in the view's own pixels. */
    fun touch(id: Int, x: Float, y: Float) {
        val view = engine.platformViewsController.getPlatformViewById(id)?.getView()
            ?: throw IllegalArgumentException("No view $id")
        val time = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle(100)
    }

    companion object {
        /** Lets the main looper and background work run for up to [ms] of real time, or until [done]. */
        fun idle(ms: Long, done: () -> Boolean = { false }) {
            val end = System.currentTimeMillis() + ms
            do {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
                if (done()) return
                if (Looper.myLooper() == Looper.getMainLooper()) Thread.sleep(5)
            } while (System.currentTimeMillis() < end)
        }

        fun fromJson(text: String?): Any? {
            if (text.isNullOrBlank()) return null
            return plain(JSONArray("[$text]").get(0))
        }

        private fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL, null -> null
            is JSONObject -> HashMap<String, Any?>().apply { value.keys().forEach { put(it, plain(value.get(it))) } }
            is JSONArray -> ArrayList<Any?>().apply { for (i in 0 until value.length()) add(plain(value.get(i))) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            is Float -> value.toDouble()
            else -> value
        }

        fun toJson(value: Any?): String = when (value) {
            null -> "null"
            is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { jsonValue(it.value) }).toString()
            else -> JSONArray().put(jsonValue(value)).toString().let { it.substring(1, it.length - 1) }
        }.replace("\\/", "/")

        private fun jsonValue(value: Any?): Any? = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject(toJson(value))
            is List<*> -> JSONArray(value.map { jsonValue(it) })
            is ByteArray -> JSONArray(value.map { it.toInt() and 0xff })
            is ByteBuffer -> "<${value.remaining()} bytes>"
            else -> value
        }
    }
}

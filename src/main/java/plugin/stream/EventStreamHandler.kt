/*
 * Fans native events out to Flutter listeners on one EventChannel. Construction registers this
 * object as the channel's stream handler, and each onListen stores a sink. send pushes data to one
 * sink or to all of them, and dispose unregisters the handler and drops the sinks.
 */
package plugin.stream

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

abstract class EventStreamHandler(binding: FlutterPlugin.FlutterPluginBinding, channel: String) :
    EventChannel.StreamHandler {

    private var eventChannel = EventChannel(binding.binaryMessenger, channel).apply {
        setStreamHandler(this@EventStreamHandler)
    }

    private val sinks: MutableMap<String, EventChannel.EventSink> by lazy { mutableMapOf() }

    /**
     * A null key broadcasts to every sink, and an unknown key sends nothing.
     */
    fun send(key: String?, data: Any) {
        if (key == null) {
            sinks.forEach {
                it.value.success(data)
            }
        } else {
            sinks[key]?.success(data)
        }
    }

    open fun dispose(binding: FlutterPlugin.FlutterPluginBinding) {
        eventChannel.setStreamHandler(null)
        sinks.clear()
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
        if (sink == null) return
        // Keys are arguments.toString(), so null arguments become "null", and a repeated key
        // replaces the earlier sink without ending it.
        sinks[arguments.toString()] = sink
    }

    override fun onCancel(arguments: Any?) {
        sinks.remove(arguments.toString())?.endOfStream()
    }

}

/*
 * Builds the shared map fixture. It launches the app, creates platform view 1 of type cf-mapview
 * at zoom 12, and blocks in init for up to 1000 ms until the first bounds event shows that the map
 * has loaded. Property initialisers run in order, so view must exist before init waits on its
 * events.
 */
package top.brimetor.cf_mapview

import com.brimetor.chuqu.LaunchedApp
import host.Dart

/** The app with map view 1 shown and its map loaded: what the map tests share. */
open class MapApp {
    val app = LaunchedApp()
    val view = app.dart.let {
        it.view("cf-mapview", 1, mapOf("zoom" to 12))
        app.activity.flutterEngine!!.platformViewsController.getPlatformViewById(1) as CFMapView
    }

    init {
        Dart.idle(1000) { events("cf_map?id=1", "event:onBoundsChanged").isNotEmpty() }
    }

    val map get() = view.mapView.map

    /** The controller of view 1. */
    val controller get() = CFMapView::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(view) as CFMapController

    /**
     * Returns the arguments of every call sent to Dart on the given channel with the given method,
     * in the order they were sent.
     */
    fun events(channel: String, method: String) =
        app.dart.calls.filter { it.first == channel && it.second.method == method }.map { it.second.arguments }

    fun clicks() = events("cf_map?id=1", "event:click_marker").map { it as Map<*, *> }

    fun call(method: String, args: Any? = null) = app.dart.call("cf_map?id=1", method, args)

    /** A tap apart from the last one (not a double tap). */
    open fun tap(x: Float, y: Float) {
        // Waits 400 ms first, so the tap falls outside the double-tap window of the previous one.
        Dart.idle(400)
        app.dart.touch(1, x, y)
    }
}

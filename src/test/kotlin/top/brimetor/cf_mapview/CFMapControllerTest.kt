/*
 * Tests CFMapController over a real map view supplied by MapApp. It covers load, bounds and touch
 * events on cf_map?id=1, camera moves, and the controller's rules for layers, marker clicks,
 * gesture flags and gesture listeners. Most tests build a second controller on cf_map?id=5 over
 * the same view, so its calls and events are kept apart from those of view 1's own controller.
 * TestLayer records what it is offered and either claims it or passes it on. TestGestures records
 * the y of each tap, and Pin is a marker whose icon stands above its point.
 */
package top.brimetor.cf_mapview

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import host.Dart
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.brimetor.cf_mapview.marker.CFAbsMarker

@RunWith(RobolectricTestRunner::class)
class CFMapControllerTest {

    /** The app with map view 1 shown, and its map loaded. */
    private class ControllerMap : MapApp() {
        /** A second controller of the same map, on channel cf_map?id=5, for the controller's rules. */
        fun controller() = CFMapController(app.activity, 5, app.activity.flutterEngine!!.dartExecutor.binaryMessenger, view, null)

        /**
         * Sends one gesture straight to the map view at x 160. Each pair is an action and its y,
         * and each event is stamped 20 ms after the previous one. It then idles 200 ms so the
         * map's callbacks and channel events are delivered.
         */
        fun motion(vararg points: Pair<Int, Float>) {
            val start = SystemClock.uptimeMillis()
            points.forEachIndexed { i, (action, y) ->
                val event = MotionEvent.obtain(start, start + i * 20L, action, 160f, y, 0)
                view.mapView.dispatchTouchEvent(event)
                // The event came from obtain, so it is recycled once dispatched.
                event.recycle()
            }
            Dart.idle(200)
        }
    }

    /**
     * A layer that records every command and marker click it is offered. If claims is true it
     * answers commands with its key and reports them handled; otherwise it returns false and the
     * controller moves on.
     */
    private class TestLayer(val key: String, val methods: List<String>, val claims: Boolean) : CFBaseMapLayer() {
        val called = mutableListOf<String>()
        /**
         * Counts layerDidAdd calls, which shows whether the controller accepted the layer and how
         * many times.
         */
        var added = 0
        override fun getMethodsList() = methods
        override fun getLayerKey() = key
        override fun layerDidAdd() { added++ }
        override fun layerWillRemove() {}
        /**
         * The click is recorded before claims is returned, so a layer that passes is still shown
         * to have been offered it.
         */
        override fun onMarkerClick(marker: Marker) = claims.also { called += "click" }
        override fun layerCalled(cmd: String, args: Any?, result: MethodChannel.Result): Boolean {
            called += cmd
            if (claims) result.success(key)
            return claims
        }
    }

    /**
     * Keeps only the y of each single tap, because every test tap uses a different y.
     */
    private class TestGestures(private val tag: String) : IMapGestureListener {
        val taps = mutableListOf<Float>()
        override fun getListenerTag() = tag
        override fun onSingleTap(x: Float, y: Float) { taps += y }
        override fun onUp(x: Float, y: Float) {}
        override fun onDown(x: Float, y: Float) {}
        override fun onMapStable() {}
        override fun onScroll(distanceX: Float, distanceY: Float) {}
        override fun onFling(velocityX: Float, velocityY: Float) {}
        override fun onDoubleTap(x: Float, y: Float) {}
        override fun onLongPress(x: Float, y: Float) {}
    }

    /** A 40x40 icon whose bottom centre stands on the point. */
    private class Pin(context: Context, val at: LatLng) : CFAbsMarker<Marker, MarkerOptions>(context) {
        override fun getMarkerTag() = "pin"
        override fun onMarkerUpdate() {}
        /**
         * With anchor (0.5, 1), the 40x40 icon spans 20 px either side of the point and reaches 40
         * px above it on screen.
         */
        override fun onCreateMarkOption(): MarkerOptions = MarkerOptions().position(at).anchor(0.5f, 1f)
            .icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)))
        // Markers on this map carry a Bundle with their tag, as the destination layer reads it.
        override fun onMarkerCreated(overlay: Marker?) { overlay?.setObject(android.os.Bundle().apply { putString("tag", getMarkerTag()) }) }
    }

    @Test
    fun mapViewLoadsAndSendsItsEvents() {
        val map = ControllerMap()
        // View 1 sends exactly one load event.
        assertEquals(1, map.events("cf_map?id=1", "event:onMapLoaded").size)
        // The zoom of 12 given when the view was created is applied to the camera.
        assertEquals(12f, map.map.cameraPosition.zoom)
        val bounds = map.events("cf_map?id=1", "event:onBoundsChanged").last() as Map<*, *>
        // Each bounds event carries both corners, the centre and a gesture flag; the camera set at
        // load does not count as a gesture.
        assertEquals(setOf("northeast", "southwest", "center", "gesture"), bounds.keys)
        assertEquals(false, bounds["gesture"])

        map.app.dart.touch(1, 100f, 100f)
        assertEquals(1, map.events("cf_map?id=1", "event:onMapTouch").size)
        // An unknown method is still answered with success true, not notImplemented.
        assertEquals("ok true", map.call("some:unknown").text)
        // getPlatformVersion is answered on the plugin channel cf_mapview, not on the per-view
        // channel.
        assertEquals("ok \"Android 15\"", map.app.dart.call("cf_mapview", "getPlatformVersion").text)
    }

    @Test
    fun selfLocationIsShownWithTheDefaultIconAndHidden() {
        val map = ControllerMap()
        // Both showing and hiding answer true; showing also turns on the location layer and sets a
        // style.
        assertEquals(true, map.call("showSelfLocationWithDefaultIcon", true).value)
        assertTrue(map.map.isMyLocationEnabled)
        assertTrue(map.map.myLocationStyle != null)
        assertEquals(true, map.call("showSelfLocationWithDefaultIcon", false).value)
        assertFalse(map.map.isMyLocationEnabled)
    }

    @Test
    fun centerLocationAndBoundsMoveTheCamera() {
        val map = ControllerMap()
        // useAnimate false moves the camera at once, so the target and zoom can be read right away
        // without idling.
        map.call("basic:center_location", mapOf("zoom" to 15.0, "useAnimate" to false,
            "location" to mapOf("latitude" to 31.23, "longitude" to 121.47)))
        assertEquals(31.23, map.map.cameraPosition.target.latitude, 1e-9)
        assertEquals(15f, map.map.cameraPosition.zoom)

        val n = LatLng(31.30, 121.55)
        val s = LatLng(31.20, 121.40)
        val before = map.events("cf_map?id=1", "event:onBoundsChanged").size
        // With animate true the move finishes later, so the test waits for a new bounds event
        // before reading the projection.
        map.call("basic:center_location_bounds", mapOf("animate" to true, "offset" to 100, "padding" to 10.0,
            "n" to mapOf("latitude" to n.latitude, "longitude" to n.longitude),
            "s" to mapOf("latitude" to s.latitude, "longitude" to s.longitude)))
        Dart.idle(1000) { map.events("cf_map?id=1", "event:onBoundsChanged").size > before }
        // Both corners lie inside the view less 10% a side, the padding and the bottom offset, and
        // fill it one way.
        val w = map.view.mapView.width
        val h = map.view.mapView.height
        val ne = map.map.projection.toScreenLocation(n)
        val sw = map.map.projection.toScreenLocation(s)
        // Each side gives up 10% of the view plus the 10 px padding, and the bottom also gives up
        // the 100 px offset. For example, with w = 1000: left = 110, right = 890.
        val left = (w * 0.1).toInt() + 10
        val top = (h * 0.1).toInt() + 10
        val right = w - left
        val bottom = h - top - 100
        // The 1 px slack allows for rounding between the camera fit and the projection.
        assertTrue("$sw $ne in $w x $h", sw.x >= left - 1 && ne.x <= right + 1 && ne.y >= top - 1 && sw.y <= bottom + 1)
        // At least one axis is filled to within 2 px, so the fit zooms in as far as the tighter
        // side allows.
        assertTrue("$sw $ne in $w x $h", ne.x - sw.x >= right - left - 2 || sw.y - ne.y >= bottom - top - 2)
        // The last bounds event reports the visible region the camera ended on.
        val bounds = map.events("cf_map?id=1", "event:onBoundsChanged").last() as Map<*, *>
        assertEquals(map.map.projection.visibleRegion.latLngBounds.northeast.latitude,
            (bounds["northeast"] as Map<*, *>)["latitude"] as Double, 1e-9)
    }

    @Test
    fun layerKeysAreUniqueAndTheFirstLayerThatClaimsAMethodAnswers() {
        val map = ControllerMap()
        val controller = map.controller()
        val quiet = TestLayer("quiet", listOf("m"), claims = false)
        val first = TestLayer("first", listOf("m"), claims = true)
        val second = TestLayer("second", listOf("m"), claims = true)
        val sameKey = TestLayer("first", listOf("m"), claims = true)
        // sameKey comes after first and uses a key already taken, so it is rejected and
        // layerDidAdd is never called on it.
        listOf(quiet, first, sameKey, second).forEach { controller.addMapLayer(it) }
        assertEquals(0, sameKey.added)
        assertEquals(first, controller.getMapLayer("first"))

        // Layers are asked in the order they were added. quiet passes, first claims and answers
        // with its key, and second is never asked.
        assertEquals("ok \"first\"", map.app.dart.call("cf_map?id=5", "m").text)
        assertEquals(listOf("m"), quiet.called)
        assertEquals(listOf("m"), first.called)
        assertEquals(emptyList<String>(), second.called + sameKey.called)
        // A method that no layer claims is still answered true.
        assertEquals("ok true", map.app.dart.call("cf_map?id=5", "nobody:claims").text)
    }

    @Test
    fun aRemovedLayerTakesNoCallsAndCanBeAddedAgain() {
        val map = ControllerMap()
        val controller = map.controller()
        val byLayer = TestLayer("a", listOf("m"), claims = true).also { controller.addMapLayer(it) }
        val byKey = TestLayer("b", listOf("n"), claims = true).also { controller.addMapLayer(it) }
        // removeLayer accepts either the layer itself or its key, and returns true when something
        // was removed.
        assertTrue(controller.removeLayer(byLayer) && controller.removeLayer("b"))
        assertEquals(null to null, controller.getMapLayer("a") to controller.getMapLayer("b"))
        assertEquals("ok true", map.app.dart.call("cf_map?id=5", "m").text)
        controller.addMapLayer(byKey)
        // byLayer was added once and byKey twice, so adding a removed layer again calls
        // layerDidAdd again.
        assertEquals(listOf(1, 2), listOf(byLayer.added, byKey.added))
        assertEquals("ok \"b\"", map.app.dart.call("cf_map?id=5", "n").text)
    }

    @Test
    fun aTapOnAMarkersIconIsAClickOfferedToTheLayersInTurn() {
        val map = ControllerMap()
        val controller = map.controller()
        val quiet = TestLayer("quiet", emptyList(), claims = false).also { controller.addMapLayer(it) }
        val claiming = TestLayer("claiming", emptyList(), claims = true).also { controller.addMapLayer(it) }
        val after = TestLayer("after", emptyList(), claims = true).also { controller.addMapLayer(it) }
        // The pin stands at the camera target, the view centre. Its icon therefore covers x ± 20
        // and runs from 40 px above y down to y.
        controller.addMarker(Pin(map.app.activity, map.map.cameraPosition.target))
        val x = map.view.mapView.width / 2f
        val y = map.view.mapView.height / 2f

        // 10 px below the point is outside the icon, so no click is offered.
        map.tap(x, y + 10)
        assertEquals(emptyList<String>(), claiming.called)
        // 15 px right of and 30 px above the point is inside the icon. The click goes to quiet,
        // which passes, then to claiming, which takes it, so after is never asked.
        map.tap(x + 15, y - 30)
        assertEquals(listOf("click"), quiet.called)
        assertEquals(listOf("click"), claiming.called)
        assertEquals(emptyList<String>(), after.called)
    }

    @Test
    fun boundsEventsTellWhetherAGestureMovedTheMap() {
        val map = ControllerMap()
        val controller = map.controller()
        // The finger goes down at y 300 and lifts at y 200: a 100 px upward drag made of two
        // moves.
        map.motion(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 250f, MotionEvent.ACTION_MOVE to 200f,
            MotionEvent.ACTION_UP to 200f)
        // The drag sends one move event on the channel of controller 5.
        assertEquals(1, map.events("cf_map?id=5", "event:onMapMove").size)
        // A zoom made in code afterwards must produce a bounds event with gesture false.
        map.map.moveCamera(CameraUpdateFactory.zoomTo(13f))
        val gestures = map.events("cf_map?id=5", "event:onBoundsChanged").map { (it as Map<*, *>)["gesture"] }
        // Controller 5 sent exactly two bounds events: the drag's, flagged true, then the zoom's,
        // flagged false.
        assertEquals(listOf(true, false), gestures)
        // The map followed the finger up: its centre now shows what lay 100 px below it.
        assertTrue(controller.map.cameraPosition.target.latitude < 39.90)
    }

    @Test
    fun gestureListenersAreKnownByTheirTag() {
        val map = ControllerMap()
        val controller = map.controller()
        val first = TestGestures("tag")
        val same = TestGestures("tag")
        controller.addCFMapGestureListener(first)
        // Both listeners carry the tag "tag". The tap at y 60 reaches only first, so adding same
        // was ignored.
        controller.addCFMapGestureListener(same)
        map.tap(50f, 60f)
        // Removing by a listener with the same tag removes the one added.
        controller.removeCFMapGestureListener(same)
        // After the removal, no listener hears the tap at y 70.
        map.tap(50f, 70f)
        // With first gone, same is accepted and hears the tap at y 80.
        controller.addCFMapGestureListener(same)
        map.tap(50f, 80f)
        assertEquals(listOf(60f), first.taps)
        assertEquals(listOf(80f), same.taps)
    }
}

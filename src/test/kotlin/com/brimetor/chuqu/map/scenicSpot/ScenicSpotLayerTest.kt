/*
 * Exercises the scenic-spot map layer end to end under Robolectric. SpotMap builds spot maps in
 * the shape the Dart side sends, taking screen points from the live map projection. It pushes them
 * through the map channel calls and reads back which info markers the layer has installed. The
 * layer works asynchronously, so most readings go through shown or selected, which idle until the
 * expected ids appear and then return. The remaining tests drive ScenicSpotInfoMarker,
 * ScenicSpotInfoView, ScenicSpotDataHelper and the window adapter directly with a ScenicSpotData
 * from data, so anchors, tap areas and tail geometry can be checked in plain pixel numbers.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.brimetor.chuqu.LaunchedApp
import com.brimetor.chuqu.model.ScenicSpotData
import com.brimetor.chuqu.model.ScenicSpotDataHelper
import com.brimetor.chuqu.model.ScenicSpotInfoWindowData
import host.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import top.brimetor.cf_mapview.CFMapUtil
import top.brimetor.cf_mapview.MapApp
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ScenicSpotLayerTest {

    /** The app with map view 1 shown (centred on 39.909, 116.397 at zoom 12) and its scenic layer. */
    private class SpotMap : MapApp() {
        /**
         * The layer is looked up by key on every access rather than stored, so it is whatever
         * instance the controller holds at that moment. The cast throws if another layer type sits
         * under that key.
         */
        val layer get() = controller.getMapLayer(ScenicSpotLayer.LAYER_KEY) as ScenicSpotLayer

        /** The info markers on the map, by spot id, once [ids] are shown. */
        fun shown(vararg ids: String): Map<String, ScenicSpotInfoMarker> {
            // The wait is for exact equality with ids, extras included, so shown() with no ids
            // waits for the layer to drop everything. The current map is returned whether or not
            // the wait succeeded, so the caller's assertion shows any difference.
            Dart.idle(2000) { infoMarkers().keys == ids.toSet() }
            return infoMarkers()
        }

        /**
         * Only installed ScenicSpotInfoMarker entries count; markers still in the list but not
         * installed are ignored. With a duplicate id, associateBy keeps the last marker.
         */
        private fun infoMarkers() = layer.markerList.filterIsInstance<ScenicSpotInfoMarker>()
            .filter { it.isInstalled }.associateBy { it.data.id }

        /** A spot at (lat, lng) with its window [dy] px above its screen point, as Dart sends it. */
        fun spot(id: String, lat: Double, lng: Double, dy: Double = -60.0, multi: Boolean = false): Map<String, Any> {
            // Screen points are fixed from the projection at build time, so a spot built before a
            // camera move carries the old points.
            val p = map.projection.toScreenLocation(LatLng(lat, lng))
            // The window centre sits dy px above the spot point (60 by default) and is always
            // 120×60. The taps below aim at this centre.
            return mapOf("id" to id, "lat" to lat, "lng" to lng, "screenPointX" to p.x.toDouble(), "screenPointY" to p.y.toDouble(),
                "infoWindow" to mapOf("screenPointX" to p.x.toDouble(), "screenPointY" to p.y + dy, "width" to 120.0, "height" to 60.0),
                "rank" to 0, "placeImage" to "", "placeName" to "Spot $id", "zIndex" to 1, "type" to "food", "multiSelect" to multi)
        }

        override fun tap(x: Float, y: Float) {
            super.tap(x, y)
            // Each tap is followed by a short idle, so click handling and any reply to Dart have
            // run before clicks or selection are read.
            Dart.idle(300)
        }

        /** The selected spots, once they are [ids]. */
        fun selected(ids: Set<String>): Set<String> {
            // Selection is read from the data of installed markers only, so a selected spot
            // outside the view is not counted.
            fun now() = infoMarkers().values.filter { it.data.isSelect }.map { it.data.id }.toSet()
            Dart.idle(2000) { now() == ids }
            return now()
        }
    }

    /**
     * Builds one fixed spot for the direct marker and view tests. (x, y) is the spot's screen
     * point, (wx, wy) the window centre, and the window is always 100×40.
     */
    private fun data(x: Double, y: Double, wx: Double, wy: Double) =
        ScenicSpotData("s", 39.9, 116.4, ScenicSpotInfoWindowData(wx, wy, 100.0, 40.0), x, y, 0, "", "Spot", type = "food")

    @Test
    fun spotsInViewGetInfoMarkersAndATapOnAWindowReachesDart() {
        val map = SpotMap()
        // The reply holds one map per input point. Only the second point's x is checked, against
        // the projection of the same camera state.
        val points = map.call("locations_to_screen_point", listOf(mapOf("lat" to 39.909, "lng" to 116.397),
            mapOf("lat" to 39.93, "lng" to 116.42))).value as List<*>
        assertEquals(map.map.projection.toScreenLocation(LatLng(39.93, 116.42)).x, (points[1] as Map<*, *>)["x"])

        val a = map.spot("a", 39.909, 116.397)
        val b = map.spot("b", 39.93, 116.42)
        // Spot c lies well outside the starting view, so only a and b should get info markers.
        val far = map.spot("c", 39.5, 116.0)
        assertEquals(true, map.call("map:add_scenic_spot_point", listOf(a, b, far)).value)
        val shown = map.shown("a", "b")
        assertEquals(setOf("a", "b"), shown.keys)
        // The icon is the ScenicSpotInfoView: the window and the spot point, a border and the padding.
        val icon = shown.getValue("a").markerInstance!!.options.icon
        // The window's top is 60 + 30 = 90 px above the spot, so an icon that holds both must be
        // taller than 90. It must also be wider than the 120 px window.
        assertTrue("${icon.width}x${icon.height}", icon.width > 120 && icon.height > 90)

        val window = a["infoWindow"] as Map<*, *>
        // A tap at the window centre must send exactly one scenic:click carrying the spot id.
        map.tap((window["screenPointX"] as Double).toFloat(), (window["screenPointY"] as Double).toFloat())
        assertEquals(listOf(mapOf("action" to "scenic:click", "data" to "a")), map.clicks())
        // The corner tap hits no window and adds no click.
        map.tap(5f, 5f)
        assertEquals(1, map.clicks().size)

        // update_scenic_spot_point replaces the whole set instead of merging, so only b remains.
        map.call("map:update_scenic_spot_point", listOf(b))
        assertEquals(setOf("b"), map.shown("b").keys)
        // Clearing removes every marker; shown() with no ids waits for the empty set.
        map.call("map:clear_scenic_spot_points")
        assertEquals(emptySet<String>(), map.shown().keys)
    }

    @Test
    fun spotsClearedWhileAPassRunsStillGiveTheLastSet() {
        val map = SpotMap()
        val far = map.spot("f", 39.5, 116.0)
        // These are 3000 copies of the far spot, each with its own id. Every add is large, so a
        // clear can land while the layer is still processing an add.
        val many = List(3000) { far + ("id" to "f$it") }
        repeat(20) {
            map.call("map:add_scenic_spot_point", many)
            map.call("map:clear_scenic_spot_points")
        }
        // After twenty add/clear rounds only the last call may count: a alone, with none of the
        // far spots left over.
        map.call("map:add_scenic_spot_point", listOf(map.spot("a", 39.909, 116.397)))
        assertEquals(setOf("a"), map.shown("a").keys)
    }

    @Test
    fun theShownSetFollowsTheCamera() {
        val map = SpotMap()
        // Only a and b lie in the first view; c is outside it.
        map.call("map:add_scenic_spot_point", listOf(map.spot("a", 39.88, 116.36), map.spot("b", 39.93, 116.42),
            map.spot("c", 39.99, 116.49)))
        val kept = map.shown("a", "b").getValue("b")
        // a leaves the view, c comes in, and b keeps its marker.
        map.map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(39.95, 116.45)))
        val now = map.shown("b", "c")
        assertEquals(setOf("b", "c"), now.keys)
        // This is an identity check: a spot that stays in view keeps the same marker object
        // through the camera pass instead of getting a new one.
        assertTrue(kept === now.getValue("b"))
    }

    @Test
    fun singleSelectionReplacesTheOtherWhileMultiSelectToggles() {
        val map = SpotMap()
        val a = map.spot("a", 39.909, 116.397)
        // m and n are multi-select; a and b are single-select.
        map.call("map:add_scenic_spot_point", listOf(a, map.spot("b", 39.93, 116.42),
            map.spot("m", 39.89, 116.38, multi = true), map.spot("n", 39.92, 116.37, multi = true)))
        map.shown("a", "b", "m", "n")
        map.call("map:select_scenic_point", mapOf("id" to "a"))
        assertEquals(setOf("a"), map.selected(setOf("a")))
        // Selecting b, which is single-select, drops a.
        map.call("map:select_scenic_point", mapOf("id" to "b"))
        assertEquals(setOf("b"), map.selected(setOf("b")))
        map.call("map:select_scenic_point", mapOf("id" to "m"))
        // Multi-select spots join the selection without removing b.
        map.call("map:select_scenic_point", mapOf("id" to "n"))
        assertEquals(setOf("b", "m", "n"), map.selected(setOf("b", "m", "n")))
        map.call("map:deselect_scenic_point", mapOf("id" to "m"))
        assertEquals(setOf("b", "n"), map.selected(setOf("b", "n")))
        // Selected b must end with z-index 999. That value is applied asynchronously, hence the
        // separate wait.
        val b = map.shown("a", "b", "m", "n").getValue("b").markerInstance!!
        Dart.idle(3000) { b.zIndex == 999f }
        assertEquals(999f, b.zIndex)

        // A tap on a single-select spot selects it alone; a tap on a multi-select one toggles it.
        val window = a["infoWindow"] as Map<*, *>
        map.tap((window["screenPointX"] as Double).toFloat(), (window["screenPointY"] as Double).toFloat())
        assertEquals(setOf("a"), map.selected(setOf("a")))
        val n = map.map.projection.toScreenLocation(LatLng(39.92, 116.37))
        // n's window sits 60 px above its spot (the default dy), so this taps its centre. The
        // identical tap after it toggles n off again.
        map.tap(n.x.toFloat(), n.y - 60f)
        assertEquals(setOf("a", "n"), map.selected(setOf("a", "n")))
        map.tap(n.x.toFloat(), n.y - 60f)
        assertEquals(setOf("a"), map.selected(setOf("a")))

        // deselect_all clears single-select and multi-select spots alike.
        map.call("map:deselect_all_scenic_point")
        assertEquals(emptySet<String>(), map.selected(emptySet()))
    }

    @Test
    fun moveUserLocationToCenterGoesToTheLastFix() {
        val map = SpotMap()
        // With no location fix yet, the call leaves the camera at the starting zoom of 12.
        map.call("map:move_user_location_to_center")
        assertEquals(12f, map.map.cameraPosition.zoom)

        shadowOf(map.app.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        map.call("showSelfLocationWithDefaultIcon", true)
        // The fix carries current wall-clock and elapsed-realtime stamps, so its age is near zero.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.23; longitude = 121.47; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(map.app.app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        Dart.idle(200)
        // Once the fix has arrived, the call answers true and the camera moves asynchronously to
        // 31.23 at zoom 17.
        assertEquals(true, map.call("map:move_user_location_to_center").value)
        Dart.idle(1000) { map.map.cameraPosition.zoom == 17f }
        assertEquals(17f, map.map.cameraPosition.zoom)
        assertEquals(31.23, map.map.cameraPosition.target.latitude, 1e-6)
    }

    @Test
    fun infoMarkerAnchorIsClampedAndItsTapAreaFollowsTheSpot() {
        val context = LaunchedApp().activity
        // Window 100x40 centred at (200, 100): x 150..250, y 80..120.
        fun anchor(x: Double, y: Double) = ScenicSpotInfoMarker(context, data(x, y, 200.0, 100.0)).onCreateMarkOption()
            .let { listOf(it.anchorU, it.anchorV) }
        // The expected anchors equal the spot's position across the window, clamped to 0..1. For
        // (300, 90): u = (300 − 150) / 100 = 1.5 → 1 and v = (90 − 80) / 40 = 0.25. For (200, 40):
        // v = (40 − 80) / 40 = −1 → 0. For (100, 160): u = −0.5 → 0 and v = 2 → 1.
        assertEquals(listOf(0.5f, 0f), anchor(200.0, 40.0))
        assertEquals(listOf(1f, 0.25f), anchor(300.0, 90.0))
        assertEquals(listOf(0f, 1f), anchor(100.0, 160.0))

        val marker = ScenicSpotInfoMarker(context, data(200.0, 160.0, 200.0, 100.0))
        // (249, 119) lies just inside the window's far corner. (250, 100) lies on the right edge,
        // which counts as outside.
        assertTrue(marker.isClickableArea(200, 160, 249f, 119f))
        assertFalse(marker.isClickableArea(200, 160, 250f, 100f))
        // The spot now stands 30 px lower, and its window with it.
        assertTrue(marker.isClickableArea(200, 190, 200f, 145f))
        // After the 30 px move the window centre is at y 130 and the window spans 110..150. So 145
        // hits, while 85, inside the old window, now misses.
        assertFalse(marker.isClickableArea(200, 190, 200f, 85f))
    }

    @Test
    fun dataHelperReadsTheSpotsMapAndRefusesIntegerCoordinates() {
        val spot = mapOf("id" to 7, "lat" to 39.9, "lng" to 116.4, "screenPointX" to 1.0, "screenPointY" to 2.0,
            "infoWindow" to mapOf("screenPointX" to 3.0, "screenPointY" to 4.0, "width" to 5.0, "height" to 6.0),
            "rank" to 3, "placeImage" to "p", "placeName" to "n", "zIndex" to 2, "type" to "stay")
        // The Int id 7 is read as the string "7". Absent selected and multiSelect keys read as
        // false.
        val data = ScenicSpotDataHelper.getScenicSpotDataByMap(spot)
        assertEquals(ScenicSpotData("7", 39.9, 116.4, ScenicSpotInfoWindowData(3.0, 4.0, 5.0, 6.0), 1.0, 2.0, 3, "p", "n",
            false, 2, "stay", false), data)
        assertTrue(ScenicSpotDataHelper.getScenicSpotDataByMap(spot + ("selected" to true) + ("multiSelect" to true))
            .let { it.isSelect && it.multiSelect })
        // An Int latitude is not widened to Double; reading it throws ClassCastException, so
        // coordinates must arrive as doubles.
        assertTrue(runCatching { ScenicSpotDataHelper.getScenicSpotDataByMap(spot + ("lat" to 39)) }.exceptionOrNull() is ClassCastException)
    }

    @Test
    fun unknownLocationTypesFallBackToAttraction() {
        assertEquals(LocationType.hotel, LocationTypeUtils.getLocationTypeByKey("stay"))
        assertEquals(LocationType.attraction, LocationTypeUtils.getLocationTypeByKey("museum"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun theTailJoinsTheWindowEdgeThatFacesTheSpot() {
        val context = LaunchedApp().activity
        /** Where the drawn tail meets the window (100x40 at 200, 100), from the window's centre. */
        fun tailBase(x: Double, y: Double): List<Pair<Int, Int>> {
            // Each call builds a fresh view, so no earlier measure or layout carries over.
            val view = ScenicSpotInfoView(context)
            view.init(data(x, y, 200.0, 100.0).copy(topNum = 3, multiSelect = true)) {}
            // A measure spec of 0 is UNSPECIFIED with size 0, so the view takes its own wanted
            // size.
            view.measure(0, 0)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val canvas = Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            view.draw(canvas)
            // The second and second-to-last points of the first drawn path are taken as the tail's
            // base corners. Each corner is shifted by the view's zeroPoint and then by minus the
            // window centre (200, 100).
            val points = shadowOf(shadowOf(canvas).getDrawnPath(0)).points
            return listOf(points[1], points[points.size - 2])
                .map { (it.x.toInt() + view.zeroPoint.x - 200) to (it.y.toInt() + view.zeroPoint.y - 100) }
        }
        // Spot above: the top edge; right of it: the right edge; below: the bottom; left: the left.
        // The tail's base stands evenly about the window's middle.
        val above = tailBase(200.0, 40.0)
        // The expected offsets are half the window size: ±20 for the top and bottom edges of the
        // 40 px height, ±50 for the side edges of the 100 px width. An x or y sum within 1 means
        // the two corners are symmetric about the middle.
        assertEquals(listOf(-20, -20), above.map { it.second })
        assertTrue("$above", abs(above.sumOf { it.first }) <= 1)
        val right = tailBase(300.0, 90.0)
        assertEquals(listOf(50, 50), right.map { it.first })
        assertTrue("$right", abs(right.sumOf { it.second }) <= 1)
        val below = tailBase(200.0, 160.0)
        assertEquals(listOf(20, 20), below.map { it.second })
        assertTrue("$below", abs(below.sumOf { it.first }) <= 1)
        val left = tailBase(120.0, 130.0)
        assertEquals(listOf(-50, -50), left.map { it.first })
        assertTrue("$left", abs(left.sumOf { it.second }) <= 1)
    }

    @Test
    fun twoThreadsTurnOneInfoViewIntoIconsOneAtATime() {
        val view = ScenicSpotInfoView(LaunchedApp().activity)
        view.init(data(200.0, 40.0, 200.0, 100.0)) {}
        val failures = mutableListOf<Throwable>()
        // Two threads convert the same view 300 times each. Any exception is collected under a
        // lock, and the list must end empty.
        val threads = List(2) {
            Thread { try { repeat(300) { CFMapUtil.convertViewToBitmapDescriptor(view) } } catch (e: Throwable) { synchronized(failures) { failures.add(e) } } }
        }
        threads.forEach { it.start() }
        // Both threads are joined before the assertion, so every failure is in the list.
        threads.forEach { it.join() }
        assertEquals(emptyList<Throwable>(), failures)
    }

    @Test
    fun windowInfoAdapterGivesAWindowThatToastsOnTap() {
        val app = LaunchedApp()
        val adapter = ScenicSpotWindowInfoAdapter(app.activity)
        // A real Marker comes from a throwaway TextureMapView, since the adapter methods take one.
        val marker = TextureMapView(app.activity).map.addMarker(MarkerOptions())
        val view = adapter.getInfoWindow(marker)
        // getInfoContents must give a different view object from getInfoWindow.
        assertTrue(view !== adapter.getInfoContents(marker))
        // Measured as AMap measures a window's view: it keeps its 80×40 without a parent.
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(unspecified, unspecified)
        assertEquals(80 to 40, view.measuredWidth to view.measuredHeight)
        // A click on the window shows a toast with the fixed text checked below.
        view.performClick()
        assertEquals("点击了infowindow", ShadowToast.getTextOfLatestToast())
    }
}

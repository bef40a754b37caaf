/*
 * Exercises DestLayer, the destination layer of map view 1, through the dest, avatar, nav_avatar
 * and day-line commands sent as Dart calls. DestMap, a MapApp, finds the layer on each use and
 * reads its installed overlays. Most checks compare marker tags of the form kind:id. onMarkerClick
 * parses those same tags back into the click events sent to Dart, so a tag format change affects
 * both the drawing and the click tests.
 */
package com.brimetor.chuqu.map

import app.common.DistanceFormatter
import appcontext.AppContextHolder
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.brimetor.chuqu.model.parseFromMap
import host.Dart
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.brimetor.cf_mapview.MapApp

@RunWith(RobolectricTestRunner::class)
class DestLayerTest {

    /** The app with map view 1 shown and loaded, and its destination layer. */
    private class DestMap : MapApp() {
        /**
         * Looked up under LAYER_KEY on every read rather than kept, so it always names the
         * controller's current layer.
         */
        val layer get() = controller.getMapLayer(DestLayer.LAYER_KEY) as DestLayer

        /** The layer's overlays still on the map, of one kind. */
        inline fun <reified T> shown() = layer.markerList.filter { it.isInstalled && it is T }.map { it as T }

        fun tags() = layer.markerList.filter { it.isInstalled }.map { it.getMarkerTag() }

        /** A tap on the middle of a marker's icon, apart from the last tap. */
        fun tap(marker: Marker) {
            val o = marker.options
            val p = map.projection.toScreenLocation(marker.position)
            // Shifts the projected position by the icon size times the anchor's distance from the
            // centre. With anchor (0.5, 1) and a 24 by 40 icon, the tap lands 20 px above the
            // projected point, at the icon's middle.
            tap(p.x + (0.5f - o.anchorU) * o.icon.width, p.y + (0.5f - o.anchorV) * o.icon.height)
        }
    }

    /**
     * One position item: content repeats the id, and a null extra leaves out the top info marker.
     */
    private fun pos(id: String, lat: Double, lng: Double, extra: Map<String, Any>? = null) = mapOf(
        "lat" to lat, "lng" to lng, "id" to id, "content" to id, "labelColor" to 0xFF2196F3, "width" to 24,
        "info" to "info $id", "textSize" to 13, "extra" to extra
    )

    /**
     * Line points use lat and lng keys, while day points below use latitude and longitude.
     */
    private fun points(vararg p: Pair<Double, Double>) = p.map { mapOf("lat" to it.first, "lng" to it.second) }

    /**
     * A day labelled at its first point. With label false only labelLat is null, which is enough
     * to drop that day's label marker.
     */
    private fun day(day: Int, vararg p: Pair<Double, Double>, label: Boolean = true) = mapOf(
        "day" to day, "showLabel" to true, "color" to 0xFF2196F3, "distance" to 1500,
        "labelLat" to if (label) p[0].first else null, "labelLng" to p[0].second,
        "points" to p.map { mapOf("latitude" to it.first, "longitude" to it.second) }
    )

    /**
     * Every avatar has id a1 and the same longitude, so only latitude and content change between
     * calls.
     */
    private fun avatar(lat: Double, content: String) = mapOf(
        "id" to "a1", "lat" to lat, "lng" to 116.36, "name" to "Ann", "image" to "", "bgColor" to 0xFFF44336, "content" to content
    )

    @Test
    fun destinationCommandsDrawAndClearTheirOverlays() {
        val map = DestMap()
        map.call("map:dest:add_positions", mapOf("position" to listOf(pos("p1", 39.90, 116.40), pos("p2", 39.93, 116.43))))
        // Updating p2 with an extra whose show is true adds its top marker after its other two.
        map.call("map:dest:update_position", mapOf("id" to "p2", "extra" to mapOf("image" to "", "show" to true)))
        map.call("map:dest:add_lines", mapOf("id" to "l1", "lineColor" to 0xFF2196F3, "type" to 1, "position" to points(39.90 to 116.40, 39.93 to 116.43)))
        map.call("map:dest:add_plain_lines", mapOf("lineColor" to 0xFF4CAF50, "position" to points(39.90 to 116.40, 39.88 to 116.38)))
        map.call("map:dest:add_line_route", mapOf("position" to listOf(
            mapOf("id" to "t1", "lat" to 39.91, "lng" to 116.45, "type" to 1, "content" to "1.2km", "color" to 0xFF2196F3),
            mapOf("id" to "t2", "lat" to 39.87, "lng" to 116.45, "type" to 6))))
        map.call("map:avatar:add_or_update", avatar(39.92, "Here"))
        // A second call for the same id turns the heading view (360 - degree).
        repeat(2) { map.call("map:nav_avatar:add_or_update", mapOf("id" to "n1", "lat" to 39.89, "lng" to 116.42, "image" to "", "degree" to 90.0)) }
        map.call("map:dest:add_pin_annotation", mapOf("lat" to 39.89, "lng" to 116.39))
        map.call("map:dest_day_line", mapOf("days" to listOf(day(1, 39.90 to 116.40, 39.93 to 116.43))))
        // Gives the layer time to install what the commands asked for before the tags are read.
        Dart.idle(300)
        assertEquals(listOf("PosMaker:p1", "PosMaker_bottom:p1", "PosMaker:p2", "PosMaker_bottom:p2", "PosMaker_top:p2", "dest_line",
            "dest_line", "traffic:t1", "traffic:t2", "avatar:a1", "navi_avatar:navi_n1", "navi_avatar:n1", "pin_marker",
            "DayRouteMarker_point", "DayRouteMarker_point", "DayRouteMarker_point", "DayRouteMarker_point",
            "DayRouteMarker_label_1", "dest_line"), map.tags())
        assertEquals(270f, map.shown<NaviView>().single().markerInstance!!.rotateAngle)

        map.call("map:dest:zoom_in", mapOf("id" to "p1"))
        Dart.idle(500)
        assertEquals(listOf(true, false), map.shown<DotMaker>().map { it.isZoomIn })

        map.call("map:move_center", mapOf("lat" to 39.95, "lng" to 116.45, "zoom" to 14, "forceZoom" to true))
        // Waits until the camera reaches zoom 14, then checks that it is centred on the given
        // latitude.
        Dart.idle(1000) { map.map.cameraPosition.zoom == 14f }
        assertEquals(LatLng(39.95, 116.45).latitude, map.map.cameraPosition.target.latitude, 1e-9)

        val path = map.call("map:snapshot", mapOf("compressionQuality" to 0.8)).value as String
        // The snapshot call answers a file path whose first four bytes are the PNG signature.
        assertEquals("89504e47", File(path).readBytes().take(4).joinToString("") { "%02x".format(it) })

        // These remove the id line, the traffic markers and every day overlay; the position
        // markers and the pin stay.
        listOf("map:dest:clear_line", "map:dest:clear_routes", "map:dest_day_clear_line").forEach { map.call(it) }
        map.call("map:avatar:remove", mapOf("id" to "a1"))
        map.call("map:nav_avatar:remove", mapOf("id" to "n1"))
        // The plain line stays: only a new position list takes it away.
        assertEquals(listOf("PosMaker:p1", "PosMaker_bottom:p1", "PosMaker:p2", "PosMaker_bottom:p2", "PosMaker_top:p2",
            "dest_line", "pin_marker"), map.tags())
    }

    @Test
    fun aTapOnEachMarkerSendsItsActionAndId() {
        val map = DestMap()
        map.call("map:dest:add_positions", mapOf("position" to listOf(pos("p1", 39.90, 116.40),
            pos("p2", 39.93, 116.36, mapOf("image" to "", "show" to true)))))
        map.call("map:avatar:add_or_update", avatar(39.87, "Here"))
        map.call("map:dest:add_line_route", mapOf("position" to listOf(mapOf("id" to "t1", "lat" to 39.88, "lng" to 116.44, "type" to 3))))
        map.call("map:dest_day_line", mapOf("days" to listOf(day(4, 39.94, 116.44))))
        Dart.idle(300)
        // Taps the first installed overlay of each kind, in this order and at its icon's middle,
        // so the clicks come back in the same order.
        listOf(DotMaker::class, DotTopInfoMarker::class, AvatarMarker::class, TrafficMarker::class, DayRouteLabelMarker::class)
            .forEach { kind -> map.tap(map.layer.markerList.first { kind.isInstance(it) && it.isInstalled }.markerInstance as Marker) }
        // Each click names its action and the overlay's id; a day label sends the day number 4 as
        // an Int.
        assertEquals(listOf("dot:click" to "p1", "topInfo:click" to "p2", "avatar:click" to "a1", "traffic:click" to "t1",
            "dayRoute:label" to 4), map.clicks().map { it["action"] to it["data"] })
    }

    /**
     * A two-point day at lat, lng and 0.01 degrees south of it, labelled at the first point.
     */
    private fun day(day: Int, lat: Double, lng: Double) = day(day, lat to lng, lat - 0.01 to lng)

    @Test
    fun clickTagsAreParsedByTheirPrefixAndId() {
        val map = DestMap()
        map.call("map:dest_day_line", mapOf("days" to listOf(day(1, 39.94, 116.44))))
        // Sends a bare marker whose only content is a Bundle holding the tag, so the result
        // depends on the tag text alone.
        fun click(tag: String) = map.layer.onMarkerClick(Marker(map.map, MarkerOptions()).apply {
            setObject(android.os.Bundle().apply { putString("tag", tag) })
        })
        // No click is reported as consumed. Only PosMaker:id, PosMaker_top:id and
        // DayRouteMarker_label followed by a number send events, even for ids the layer lacks.
        // Traffic and avatar tags with unknown ids, a non-numeric label, a bare prefix, point
        // markers and the pin send none.
        listOf("PosMaker:p9", "PosMaker_top:p9", "PosMaker", "traffic:unknown", "avatar:unknown", "DayRouteMarker_label_x",
            "DayRouteMarker_point", "DayRouteMarker_label_7", "pin_marker").forEach { assertFalse(click(it)) }
        Dart.idle(100)
        assertEquals(listOf("dot:click" to "p9", "topInfo:click" to "p9", "dayRoute:label" to 7),
            map.clicks().map { it["action"] to it["data"] })
    }

    @Test
    fun colorsComeAsIntOrLong() {
        val layer = DestLayer()
        // A Long colour with alpha is narrowed to Int: 0xFF2196F3 is 4280391411, and 4280391411 -
        // 2^32 = -14575885. An Int without alpha stays as given, and a string gives -1.
        assertEquals(-14575885, layer.parseColor(mapOf("c" to 0xFF2196F3), "c"))
        assertEquals(0x2196F3, layer.parseColor(mapOf("c" to 0x2196F3), "c"))
        assertEquals(-1, layer.parseColor(mapOf("c" to "red"), "c"))
        val bean = parseFromMap(mapOf("day" to 2, "showLabel" to false, "color" to 0xFF2196F3, "borderColor" to 5, "distance" to 12.9))
        // parseFromMap narrows the Long colour the same way and cuts distance 12.9 down to 12. It
        // gives lineWidth 10 when none is sent and builds content from the day as DAY 2.
        assertEquals(listOf(-14575885, 5, 12, 10, "DAY 2"), listOf(bean.color, bean.borderColor, bean.distance, bean.lineWidth, bean.content))

        val map = DestMap()
        map.call("map:dest:add_line_route", mapOf("position" to listOf(
            mapOf("id" to "i", "lat" to 39.9, "lng" to 116.4, "type" to 1, "color" to 0x00FF00),
            mapOf("id" to "l", "lat" to 39.9, "lng" to 116.5, "type" to 1, "color" to 0xFF00FF00))))
        // Both colours reach TrafficMarker as Int, the Long one as its low 32 bits.
        assertEquals(listOf(0x00FF00, 0xFF00FF00.toInt()), map.shown<TrafficMarker>().map { it.data.color })
    }

    @Test
    fun aLineNeedsTwoPoints() {
        val map = DestMap()
        map.call("map:dest:add_lines", mapOf("id" to "l1", "lineColor" to 0xFF2196F3, "position" to points(39.90 to 116.40, 39.93 to 116.43)))
        val first = map.shown<LineMarker>().single().markerInstance as Polyline
        // A single point is ignored: the same polyline object stays on the map.
        map.call("map:dest:add_lines", mapOf("id" to "l1", "lineColor" to 0xFF2196F3, "position" to points(39.95 to 116.40)))
        assertSame(first, map.shown<LineMarker>().single().markerInstance)
        map.call("map:dest:add_lines", mapOf("id" to "l1", "lineColor" to 0xFF2196F3, "position" to points(39.95 to 116.40, 39.96 to 116.41, 39.97 to 116.42)))
        assertEquals(3, map.shown<LineMarker>().single().bean.data.size)

        map.call("map:dest:add_plain_lines", mapOf("lineColor" to 0xFF4CAF50, "position" to points(39.90 to 116.40, 39.88 to 116.38)))
        assertEquals(2, map.shown<LineMarker>().size)
        // One point takes the plain line away without drawing another.
        map.call("map:dest:add_plain_lines", mapOf("lineColor" to 0xFF4CAF50, "position" to points(39.90 to 116.40)))
        assertEquals(listOf(true), map.shown<LineMarker>().map { it.addLineImage })
        // The texture is the stripe 8 high, with a 1 px border each side when bordered (type 1: 12 + 2).
        map.call("map:dest:add_lines", mapOf("id" to "l2", "lineColor" to 0xFF2196F3, "type" to 1, "position" to points(39.90 to 116.40, 39.93 to 116.43)))
        // Read in markerList order: l1, sent without a type, has a 10 wide texture, and l2, with
        // type 1, has a 14 wide one.
        val textures = map.shown<LineMarker>().map { (it.markerInstance as Polyline).options.customTexture }
        assertEquals(listOf(10 to 8, 14 to 8), textures.map { it.width to it.height })
    }

    @Test
    fun positionsAreRedrawnWholeAndABadItemChangesNothing() {
        val map = DestMap()
        map.call("map:dest:add_positions", mapOf("position" to listOf(pos("p1", 39.90, 116.40), pos("p2", 39.93, 116.43))))
        // A new list replaces the old one whole, so p1 and p2 are gone.
        map.call("map:dest:add_positions", mapOf("position" to listOf(pos("p3", 39.91, 116.41))))
        assertEquals(listOf("PosMaker:p3", "PosMaker_bottom:p3"), map.tags())
        // p5 lacks info, so the whole list is refused and p3 stays; p4 is not drawn either.
        map.call("map:dest:add_positions", mapOf("position" to listOf(pos("p4", 39.91, 116.41), pos("p5", 39.91, 116.41) - "info")))
        assertEquals(listOf("PosMaker:p3", "PosMaker_bottom:p3"), map.tags())
        map.call("map:dest:update_position", mapOf("id" to "p3", "extra" to mapOf("image" to "", "show" to true)))
        assertEquals(listOf("PosMaker:p3", "PosMaker_bottom:p3", "PosMaker_top:p3"), map.tags())
        map.call("map:dest:update_position", mapOf("id" to "p3"))
        assertEquals(listOf("PosMaker:p3", "PosMaker_bottom:p3"), map.tags())
    }

    @Test
    fun anAvatarInTheSamePlaceIsUpdatedAndAMovedOneRebuilt() {
        val map = DestMap()
        map.call("map:avatar:add_or_update", avatar(39.90, "Here"))
        val first = map.shown<AvatarMarker>().single()
        val marker = first.markerInstance
        // Same position: the same AvatarMarker and map marker are kept, and only the content
        // changes.
        map.call("map:avatar:add_or_update", avatar(39.90, "Still here"))
        assertSame(first, map.shown<AvatarMarker>().single())
        assertSame(marker, first.markerInstance)
        assertEquals("Still here", first.data.content)

        // A new position builds a new AvatarMarker and uninstalls the old one.
        map.call("map:avatar:add_or_update", avatar(39.95, "Moved"))
        val moved = map.shown<AvatarMarker>().single()
        assertNotSame(first, moved)
        assertFalse(first.isInstalled)
        assertEquals(39.95, moved.markerInstance!!.position.latitude, 1e-9)
    }

    @Test
    fun aNavAvatarFollowsEachMoveBackAndForth() {
        val map = DestMap()
        listOf(39.89, 39.95, 39.89).forEach {
            map.call("map:nav_avatar:add_or_update", mapOf("id" to "n1", "lat" to it, "lng" to 116.42, "image" to "", "degree" to 0.0))
        }
        // Both markers the nav avatar uses end at the last latitude, 39.89, so a return to an
        // earlier place is still followed.
        assertEquals(listOf(39.89, 39.89), map.layer.markerList.map { (it.markerInstance as Marker).position.latitude })
    }

    @Test
    fun aDayPointWithoutCoordinatesIsLeftOut() {
        val map = DestMap()
        val first = day(1, 39.90 to 116.40, 39.91 to 116.41)
        // Day 1 gets an extra first point with a null latitude. It is dropped, so day 1 still
        // starts at 39.90 and day 2 ends at 39.92.
        map.call("map:dest_day_line", mapOf("days" to listOf(first + ("points" to listOf(mapOf("latitude" to null, "longitude" to 116.39)) +
            first.getValue("points") as List<*>), day(2, 39.91 to 116.41, 39.92 to 116.42))))
        assertEquals(listOf("起" to 39.90, null to 39.91, "终" to 39.92, null to 39.91),
            map.shown<DayRoutePointMarker>().map { it.text to it.location.latitude })
    }

    @Test
    fun aSnapshotThatCannotBeWrittenStillAnswers() {
        val map = DestMap()
        // A folder where the snapshot file of each of the next seconds would go.
        val now = System.currentTimeMillis()
        // Six seconds of names cover the time the call may take, so whichever second the file is
        // named for, a directory already holds that path.
        val dirs = (0..5).map { File(AppContextHolder.appContext()!!.cacheDir, "snapshot/test_${SimpleDateFormat("yyyyMMddHHmmss").format(Date(now + it * 1000))}.png") }
        dirs.forEach { it.mkdirs() }
        val reply = map.call("map:snapshot", mapOf("compressionQuality" to 0.8)).text
        dirs.forEach { it.delete() }
        // The call still answers, as ok with an empty value, rather than failing.
        assertEquals("ok {}", reply)
    }

    @Test
    fun dayRoutesMarkStartEndAndMiddleSegments() {
        val map = DestMap()
        map.call("map:dest_day_line", mapOf("days" to listOf(
            day(1, 39.90 to 116.40, 39.91 to 116.41), day(2, 39.91 to 116.41, 39.92 to 116.42, label = false),
            day(3, 39.92 to 116.42, 39.93 to 116.43))))
        val points = map.shown<DayRoutePointMarker>().map { it.text to it.location.latitude }
        // Day 1 gives the start at 39.90 and a middle point at 39.91. Day 2 gives middle points at
        // both of its ends. Day 3 gives the end at 39.93 plus a middle point at its first point,
        // 39.92.
        assertEquals(listOf("起" to 39.90, null to 39.91, null to 39.91, null to 39.92, "终" to 39.93, null to 39.92), points)
        // Day 2 was sent without a label latitude, so only days 1 and 3 have labels.
        assertEquals(listOf("DayRouteMarker_label_1", "DayRouteMarker_label_3"), map.shown<DayRouteLabelMarker>().map { it.getMarkerTag() })
        // Each day's line runs from its last point to its first.
        assertEquals(listOf(39.91, 39.92, 39.93), map.shown<LineMarker>().map { it.bean.data.first().latitude })

        // An empty day list clears every overlay the layer drew.
        map.call("map:dest_day_line", mapOf("days" to emptyList<Any>()))
        assertTrue(map.tags().isEmpty())
    }

    @Test
    fun distancesAreCutDownNotRounded() {
        // Distances below 1000 m are cut to one decimal and larger ones to whole km. So 999.99
        // gives 999.9, 850.75 gives 850.7, 1999 gives 1km and 12500 gives 12km.
        assertEquals(listOf("0m", "999.9m", "850.7m", "1km", "12km"),
            listOf(0f, 999.99f, 850.75f, 1999f, 12500f).map { DistanceFormatter.formatDistance(it) })
    }
}

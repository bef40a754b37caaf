/*
 * Exposes scenic-spot commands over a Flutter method channel and drives a SpotDrawManager that
 * draws and selects spot markers on the AMap map. layerCalled dispatches on the command name. It
 * turns lat/lng lists into screen pixels through the map projection, builds ScenicSpotData from
 * maps for add and update, and forwards select, deselect and clear to the manager. layerDidAdd has
 * to run before most commands can do anything: it creates the manager, attaches it to the map,
 * registers it for camera changes, records usable user locations and turns single taps into
 * marker-click notifications. layerWillRemove detaches the manager.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.location.Location
import android.util.Log

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.brimetor.chuqu.model.ScenicSpotData
import com.brimetor.chuqu.model.ScenicSpotDataHelper

import io.flutter.plugin.common.MethodChannel

import top.brimetor.cf_mapview.CFBaseMapLayer
import top.brimetor.cf_mapview.IMapGestureListener

class ScenicSpotLayer : CFBaseMapLayer() {
    companion object{
        const val LAYER_KEY = "scenicSpotLayer"
        const val LOCATIONS_TO_SCREEN_POINT = "locations_to_screen_point"
        const val SCREEN_POINT_NOTIFY_FLUTTER = "screen_point_notify_flutter"
        const val ADD_SCENIC_SPOT_POINT = "map:add_scenic_spot_point"
        const val UPDATE_SCENIC_SPOT_POINT = "map:update_scenic_spot_point"
        const val CLEAR_SCENIC_SPOT_POINT = "map:clear_scenic_spot_points"
        const val SELECT_SCENIC_POINT = "map:select_scenic_point"
        const val DESELECT_SCENIC_POINT = "map:deselect_scenic_point"
        const val DESELECT_ALL_SCENIC_POINT = "map:deselect_all_scenic_point"
        const val MOVE_USER_LOCATION_TO_CENTER = "map:move_user_location_to_center"
    }
    /**
     * Null until layerDidAdd runs, and every call goes through ?., so select, clear and add
     * commands that arrive earlier do nothing.
     */
    private var spotManager: SpotDrawManager? = null
    /**
     * Last location whose latitude and longitude are both nonzero; stays null until such a fix
     * arrives.
     */
    private var mMyLocation: Location? = null

    override fun getMethodsList(): List<String> {
        return listOf(
            LOCATIONS_TO_SCREEN_POINT,
            ADD_SCENIC_SPOT_POINT,
            UPDATE_SCENIC_SPOT_POINT,
            CLEAR_SCENIC_SPOT_POINT,
            MOVE_USER_LOCATION_TO_CENTER,
            DESELECT_SCENIC_POINT,
            SELECT_SCENIC_POINT,
            DESELECT_ALL_SCENIC_POINT
        )
    }

    /**
     * Returns true only for the screen-point, add and update commands, which answer result in
     * their own branch; every other branch, and any unknown command, reaches the final return
     * false.
     */
    override fun layerCalled(
        cmd: String,
        args: Any?,
        result: MethodChannel.Result
    ): Boolean {
        when (cmd) {
            LOCATIONS_TO_SCREEN_POINT -> {
                // args must be a list; anything else throws ClassCastException. Each map entry needs
                // Double "lat" and "lng" values.
                val arguments = args as List<*>
                // Points are appended in input order, but entries that are skipped or that fail
                // projection leave no placeholder. With three inputs where the second is not a
                // map, the reply holds two points and they no longer line up with the input
                // indexes.
                val points = arrayListOf<Map<String, Int>>()
                for (map in arguments) {
                    // Entries that are not maps are skipped
                    if (map is MutableMap<*, *>) {
                        mapController?.let { controller ->
                            controller.map?.let { amap ->
                                amap.projection?.let {
                                    // The projection gives pixel coordinates relative to the map
                                    // view, so [{lat: 30.0, lng: 120.0}] comes back as a single
                                    // {x, y} pair of Ints.
                                    it.toScreenLocation(
                                        LatLng(
                                            map["lat"] as Double,
                                            map["lng"] as Double
                                        )
                                    )?.let {
                                        points.add(
                                            mapOf(
                                                "x" to it.x,
                                                "y" to it.y
                                            )
                                        )
                                    }
                                }
                            }

                        }
                    }

                }
                // If there is no controller, map or projection, this replies with an empty list
                // rather than an error.
                result.success(points)
                return true
            }
            // Add and update share one path, so this layer treats an update exactly like an add;
            // any difference is up to SpotDrawManager.addSpots.
            ADD_SCENIC_SPOT_POINT,
            UPDATE_SCENIC_SPOT_POINT -> {
                addScenicSpotMarkers(args as List<*>,result)
                return true
            }
            CLEAR_SCENIC_SPOT_POINT -> {
                clearScenicSpotMarkers()
            }
            SELECT_SCENIC_POINT -> {
                // args must be a map. A missing or null "id" leaves the selection unchanged.
                val map = args as Map<*, *>
                // A non-String id throws ClassCastException here.
                val id = map["id"] as String?
                Log.d("SpotDrawManager", "map:select_scenic_point")
                id?.let {
                    spotManager?.changeSpotSelect(it, true)
                }
            }
            DESELECT_SCENIC_POINT ->{
                Log.d("SpotDrawManager", "map:deselect_scenic_point")
                val map = args as Map<*, *>
                val id = map["id"] as String?
                id?.let {
                    spotManager?.changeSpotSelect(it, false)
                }
            }
            DESELECT_ALL_SCENIC_POINT->{
                Log.d("SpotDrawManager", "map:deselect_all_scenic_point")
                spotManager?.clearMarkersSelect()
            }
            MOVE_USER_LOCATION_TO_CENTER -> {
                // Asks the layer registered under "layerKey" to center the map at zoom 17 with
                // animation. If no location has been recorded yet, both coordinates are sent as
                // null.
                mapController?.getMapLayer("layerKey")?.let {
                    it.layerCalled("basic:center_location",mapOf(
                        "zoom" to 17.0,"location" to mapOf(
                            "latitude" to mMyLocation?.latitude,
                            "longitude" to mMyLocation?.longitude
                        ),
                        "useAnimate" to true,
                    ),result)
                }
            }
        }
        return false
    }

    private fun clearScenicSpotMarkers() {
        spotManager?.clearSpots()
    }

    /**
     * Keeps only map entries with a non-null "infoWindow". If mapController is null, nothing is
     * collected and addSpots gets an empty list. Either way the reply is true, however many
     * entries were kept.
     */
    private fun addScenicSpotMarkers(list: List<*>, result: MethodChannel.Result) {
        val spots = arrayListOf<ScenicSpotData>()
        for (map in list) {
            if (map is Map<*,*> && mapController != null) {
                if (map["infoWindow"] != null) {
                    spots.add(
                        ScenicSpotDataHelper.getScenicSpotDataByMap(map)
                    )

                }
            }
        }
        spotManager?.addSpots(spots)
        result.success(true)
    }

    override fun layerDidAdd() {
        // A new manager is created each time the layer is added, replacing any earlier one.
        spotManager  = SpotDrawManager()
        mapController?.let {
            // onAttach is skipped when the controller has no map yet, yet the manager is still
            // registered for camera changes below.
            it.map?.let { it1 -> spotManager?.onAttach(it1,this) }
        }
        mapController?.let {
            spotManager?.let { it1 ->it.addCameraChangeListener(it1) }
        }
        mapController?.let {
            it.map?.addOnMyLocationChangeListener { location ->
                if(location.latitude != 0.0 && location.longitude != 0.0) {
                    mMyLocation = location
                }
            }
        }
        // Of all the gestures, only single taps are acted on; the tag LAYER_KEY identifies this
        // listener to the controller.
        mapController?.addCFMapGestureListener(object : IMapGestureListener {
            override fun getListenerTag(): String {
                return LAYER_KEY
            }

            override fun onScroll(x: Float, y: Float) {
            }

            override fun onFling(x: Float, y: Float) {
            }

            override fun onSingleTap(x: Float, y: Float) {
                // A non-null hit from onScreenTap is sent as {"action": "scenic:click", "data":
                // hit}; a tap that hits no spot sends nothing.
                spotManager?.onScreenTap(x,y)?.let {
                    mapController?.notifyClickMarker(mapOf("action" to "scenic:click","data" to it))
                }
            }

            override fun onDoubleTap(x: Float, y: Float) {
            }

            override fun onDown(x: Float, y: Float) {
            }

            override fun onUp(x: Float, y: Float) {
            }

            override fun onLongPress(x: Float, y: Float) {
            }

            override fun onMapStable() {
            }
        })
    }

    override fun layerWillRemove() {
        spotManager?.onDetach()
    }

    /**
     * Marker clicks are left unclaimed here; scenic taps reach the layer through onSingleTap
     * instead.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    override fun getLayerKey(): String {
        return LAYER_KEY
    }

}

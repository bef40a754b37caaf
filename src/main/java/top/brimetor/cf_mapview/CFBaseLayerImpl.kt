/*
 * Map layer that moves the AMap camera on two commands: centering on one location at a given zoom,
 * or fitting a north/south pair of points into view. layerCalled dispatches by command name to
 * toCenter or toCenterBounds. Each reads its argument map, converts locations through
 * CFMapLocation and acts on mapController's map when one is present. The lifecycle hooks do
 * nothing, and layerCalled and onMarkerClick both return false.
 */
package top.brimetor.cf_mapview

import android.view.View
import vallator.CfLogger
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdate
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import io.flutter.plugin.common.MethodChannel

class CFBaseLayerImpl : CFBaseMapLayer() {

    val CENTER_LOCATION = "basic:center_location" // 平移并缩放至指定位置
    val CENTER_LOCATION_BOUNDS = "basic:center_location_bounds" // 平移并缩放至指定位置 bounds

    override fun getMethodsList(): List<String> =
        listOf(CENTER_LOCATION, CENTER_LOCATION_BOUNDS)

    override fun getLayerKey(): String =
        "layerKey"

    override fun layerDidAdd() {
    }

    override fun layerWillRemove() {
    }

    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    override fun layerCalled(cmd: String, args: Any?, result: MethodChannel.Result): Boolean {
        if (cmd == CENTER_LOCATION) {
            toCenter(args)
        } else if (cmd == CENTER_LOCATION_BOUNDS) {
            toCenterBounds(args)
        }
        // Returns false on every path, and result is never answered here.
        return false
    }

    // 执行map的移动
    private fun toCenter(args: Any?) {
        if (args == null || args !is Map<*, *>) {
            return
        }
        // These casts throw if a key is missing or holds another type, so zoom must arrive as a
        // Double.
        val zoom = args["zoom"] as Double
        val cfLoc: CFMapLocation? = CFMapLocation.locationWith(args["location"] as Map<String, Any>)
        val useAnimate = args["useAnimate"] as Boolean
        cfLoc?.let {
            val mLoc = LatLng(it.latitude, cfLoc.longitude)
            // Keeps the current tilt, or 90 when no map is available, and resets the bearing to 0.
            val cameraPosition = CameraPosition(
                mLoc,
                zoom.toFloat(),
                mapController?.map?.cameraPosition?.tilt ?: 90f,
                0f
            )
            mapController?.map?.let { aMap ->
                if (useAnimate) {
                    aMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                } else {
                    aMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
            }
        }
    }

    // 执行map针对bounds的移动
    private fun toCenterBounds(args: Any?) {
        if (args == null || args !is Map<*, *>) {
            return
        }
        val animate = args["animate"] as Boolean
        val northCfLoc: CFMapLocation? = CFMapLocation.locationWith(args["n"] as Map<String, Any>)
        val southCfLoc: CFMapLocation? = CFMapLocation.locationWith(args["s"] as Map<String, Any>)
        val offset = args["offset"] as Int
        // Padding may be absent or a Double and is truncated to Int, so 12.9 becomes 12.
        val padding = (args["padding"] as Double? ?: 0.0).toInt()
        val tMapController = mapController
        if (northCfLoc != null && southCfLoc != null && tMapController != null) {
            val mapView: View? = tMapController.cfMapView.mapView
            // Each side reserves 10% of the view size, so a 1080-pixel-wide view gives 108 on the
            // left and right; a null view gives 0.
            val leftSpace = (mapView?.width?.times(0.1) ?: 0.0).toInt()
            val rightSpace = (mapView?.width?.times(0.1) ?: 0.0).toInt()
            val topSpace = (mapView?.height?.times(0.1) ?: 0.0).toInt()
            val bottomSpace = (mapView?.height?.times(0.1) ?: 0.0).toInt()
            val north = LatLng(northCfLoc.latitude, northCfLoc.longitude)
            val south = LatLng(southCfLoc.latitude, southCfLoc.longitude)
            val bounds: LatLngBounds =
                CFMapUtil.instance.getLatLngBounds(north, south)
            // Padding is added to all four sides and offset only to the bottom: with height 2000,
            // padding 20 and offset 50, the bottom inset is 200+50+20=270.
            val cameraUpdate: CameraUpdate =
                CameraUpdateFactory.newLatLngBoundsRect(
                    bounds,
                    leftSpace + padding,
                    rightSpace + padding,
                    topSpace + padding,
                    bottomSpace + offset + padding
                )
            if (animate) {
                // 300 is passed as AMap's animation duration in milliseconds.
                animateCamera(cameraUpdate, 300L)
            } else {
                tMapController.map?.moveCamera(cameraUpdate)
            }
        }
    }

    private fun animateCamera(update: CameraUpdate, cancelableTime: Long) {
        // Only cancellation is logged; onFinish does nothing.
        mapController?.map?.animateCamera(update, cancelableTime, object : AMap.CancelableCallback {
            override fun onCancel() {
                CfLogger.getInstance().logTagged("BasicHandler", "animate camera canceled")
            }

            override fun onFinish() {
            }
        })
    }

}

/*
 * Base for map layers driven by a CFMapController. Subclasses list the commands they handle,
 * receive them through layerCalled and react to lifecycle and marker-click hooks. The base keeps a
 * list of markers it added. updateMarker refreshes an installed marker, or hands a new one to the
 * controller and records it. clearMarkers removes them all.
 */
package top.brimetor.cf_mapview

import com.amap.api.maps.model.BaseOptions
import com.amap.api.maps.model.BaseOverlay
import com.amap.api.maps.model.Marker
import io.flutter.plugin.common.MethodChannel
import top.brimetor.cf_mapview.marker.CFAbsMarker

abstract class CFBaseMapLayer {

    val TAG: String = javaClass.simpleName

    val markerList: MutableList<CFAbsMarker<BaseOverlay, BaseOptions>> = ArrayList()

    var mapController: CFMapController? = null

    abstract fun getMethodsList(): List<String>

    abstract fun getLayerKey(): String

    abstract fun layerDidAdd()

    abstract fun layerWillRemove()

    abstract fun onMarkerClick(marker: Marker): Boolean

    abstract fun layerCalled(cmd: String, args: Any?, result: MethodChannel.Result): Boolean

    fun <V : BaseOverlay, V1 : BaseOptions> updateMarker(marker: CFAbsMarker<V, V1>) {
        if (marker.isInstalled) {
            marker.onMarkerUpdate()
        } else {
            mapController?.addMarker(marker)
            // The marker is recorded even when mapController is null, so clearMarkers still calls
            // remove on it.
            markerList.add(marker as CFAbsMarker<BaseOverlay, BaseOptions>)
        }
    }

    fun clearMarkers() {
        for (absMarker in markerList) {
            absMarker.remove()
        }
        markerList.clear()
    }

}

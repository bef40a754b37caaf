/*
 * Callback contract for receiving the map's camera position after it changes.
 */
package top.brimetor.cf_mapview

import com.amap.api.maps.model.CameraPosition

interface IMapCameraChangeListener {
    fun onCameraChanged(cameraPosition: CameraPosition)
}

/*
 * Pairs a heading view (index 1) and an avatar view (index 2) at the same location. It forwards
 * removal, data updates, position moves and adding to a layer to both together, so callers handle
 * one object.
 */
package com.brimetor.chuqu.map

import android.content.Context
import com.amap.api.maps.model.LatLng
import com.brimetor.chuqu.model.MapNavAvatarBean
import top.brimetor.cf_mapview.CFBaseMapLayer
import top.brimetor.cf_mapview.CFMapLocation

class NaviAvatarMarker(context: Context, var data: MapNavAvatarBean) {

    private val avatarView = NaviAvatarView(context, data).apply { setIndex(2) }
    private val naviView = NaviView(context, data).apply { setIndex(1) }

    fun remove() {
        avatarView.remove()
        naviView.remove()
    }

    fun update(bean: MapNavAvatarBean) {
        naviView.update(bean)
        avatarView.update(bean)
    }

    /**
     * Moves the existing map markers directly, skipping any not yet created; it does not change
     * either view's data.location.
     */
    fun updateLocation(location: CFMapLocation) {
        naviView.markerInstance?.position =
            LatLng(location.latitude, location.longitude)
        avatarView.markerInstance?.position =
            LatLng(location.latitude, location.longitude)
    }

    /**
     * The heading view is handed to the layer before the avatar view.
     */
    fun updateOrAddMarker(layer: CFBaseMapLayer) {
        layer.updateMarker(naviView)
        layer.updateMarker(avatarView)
    }
}

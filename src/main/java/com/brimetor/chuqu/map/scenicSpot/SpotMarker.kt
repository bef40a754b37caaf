/*
 * Ties two map markers for one scenic spot, an info marker and a location marker, and passes
 * drawing, animation, removal and selection on to both. Tap hit-testing uses only the info marker.
 * setAnimation and setAnimationListener must come before startAnimation, and they reach only
 * markers whose markerInstance is non-null.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.content.Context
import app.common.LogUtils
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.animation.Animation
import com.brimetor.chuqu.model.ScenicSpotData
import top.brimetor.cf_mapview.CFBaseMapLayer

class SpotMarker(context: Context, data: ScenicSpotData) {
    /**
     * Built again from data on every read, so it follows reassignment of data.
     */
    val location: LatLng
        get() = LatLng(data.lat, data.lng)

    private val infoMarker: ScenicSpotInfoMarker
    private val locationMarker: ScenicSpotMarker
    /**
     * Both inner markers take the constructor's data, so reassigning this property does not change
     * what they draw.
     */
    var data: ScenicSpotData = data

    init {
        infoMarker = ScenicSpotInfoMarker(context, data)
        locationMarker = ScenicSpotMarker(context, data)
    }

    fun updateMarker(layer: CFBaseMapLayer) {
        layer.updateMarker(infoMarker)
        layer.updateMarker(locationMarker)
    }

    fun setAnimation(animation: Animation) {
        infoMarker.markerInstance?.setAnimation(animation)
        locationMarker.markerInstance?.setAnimation(animation)
    }

    fun setAnimationListener(listener: Animation.AnimationListener) {
        infoMarker.markerInstance?.setAnimationListener(listener)
        locationMarker.markerInstance?.setAnimationListener(listener)
    }

    fun startAnimation() {
        infoMarker.markerInstance?.startAnimation()
        locationMarker.markerInstance?.startAnimation()
    }

    /**
     * x and y are the spot's screen position, and the info marker decides whether the tap hits.
     */
    fun isClickableArea(x: Int, y: Int, touchX: Float, touchY: Float): Boolean {
        return infoMarker.isClickableArea(x, y, touchX, touchY)
    }

    fun remove() {
        infoMarker.remove()
        locationMarker.remove()
    }

    fun changeSelectState(select: Boolean) {
        LogUtils.logInfo("SpotDrawManager", "marker ${data.id}:$select")
        // Only the flags change here; the drawing changes on the next updateMarker.
        data.isSelect = select

        infoMarker.data.isSelect = select
        locationMarker.data.isSelect = select
    }
}

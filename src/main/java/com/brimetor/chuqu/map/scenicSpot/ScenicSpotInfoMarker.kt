/*
 * Places a scenic-spot info view as a map marker at the spot's coordinates. bindViewWithData hands
 * the spot data to the inflated view and refreshes the marker image whenever that view's callback
 * fires. onCreateMarkOption anchors the marker so the spot point falls at its place inside the
 * info window, and gives selected spots z-index 999. isClickableArea hit-tests taps against the
 * window after the map has moved, and the animation methods pass through to the underlying marker
 * when one exists.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.content.Context
import android.view.View
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.Animation
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.ScenicSpotData
import top.brimetor.cf_mapview.CFMapLocation
import top.brimetor.cf_mapview.marker.CFViewMarker

class ScenicSpotInfoMarker(context: Context, var data: ScenicSpotData) :
    CFViewMarker(context, CFMapLocation.location(data.lat, data.lng)) {
    companion object {
        const val TAG = "ScenicSpotInfoMarker"
    }

    private lateinit var mSpotView: ScenicSpotInfoView
    override fun bindViewWithData(view: View) {
        mSpotView = view.findViewById(R.id.view_scenic)
        mSpotView.init(data) {
            refreshImageToMarker()
        }
    }

    // Anchor of the spot point relative to its info window, clamped to [0, 1]
    private fun getAnchor(): List<Float> {
        var anchorX = 1f
        var anchorY = 1f
        // Each axis maps the spot point into the window's extent: above or left of it gives 0,
        // below or right gives 1, inside gives the fraction. Example: window center Y 100 and
        // height 40 span 80 to 120, so spot Y 90 gives (90 - 80) / 40 = 0.25.
        if (data.screenPointY < data.infoWindow.screenPointY - data.infoWindow.height / 2.0) {
            anchorY = 0f
        } else if (data.screenPointY > data.infoWindow.screenPointY + data.infoWindow.height / 2.0) {
            anchorY = 1f
        } else {
            anchorY =
                ((data.screenPointY - (data.infoWindow.screenPointY - data.infoWindow.height / 2.0)) / data.infoWindow.height).toFloat()
        }
        if (data.screenPointX < data.infoWindow.screenPointX - data.infoWindow.width / 2.0) {
            anchorX = 0f
        } else if (data.screenPointX > data.infoWindow.screenPointX + data.infoWindow.width / 2.0) {
            anchorX = 1f
        } else {
            anchorX =
                ((data.screenPointX - (data.infoWindow.screenPointX - data.infoWindow.width / 2.0)) / data.infoWindow.width).toFloat()
        }
        return listOf(anchorX, anchorY)
    }

    override fun getLayoutRes(): Int {
        return R.layout.layout_scenic_spot_info
    }

    override fun getMarkerTag(): String {
        return "${TAG}:${data.id}"
    }

    fun isClickableArea(mapX: Int, mapY: Int, clickX: Float, clickY: Float): Boolean {
        // The stored window position is shifted by how far the spot point moved on screen, mapX -
        // screenPointX; the strict comparisons leave the window's edges out of the clickable area.
        val centerX = data.infoWindow.screenPointX + (mapX - data.screenPointX)
        val centerY = data.infoWindow.screenPointY + (mapY - data.screenPointY)
        return centerX - data.infoWindow.width / 2.0 < clickX
                && centerX + data.infoWindow.width / 2.0 > clickX
                && centerY - data.infoWindow.height / 2.0 < clickY
                && centerY + data.infoWindow.height / 2.0 > clickY
    }

    override fun onMarkerUpdate() {
        super.onMarkerUpdate()
        markerInstance?.let {
            // On update an unselected marker drops to 900, not back to the data.zIndex used at
            // creation.
            it.zIndex = if (data.isSelect) 999f else 900f
        }
    }

    fun setAnimation(animation: Animation) {
        markerInstance?.setAnimation(animation)
    }

    fun setAnimationListener(listener: Animation.AnimationListener) {
        markerInstance?.setAnimationListener(listener)
    }

    fun startAnimation() {
        markerInstance?.startAnimation()
    }

    override fun onCreateMarkOption(): MarkerOptions {
        val opt = super.onCreateMarkOption()
        getAnchor().also {
            opt.anchor(it[0], it[1])
        }
        opt.zIndex(if (data.isSelect) 999f else data.zIndex.toFloat())
        return opt
    }
}

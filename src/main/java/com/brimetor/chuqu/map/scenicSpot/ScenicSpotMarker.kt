/*
 * Draws one scenic spot as a view marker at the spot's lat/lng and keeps its drawing order in step
 * with its selection state. A selected spot gets a fixed high z-index, both when the marker
 * options are built and on each update, and an unselected one uses the spot's own zIndex.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.content.Context
import android.view.View

import com.amap.api.maps.model.MarkerOptions
import com.brimetor.chuqu.model.ScenicSpotData

import top.brimetor.cf_mapview.CFMapLocation
import top.brimetor.cf_mapview.marker.CFViewMarker

class ScenicSpotMarker(context: Context,data:ScenicSpotData) : CFViewMarker(context,CFMapLocation.location(data.lat,data.lng)) {
    companion object{
        const val TAG = "ScenicSpotMarker"
    }
    /**
     * Mutable, and onMarkerUpdate reads isSelect from it, so changing the selection takes effect
     * only once the marker is updated again.
     */
    var data:ScenicSpotData = data

    override fun getLayoutRes(): Int
        = 2131492942

    override fun getMarkerTag(): String
        = TAG



    override fun onMarkerUpdate() {
        super.onMarkerUpdate()
        markerInstance?.let {
            if(data.isSelect) {
                // A selected spot gets 999 on update, one above the 998 it is given at creation.
                it.zIndex = 999f
            }else{
                it.zIndex = data.zIndex.toFloat()
            }
        }
    }

    override fun onCreateMarkOption(): MarkerOptions {
        val option = super.onCreateMarkOption()
        //初始化ZIndex
        if(data.isSelect){
            option.zIndex(998f)
        }else {
            option.zIndex(data.zIndex.toFloat())
        }
        return option
    }

    override fun bindViewWithData(view: View) {
        view.findViewById<View>(2131296487)
    }


}

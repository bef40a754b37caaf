/*
 * Supplies AMap with an info window view for markers, inflating scenic_markerwindow_info anew on
 * each request and showing a short toast when the view is tapped.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.brimetor.chuqu.R

class ScenicSpotWindowInfoAdapter(private val  context: Context) : AMap.InfoWindowAdapter {
    override fun getInfoContents(marker: Marker): View {
        // Inflating with a null parent means layout_ attributes on the layout's root are not
        // applied.
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.scenic_markerwindow_info, null)
        view.setOnClickListener {
            Toast.makeText(context, "点击了infowindow", Toast.LENGTH_SHORT)
                .show()
        }
        return view
    }

    /**
     * The marker is not read, so every marker gets the same layout and the same click behavior.
     */
    override fun getInfoWindow(marker: Marker): View {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.scenic_markerwindow_info, null)
        view.setOnClickListener {
            Toast.makeText(context, "点击了infowindow", Toast.LENGTH_SHORT)
                .show()
        }
        return view
    }

}

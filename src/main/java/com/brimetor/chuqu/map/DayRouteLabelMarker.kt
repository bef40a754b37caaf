/*
 * Map marker that labels one day of a route with text on a rounded, colored background, plus an
 * optional distance. The view is filled in bindViewWithData, the marker options are anchored at
 * the center, and the tag is derived from the day number.
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common.DistanceFormatter
import com.amap.api.maps.model.MarkerOptions
import com.brimetor.chuqu.R
import com.hyphenate.util.DensityUtil
import com.noober.background.drawable.DrawableCreator
import top.brimetor.cf_mapview.CFMapLocation
import top.brimetor.cf_mapview.marker.CFViewMarker

class DayRouteLabelMarker(context: Context, private var day: Int, private var dis: Int = 0, var color: Int, location: CFMapLocation, val content: String) :
    CFViewMarker(context, location) {
    private lateinit var tvLabel: TextView
    private lateinit var tvDis: TextView

    init {
        setIndex(805)
    }

    override fun getLayoutRes(): Int {
        return R.layout.marker_day_route_label
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewWithData(view: View) {
        tvLabel = view.findViewById(R.id.tv_label)
        tvDis = view.findViewById(R.id.tv_dis)
        tvLabel.text = content
        // The 12dp corner radius is converted to pixels by DensityUtil, and the constructor's
        // color fills the background.
        view.findViewById<ViewGroup>(R.id.ll_label).setBackground(DrawableCreator.Builder()
            .setCornersRadius(DensityUtil.dip2px(context, 12f).toFloat())
            .setSolidColor(color)
            .build())
        // A zero or negative dis hides the distance view. Because dis defaults to 0, the distance
        // is hidden unless one is passed.
        if (dis > 0) {
            tvDis.text = DistanceFormatter.formatDistance(dis.toFloat())
            tvDis.visibility = View.VISIBLE
        } else {
            tvDis.visibility = View.GONE
        }

    }

    override fun onCreateMarkOption(): MarkerOptions {
        val markerOptions = super.onCreateMarkOption()

        // An anchor of 0.5 on both axes centers the label view on its location.
        markerOptions.anchor(0.5f, 0.5f)

        return markerOptions
    }

    override fun getMarkerTag(): String {
        // For example, day 3 gives "DayRouteMarker_label_3", so two labels for the same day share
        // one tag.
        return "DayRouteMarker_label_" + day
    }
}

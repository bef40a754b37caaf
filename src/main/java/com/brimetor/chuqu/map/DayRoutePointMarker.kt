/*
 * Draws a round coloured dot as a view marker that is centred on its location and cannot be
 * clicked. With null or empty text it is a plain 16dp dot. With text it becomes a 28dp badge that
 * shows the text. Its z index comes from zOrder, which defaults to 800.
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.brimetor.chuqu.R
import com.hyphenate.util.DensityUtil
import com.noober.background.drawable.DrawableCreator
import top.brimetor.cf_mapview.CFMapLocation
import top.brimetor.cf_mapview.marker.CFViewMarker

@SuppressLint("SetTextI18n")
class DayRoutePointMarker(context: Context,
                          text: String?,
                          var color: Int,
                          location: CFMapLocation,
                          var zOrder: Int = 800
) : CFViewMarker(context, location) {

    var text: String? = text
    private lateinit var tvLabel: TextView

    /**
     * The z index is copied once here, so assigning zOrder after construction does not move the
     * marker.
     */
    init {
        zIndex = zOrder
    }

    override fun bindViewWithData(view: View) {
        tvLabel = view.findViewById(R.id.tv)
        val refFl = view.findViewById<FrameLayout>(R.id.rootFl)

        // TextUtils.isEmpty sends both null and "" to the small, textless branch.
        if (TextUtils.isEmpty(text)) {
            val lp = refFl.layoutParams
            lp.width = DensityUtil.dip2px(context, 16f)
            lp.height = DensityUtil.dip2px(context, 16f)
            refFl.layoutParams = lp

            tvLabel.visibility = View.GONE
        }else {
            val lp = refFl.layoutParams
            lp.width = DensityUtil.dip2px(context, 28f)
            lp.height = DensityUtil.dip2px(context, 28f)
            refFl.layoutParams = lp

            tvLabel.visibility = View.VISIBLE
            tvLabel.text = text ?: ""
        }

        // The rounded background is filled with color, so each dot takes its day's colour.
        view.findViewById<ViewGroup>(R.id.refFlLabel).background = DrawableCreator.Builder().
        setCornersRadius(DensityUtil.dip2px(context, 14f).toFloat())
            .setSolidColor(color).build()
    }

    override fun getMarkerTag(): String {
        return "DayRouteMarker_point"
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_day_route_point
    }

    override fun onCreateMarkOption(): MarkerOptions {
        val markerOption = super.onCreateMarkOption()
        // An anchor of 0.5, 0.5 puts the centre of the view on the location.
        markerOption.anchor(0.5f, 0.5f)
        return markerOption
    }

    override fun onMarkerCreated(marker: Marker?) {
        // Taps on these dots are switched off before the base class finishes its own handling of
        // the created marker.
        marker?.isClickable = false
        super.onMarkerCreated(marker)
    }
}

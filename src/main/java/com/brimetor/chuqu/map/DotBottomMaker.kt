/*
 * Shows a caption below a location as a non-clickable marker at z index 801. The title area shows
 * bean.info in stroked text and is hidden when info is null or empty. The tag embeds bean.id after
 * a "PosMaker_bottom:" prefix, while DotMaker tags use "PosMaker:".
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import com.amap.api.maps.model.Marker
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.MapLocationBean
import com.brimetor.chuqu.views.StrokeTextView
import top.brimetor.cf_mapview.marker.CFViewMarker

class DotBottomMaker(context: Context, private val bean: MapLocationBean) : CFViewMarker(
    context,
    bean.location
) {

    init {
        setIndex(801)
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewWithData(view: View) {
        val refTitle = view.findViewById<View>(R.id.refTitle)
        if (!TextUtils.isEmpty(bean.info)) {
            refTitle.visibility = View.VISIBLE
            view.findViewById<StrokeTextView>(R.id.tvTitle)
                .setText(bean.info)

        }else {
            refTitle.visibility = View.GONE
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_dot_bottom
    }

    override fun getMarkerTag(): String {
        return "PosMaker_bottom:" + bean.id
    }

    override fun onMarkerCreated(marker: Marker?) {
        super.onMarkerCreated(marker)
        // A vertical anchor of -0.3 places the anchor point above the top edge of the view, so the
        // caption hangs just below the location.
        marker?.setAnchor(0.5f, -0.3f)
        marker?.isClickable = false
    }
}

/*
 * Builds an AMap polyline for a route from a LineBean's points, width and colour. With
 * addLineImage false it returns a plain coloured round-joined line. Otherwise it inflates
 * line_view, colours the centre strip, optionally shows coloured side borders, sizes the strip and
 * renders the whole view as the line's custom texture. The tag is the fixed "dest_line" and the
 * index is 0.
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import app.common.DensityUtils
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.LineBean
import top.brimetor.cf_mapview.marker.CFLineMarker

/**
 * addLineImage selects the textured path when true, the default, and the plain coloured path when
 * false.
 */
class LineMarker(
    context: Context,
    val bean: LineBean,
    var addLineImage: Boolean = true
) : CFLineMarker(context, bean.data, bean.lineWidth.toFloat(), bean.lineColor) {
    override fun getMarkerTag(): String {
        return "dest_line"
    }

    init {
        setIndex(0)
    }

    override fun onMarkerUpdate() {

    }

    override fun onCreateMarkOption(): PolylineOptions {
        // Records the marker tag under key "tag" in savedStateInstance before building the
        // options.
        savedStateInstance.putString("tag", getMarkerTag())

        // Points keep their order in bean.data; an empty list yields a polyline with no points.
        val latLngs = arrayListOf<LatLng>()
        bean.data.forEach {
            latLngs.add(LatLng(it.latitude, it.longitude))
        }

        // In both paths the polyline width passed to AMap is twice outWidth.
        var outWidth = bean.lineWidth.toFloat()

        if (!addLineImage) {
            val polylineOption = PolylineOptions()
                .addAll(latLngs)
                .width(outWidth * 2)
                .color(bean.lineColor)
                .setUseTexture(false)
                .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)

            return polylineOption
        }

        val view =
            LayoutInflater.from(context).inflate(R.layout.line_view, null, false)

        val ivLine = view.findViewById<FrameLayout>(R.id.ivLine)
        val viewBorderLeft = view.findViewById<View>(R.id.viewBorderLeft)
        val viewBorderRight = view.findViewById<View>(R.id.viewBorderRight)
        ivLine.setBackgroundColor(bean.lineColor)

        // Type 0 draws no border; any other type widens the line by 12/10 and shows both borders.
        // Example: lineWidth 10 gives outWidth 12 and polyline width 24, while type 0 gives width
        // 20.
        if (bean.type == 0) {
            viewBorderLeft.visibility = View.GONE
            viewBorderRight.visibility = View.GONE
        } else {
            outWidth = outWidth / 10 * 12
            viewBorderLeft.visibility = View.VISIBLE
            viewBorderRight.visibility = View.VISIBLE
            viewBorderLeft.setBackgroundColor(bean.borderColor)
            viewBorderRight.setBackgroundColor(bean.borderColor)
        }

        val layoutParams = ivLine.layoutParams
        // The strip is sized in pixels from outWidth as dp, whereas the polyline width above uses
        // outWidth * 2 without conversion.
        layoutParams.width = DensityUtils.dp2px(outWidth, context)
        ivLine.layoutParams = layoutParams

        // fromView renders the inflated, coloured and sized view into the bitmap used as the
        // repeating line texture.
        val polylineOption = PolylineOptions()
            .addAll(latLngs)
            .width(outWidth * 2)
            .color(bean.lineColor)
            .setUseTexture(true)
            .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
            .setCustomTexture(BitmapDescriptorFactory.fromView(view))

        return polylineOption
    }
}

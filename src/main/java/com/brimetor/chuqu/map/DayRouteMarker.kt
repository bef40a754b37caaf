/*
 * Builds and tracks the map overlays for a list of per-day route beans. For each day that still
 * has points after those without coordinates are dropped, buildMarker places endpoint dots, a
 * start or end badge, an optional label and a polyline on the given CFBaseMapLayer. Each overlay
 * is also recorded in one of three lists, and remove later walks those lists, so remove only
 * clears what buildMarker recorded. getData hands back the same list that buildMarker has edited.
 * onMarkerClick parses an underscore-separated tag and forwards its third part as an integer.
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import com.brimetor.chuqu.model.DayRouteBean
import com.brimetor.chuqu.model.LineBean
import com.brimetor.chuqu.model.isLabelLocationValid
import top.brimetor.cf_mapview.CFBaseMapLayer
import top.brimetor.cf_mapview.CFMapLocation

class DayRouteMarker(context: Context, list: ArrayList<DayRouteBean>) {

    companion object {
        const val TAG = "DayRouteMarker"
    }

    /**
     * This holds the caller's list itself, not a copy, so the point removal in buildMarker is
     * visible to every holder of the list and through getData.
     */
    private val data = list
    private val mContext = context
    private val labelMarkers = ArrayList<DayRouteLabelMarker>()
    private val lineMarkers = ArrayList<LineMarker>()
    private val pointMarkers = ArrayList<DayRoutePointMarker>()

    /**
     * Places an unlabelled dot with the default zOrder of 800 and records it so remove can take it
     * off the map.
     */
    private fun addSimplePointMarker(color: Int, ll: CFMapLocation, map: CFBaseMapLayer) {
        val marker = DayRoutePointMarker(context = mContext, text = null, color = color, location = ll)
        map.updateMarker(marker)
        pointMarkers.add(marker)
    }

    @SuppressLint("SuspiciousIndentation")
    fun buildMarker(layer: CFBaseMapLayer) {
        labelMarkers.clear()
        //注意起点终点
        data.forEachIndexed { index, bean ->
            // Points without a latitude or longitude are dropped, so each dot below has a place.
            bean.points.removeAll { it.latitude == null || it.longitude == null }
            // A day left with no points gets no overlay at all, not even a line.
            if (bean.points.isNotEmpty()) {
                if (bean.showLabel) {
                    // Middle days get plain dots at both ends. With three days, only index 1 takes
                    // this branch, and a one-point day gets a single dot because the second call
                    // needs at least two points.
                    if (index > 0 && index < data.size - 1) {//中间，不是起点也不是终点
                        addSimplePointMarker(
                            color = bean.color,
                            ll = CFMapLocation.location(latitude = bean.points.first().latitude!!, longitude = bean.points.first().longitude!!),
                            map = layer
                        )
                        if (bean.points.size > 1) {
                            addSimplePointMarker(
                                color = bean.color,
                                ll = CFMapLocation.location(latitude = bean.points.last().latitude!!, longitude = bean.points.last().longitude!!),
                                map = layer
                            )
                        }
                    }
                    // A single-day list passes both this check and the end check below. Its first
                    // point then gets the start badge and a plain dot, and its last point gets the
                    // end badge and a plain dot.
                    if (index == 0) {//起点
                        val start = DayRoutePointMarker(
                            context = mContext, text = "起", color = bean.color,
                            location = CFMapLocation.location(latitude = bean.points.first().latitude!!, longitude = bean.points.first().longitude!!),
                            zOrder = 802
                        )
                        layer.updateMarker(start)
                        pointMarkers.add(start)
                        if (bean.points.size > 1) {
                            addSimplePointMarker(
                                color = bean.color,
                                ll = CFMapLocation.location(latitude = bean.points.last().latitude!!, longitude = bean.points.last().longitude!!),
                                map = layer
                            )
                        }
                    }
                    if (index == data.size - 1) {//终点
                        val end = DayRoutePointMarker(
                            context = mContext, text = "终", color = bean.color,
                            location = CFMapLocation.location(latitude = bean.points.last().latitude!!, longitude = bean.points.last().longitude!!),
                            zOrder = 801
                        )
                        layer.updateMarker(end)
                        pointMarkers.add(end)
                        if (bean.points.size > 1) {
                            addSimplePointMarker(
                                color = bean.color,
                                ll = CFMapLocation.location(latitude = bean.points.first().latitude!!, longitude = bean.points.first().longitude!!),
                                map = layer
                            )
                        }
                    }
                    // The label goes at labelLat and labelLng, which are separate from the route
                    // points, and only when isLabelLocationValid accepts the bean.
                    if (bean.isLabelLocationValid()) {
                        val marker = DayRouteLabelMarker(
                            context = mContext, day = bean.day, dis = bean.distance,
                            color = bean.color, location = CFMapLocation.location(latitude = bean.labelLat!!, longitude = bean.labelLng!!) ,
                            content = bean.content
                        )
                        layer.updateMarker(marker)
                        labelMarkers.add(marker)
                    }
                }
                // The line is drawn whether or not showLabel is set, but it needs at least two
                // points. Its id is the day value.
                if (bean.points.size > 1) {
                    val lineBean = LineBean().apply {
                        id = bean.day
                        lineColor = bean.color
                        borderColor = bean.borderColor
                        type = 1
                        lineWidth = bean.lineWidth
                        // Reversing the points makes the polyline run from the day's last point
                        // back to its first.
                        data = bean.points.reversed().filter {
                            it.latitude != null && it.longitude != null
                        }.map { point ->
                            CFMapLocation.location(latitude = point.latitude!!, longitude = point.longitude!!)
                        }
                    }
                    val line = LineMarker(context = mContext, bean = lineBean)
                    layer.updateMarker(line)
                    lineMarkers.add(line)
                }
            }
        }
    }

    /**
     * 获取路轨数据
     */
    fun getData(): ArrayList<DayRouteBean> {
        return data
    }

    /**
     * For example, the tag "a_b_5" calls onAction("dayRoute:label", 5). Tags with fewer than three
     * parts are ignored. If the third part is not an integer, or onAction throws, the stack trace
     * is printed and nothing is rethrown.
     */
    fun onMarkerClick(tag: String, onAction: (String, Any) -> Unit) {
        val sp = tag.split("_")
        if (sp.size < 3) return
        try {
            onAction("dayRoute:label", sp[2].toInt())
        }catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * 移除覆盖类
     */
    fun remove() {
        labelMarkers.forEach {
            it.remove()
        }
        lineMarkers.forEach {
            it.remove()
        }
        pointMarkers.forEach {
            it.remove()
        }
    }
}

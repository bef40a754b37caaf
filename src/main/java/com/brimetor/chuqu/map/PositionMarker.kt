/*
 * Groups the markers for one map location: always a DotMaker, a DotTopInfoMarker if bean.topInfo
 * is non-null at construction, and a DotBottomMaker if bean.info is non-empty. Adding to a layer,
 * removal and zoom are forwarded to these parts. showTopInfo later creates, redraws or removes the
 * top bubble.
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.text.TextUtils
import com.brimetor.chuqu.model.MapLocationBean
import com.brimetor.chuqu.model.PositionTopInfo
import top.brimetor.cf_mapview.CFBaseMapLayer

class PositionMarker(context: Context, bean: MapLocationBean) {

    /**
     * data is the same bean, kept as a property because the constructor parameter is not one.
     */
    private val dotMarker = DotMaker(context, bean)
    private val data = bean

    private var topInfoMarker: DotTopInfoMarker? = null
    private var dotBottomMarker: DotBottomMaker? = null

    init {
        bean.topInfo?.let {
            topInfoMarker = DotTopInfoMarker(context, data).apply {
                this.setInfo(bean.topInfo)
            }
        }
        // TextUtils.isEmpty is true for null and "", so either skips the bottom marker.
        if (!TextUtils.isEmpty(bean.info)) {
            // 信息
            dotBottomMarker = DotBottomMaker(context, bean)
        }
    }


    fun remove() {
        dotMarker.remove()
        dotBottomMarker?.remove()
        topInfoMarker?.remove()
    }


    /**
     * Null info or show false removes any bubble. A first shown info creates one, stores it and
     * hands it to the layer; later ones redraw it via updateInfo. Removal keeps the reference, so
     * a later shown info takes the update branch.
     */
    fun showTopInfo(context: Context, layer: CFBaseMapLayer, info: PositionTopInfo?) {
        if (info == null) {
            topInfoMarker?.remove()
        } else {
            if (!info.show) {
                topInfoMarker?.remove()
            } else {
                if (topInfoMarker == null) {
                    topInfoMarker = DotTopInfoMarker(context, bean = data).apply {
                        setInfo(info)
                    }
                    topInfoMarker?.let {
                        layer.updateMarker(it)
                    }
                } else {
                    topInfoMarker?.updateInfo(info)
                    topInfoMarker?.let {
                        layer.updateMarker(it)
                    }
                }
            }
        }
    }

    /**
     * Order is dot, then bottom text, then top bubble; absent parts are skipped.
     */
    fun updateMarker(layer: CFBaseMapLayer) {
        layer.updateMarker(dotMarker)

        dotBottomMarker?.let {
            layer.updateMarker(it)
        }
        topInfoMarker?.let {
            layer.updateMarker(it)
        }
    }

    /**
     * Zooming affects only the dot, not the top or bottom markers.
     */
    fun zoomIn() {
        dotMarker.zoomIn()
    }

    fun zoomOut() {
        dotMarker.zoomOut()
    }

}

/*
 * Shows a centred avatar image marker at a location. draw loads data.image into the bound
 * ImageView and refreshes the map marker's image once the load completes.
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.view.View
import android.widget.ImageView
import app.common.ImageLoader
import com.amap.api.maps.model.Marker
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.MapNavAvatarBean
import top.brimetor.cf_mapview.marker.CFViewMarker

class NaviAvatarView(context: Context, var data: MapNavAvatarBean) :
    CFViewMarker(context, data.location) {
    /**
     * Assigned in bindViewWithData; update with changed content before binding would reach draw
     * and throw UninitializedPropertyAccessException.
     */
    private lateinit var ivImage: ImageView

    override fun getLayoutRes(): Int {
        return R.layout.mark_navi_avatar
    }

    override fun bindViewWithData(view: View) {

        ivImage = view.findViewById(R.id.avatar)

        draw()
    }

    override fun getMarkerTag(): String {
        return "navi_avatar:" + data.id
    }

    fun update(bean: MapNavAvatarBean) {
        // Data is replaced and redrawn only when contentDiff reports a difference; otherwise the
        // old data is kept.
        if (data.contentDiff(bean)) {
            data = bean

            draw()
        }
    }

    override fun onMarkerCreated(marker: Marker?) {
        super.onMarkerCreated(marker)
        marker?.setAnchor(0.5f, 0.5f)
    }

    private fun draw() {
        // A null image becomes an empty string; the trailing callback copies the loaded image into
        // the map marker.
        ImageLoader.loadImage(data.image ?: "", ivImage, {}) {
            refreshImageToMarker()
        }
    }
}

/*
 * Holds a navigation avatar's position, image, heading and id. The comparison methods look only at
 * the coordinates and, in contentDiff, the image.
 */
package com.brimetor.chuqu.model

import android.text.TextUtils
import top.brimetor.cf_mapview.CFMapLocation

class MapNavAvatarBean(var location: CFMapLocation) {
    var image: String? = null
    var degree: Float = 0f
    var id: String? = null

    /**
     * True if the coordinates or the image differ; two null images count as equal. degree and id
     * are ignored.
     */
    fun contentDiff(bean: MapNavAvatarBean): Boolean {
        return location.latitude != bean.location.latitude || location.longitude != bean.location.longitude || !TextUtils.equals(
            image, bean.image
        )
    }

    // true when both latitude and longitude are equal
    fun isSameLocation(bean: MapNavAvatarBean): Boolean {
        return location.latitude == bean.location.latitude && location.longitude == bean.location.longitude
    }
}

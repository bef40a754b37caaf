/*
 * An immutable avatar marker whose two checks let a caller tell a redraw from a move: contentDiff
 * compares the drawn fields, isSameLocation only the position.
 */
package com.brimetor.chuqu.model

import android.text.TextUtils
import top.brimetor.cf_mapview.CFMapLocation

class MapAvatarBean(
    val id: String,
    val location: CFMapLocation,
    val name: String,
    val image: String,
    val bgColor: Int,
    val content: String
) {

    /**
     * True when anything drawn differs: name, image, background colour or content.
     */
    fun contentDiff(bean: MapAvatarBean): Boolean {
        // TextUtils.equals treats two nulls as equal; id and location are left out of the
        // comparison.
        return !TextUtils.equals(name, bean.name) || !TextUtils.equals(image, bean.image) ||
            bgColor != bean.bgColor || !TextUtils.equals(content, bean.content)
    }

    // true when both latitude and longitude are equal
    fun isSameLocation(bean: MapAvatarBean): Boolean {
        return location.latitude == bean.location.latitude && location.longitude == bean.location.longitude
    }
}

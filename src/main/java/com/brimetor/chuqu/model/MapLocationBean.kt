/*
 * The constructor fields are fixed; info, text size 13, z-order 0 and top info can be changed
 * afterwards.
 */
package com.brimetor.chuqu.model

import top.brimetor.cf_mapview.CFMapLocation

/**
 * One position dot of the destination layer: its point, id, label text, ring colour (ARGB as
 * Long) and width in dp (0 keeps the layout's size).
 */
class MapLocationBean(
    val location: CFMapLocation,
    val id: String,
    val content: String,
    val labelColor: Long,
    val width: Int
) {
    var info: String? = null
    var textSize: Int = 13
    var zIndex: Int = 0
    var topInfo: PositionTopInfo? = null
}

/*
 * Id and position are fixed at creation; type, text and colour are set later and start at 0, null
 * and 0.
 */
package com.brimetor.chuqu.model

import top.brimetor.cf_mapview.CFMapLocation

/**
 * A traffic mark on a route: type is a TrafficType code, color 0 means the default colour.
 */
class TrafficBean(val id: String, val location: CFMapLocation) {
    var type: Int = 0
    var content: String? = null
    var color: Int = 0
}

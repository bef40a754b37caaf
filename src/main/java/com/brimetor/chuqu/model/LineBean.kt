/*
 * A mutable holder whose defaults are width 10, both colours -1, type 0 and no points.
 */
package com.brimetor.chuqu.model

import top.brimetor.cf_mapview.CFMapLocation

/**
 * A line through data; type 0 has no border, any other type a border in borderColor.
 */
class LineBean {
    var id: Int = 0
    var data: List<CFMapLocation> = emptyList()
    var lineWidth: Int = 10
    var lineColor: Int = -1
    var borderColor: Int = -1
    var type: Int = 0
}

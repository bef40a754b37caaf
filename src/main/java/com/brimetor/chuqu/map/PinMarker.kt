/*
 * Places the mark_pin layout at a location with nothing bound to it; every instance shares the tag
 * "pin_marker".
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.view.View
import com.brimetor.chuqu.R
import top.brimetor.cf_mapview.CFMapLocation
import top.brimetor.cf_mapview.marker.CFViewMarker

class PinMarker(context: Context, location: CFMapLocation) :
    CFViewMarker(context, location) {


    override fun getLayoutRes(): Int {
        return R.layout.mark_pin
    }

    override fun getMarkerTag(): String {
        return "pin_marker"
    }


    /**
     * 绑定视图与数据
     */
    override fun bindViewWithData(view: View) {

    }
}

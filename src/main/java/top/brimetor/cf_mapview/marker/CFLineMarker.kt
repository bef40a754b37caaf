/*
 * Polyline overlay built from a fixed list of CFMapLocation points, using the width and color
 * given at construction; subclasses supply the tag and the update behavior.
 */
package top.brimetor.cf_mapview.marker

import android.content.Context
import android.os.Bundle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import top.brimetor.cf_mapview.CFMapLocation

/**
 * 描述 画线
 */
abstract class CFLineMarker(
    context: Context,
    private var locations: List<CFMapLocation>,
    private var lineWidth: Float,
    private var lineColor: Int
) :
        CFAbsMarker<Polyline, PolylineOptions>(context) {
    
    protected val savedStateInstance = Bundle()
    /**
     * Points keep the list order, so the line runs from the first location to the last; the tag is
     * also written into savedStateInstance.
     */
    override fun onCreateMarkOption(): PolylineOptions {
        savedStateInstance.putString("tag", getMarkerTag())
        val list = mutableListOf<LatLng>()
        locations.forEach {
            list.add(LatLng(it.latitude, it.longitude))
        }
        return PolylineOptions().addAll(list)
                .width(lineWidth)
                .color(lineColor)
    }
    
}

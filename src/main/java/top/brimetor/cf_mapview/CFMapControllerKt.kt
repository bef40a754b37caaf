@file:JvmName("CFMapControllerKt")

package top.brimetor.cf_mapview

import android.os.Bundle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

fun LatLng.toMap(): Map<String, Double> {
    return mapOf(
        "latitude" to latitude,
        "longitude" to longitude
    )
}

/**
 * Mutable so callers can add extra entries such as "gesture".
 */
fun LatLngBounds.toMap(): MutableMap<String, Any> {
    return mutableMapOf(
        "northeast" to this.northeast.toMap(),
        "southwest" to this.southwest.toMap(),
        "center" to CFMapUtil.instance.centerCoordinateForTwo(this.northeast, this.southwest).toMap()
    )
}

/**
 * A null Bundle yields an empty map; entries with null values are dropped because the map holds
 * non-null values.
 */
fun Bundle?.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    this ?: return emptyMap()

    this.keySet().forEach {
        val obj = this[it]
        if (obj!=null){
            map[it] = obj
        }
    }

    return map
}

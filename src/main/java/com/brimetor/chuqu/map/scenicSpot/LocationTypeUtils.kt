/*
 * Looks a type up by key; the loop has no break, so the last match wins, and an unknown key yields
 * attraction.
 */
package com.brimetor.chuqu.map.scenicSpot

object LocationTypeUtils {
    fun getLocationTypeByKey(key: String): LocationType {
        var targetType = LocationType.attraction
        LocationType.values().forEach {
            if (it.key == key) {
                targetType = it
            }
        }
        return targetType
    }
}

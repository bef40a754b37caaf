/*
 * Holds one map position with its accuracy radius, speed and timestamp. It is built either
 * directly from coordinates or from loosely typed maps such as those decoded from a platform
 * channel. Maps without usable coordinates are dropped, and the result converts to an AMap LatLng
 * for drawing.
 */
package top.brimetor.cf_mapview

import com.amap.api.maps.model.LatLng

class CFMapLocation : Comparable<CFMapLocation> {

    companion object {
        fun location(latitude: Double, longitude: Double): CFMapLocation {
            var location = CFMapLocation()
            location.latitude = latitude
            location.longitude = longitude
            return location
        }

        fun locationWith(locationMap: Map<String, Any>): CFMapLocation? {
            // The safe casts mean a latitude or longitude stored as an Int rather than a Double
            // yields null, and the whole entry is then rejected.
            val latitude = locationMap["latitude"] as? Double
            val longitude = locationMap["longitude"] as? Double
            if (latitude != null && longitude != null) {
                var location = CFMapLocation()
                location.latitude = latitude
                location.longitude = longitude

                val radius = locationMap["radius"] as? Double
                location.radius = radius ?: 0.0
                val speed = locationMap["speed"] as? Double
                location.speed = speed ?: 0.0
                // A ts held as a Long or Double fails the Int cast and falls back to 0, just as a
                // missing radius or speed falls back to 0.0.
                val ts = locationMap["ts"] as? Int
                location.ts = ts ?: 0
                return location
            }
            return null
        }

        fun locationsWith(locationMapList: List<Map<String, Any>>): List<CFMapLocation> {
            var locationList = mutableListOf<CFMapLocation>()
            locationMapList.forEach {
                val location = locationWith(it)
                if (location != null) {
                    locationList.add(location)
                }
            }
            return locationList
        }

    }

    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var radius: Double = 0.0// 半径
    var speed: Double = 0.0
    var ts: Int = 0

    val latLng: LatLng
        get() = LatLng(latitude, longitude)

    /** Ordered by fix time ts; sorting is stable, so equal times keep their order. */
    override fun compareTo(other: CFMapLocation): Int = ts.compareTo(other.ts)

}

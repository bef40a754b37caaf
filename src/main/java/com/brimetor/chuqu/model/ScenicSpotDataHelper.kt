/*
 * Turns a scenic spot's raw map into ScenicSpotData, building its nested info window from a
 * sub-map. Only selected and multiSelect are optional. Every other field is cast directly and
 * throws if it is missing or has another type.
 */
package com.brimetor.chuqu.model

object ScenicSpotDataHelper {
    private fun getScenicSpotInfoWindowDataByMap(map: Map<*, *>): ScenicSpotInfoWindowData {
        // The size and position values must already be Double; an Int is not converted.
        val screenPointX = map["screenPointX"] as Double
        val screenPointY = map["screenPointY"] as Double
        val width = map["width"] as Double
        val height = map["height"] as Double
        return ScenicSpotInfoWindowData(screenPointX, screenPointY, width, height)
    }


    fun getScenicSpotDataByMap(map: Map<*, *>): ScenicSpotData {
        // toString never fails here, so a missing id becomes the text "null".
        val id = map["id"].toString()
        val lat = map["lat"] as Double
        val lng = map["lng"] as Double
        val infoWindow = getScenicSpotInfoWindowDataByMap(map["infoWindow"] as Map<*, *>)
        // These screen coordinates are read from the outer map, apart from the info window's own.
        val screenPointX = map["screenPointX"] as Double
        val screenPointY = map["screenPointY"] as Double
        // The rank value is stored as topNum.
        val rank = map["rank"] as Int
        val placeImage = map["placeImage"] as String
        val placeName = map["placeName"] as String
        // Missing flags default to false, as do the constructor defaults.
        val selected = (map["selected"] as Boolean?) ?: false
        val zIndex = map["zIndex"] as Int
        val type = map["type"] as String
        val multiSelect = (map["multiSelect"] as Boolean?) ?: false

        return ScenicSpotData(
            id = id,
            lat = lat,
            lng = lng,
            infoWindow = infoWindow,
            screenPointX = screenPointX,
            screenPointY = screenPointY,
            topNum = rank,
            placeImage = placeImage,
            placeName = placeName,
            isSelect = selected,
            zIndex = zIndex,
            type = type,
            multiSelect = multiSelect
        )
    }

}

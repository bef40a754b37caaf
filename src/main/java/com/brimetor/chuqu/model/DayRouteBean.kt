/*
 * Builds one day's route line, with its label and styling, from a loosely typed map. parseFromMap
 * accepts several numeric encodings and falls back to defaults. isLabelLocationValid then tells
 * whether the label has both coordinates.
 */
@file:JvmName("DayRouteBeanKt")

package com.brimetor.chuqu.model

import android.text.TextUtils

data class DayRouteBean(
    val day: Int, //天数
    val showLabel: Boolean, //是否显示label
    val lineWidth: Int, //线宽
    val color: Int, //线的颜色
    val borderColor: Int, //线的边框颜色
    var labelLat: Double?, //标签纬度
    var labelLng: Double?, //标签经度
    var distance: Int, //行程距离
    val content: String, //标签文字
    var points: ArrayList<DayRouteBeanPoint>,
)

/**
 * False if either label coordinate is null.
 */
fun DayRouteBean.isLabelLocationValid(): Boolean {
    return !(labelLat == null || labelLng == null)
}

fun parseFromMap(map: Map<*, *>): DayRouteBean {
    val pointsList = map["points"]
    val pointsBeans: ArrayList<DayRouteBeanPoint> = arrayListOf()
    // A value that is not a list leaves the points empty. Each element must be a map whose
    // coordinates are Double or null.
    if (pointsList is List<*>?) {
        pointsList?.forEach {
            with(it as Map<*, *>) {
                val latitude = this["latitude"] as Double?
                val longitude = this["longitude"] as Double?
                pointsBeans.add(
                    DayRouteBeanPoint(
                        latitude,
                        longitude
                    )
                )
            }
        }
    }

    // A Long is cut to 32 bits, so 4294901760 (0xFFFF0000) becomes -65536. Any other type gives
    // -1.
    val colorNum: Int = when (val color = map["color"]) {
        is Long -> {
            color.toInt()
        }
        is Int -> {
            color
        }
        else -> -1
    }
    val borderColorNum: Int = when (val borderColor = map["borderColor"]) {
        is Long -> {
            borderColor.toInt()
        }
        is Int -> {
            borderColor
        }
        else -> -1
    }

    // A Double is truncated, so 12.7 becomes 12. A missing value or any other type gives 0.
    val distanceNum = when(val distance = map["distance"]) {
        is Int -> {
            distance
        }
        is Double -> {
            distance.toInt()
        }
        null -> {
            0
        }
        else -> {
            0
        }
    }

    // Only an Int width is kept; anything else, a Long included, gives 10.
    val lineWidthNum: Int = when (val lineWidth = map["lineWidth"]) {
        is Int -> {
            lineWidth
        }
        else -> {
            10
        }
    }

    // Null or empty content gets a default label; for example, day 3 gives "DAY 3".
    val contentStr = if (TextUtils.isEmpty(map["content"] as String?)) {
        "DAY ${if (map["day"] != null) map["day"] else 1}"
    } else {
        map["content"] as String
    }
    // day and showLabel are cast with no fallback, so they must be present with these types.
    return DayRouteBean(
        map["day"] as Int,
        map["showLabel"] as Boolean,
        lineWidthNum, //线宽
        colorNum, //线的颜色
        borderColorNum, //线的边框颜色
        map["labelLat"] as Double?,
        map["labelLng"] as Double?,
        distanceNum, //行程距离
        contentStr, //标签文字
        pointsBeans
    )
}

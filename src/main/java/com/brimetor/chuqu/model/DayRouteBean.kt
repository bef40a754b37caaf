package com.brimetor.chuqu.model

/**
 * One day's route line and its label. labelLat and labelLng may be null, so check
 * isLabelLocationValid before placing the label.
 */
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

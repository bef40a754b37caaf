package com.brimetor.chuqu.model

/**
 * Built by ScenicSpotDataHelper, where topNum comes from the "rank" key.
 */
data class ScenicSpotData(
    val id: String,//地点id
    val lat: Double,//纬度
    val lng: Double,//经度
    val infoWindow: ScenicSpotInfoWindowData,//InfoWindow相对于Marker的偏移值
    val screenPointX: Double,//Marker对应的屏幕坐标 x
    val screenPointY: Double,//Marker对应的屏幕坐标 y
    val topNum: Int,//热门度
    val placeImage: String,//地点图片
    val placeName: String,//地点名称
    var isSelect: Boolean = false,//是否选中
    var zIndex: Int = 1,//显示层级
    val type: String,//景点类型
    var multiSelect: Boolean = false,//多选状态
)

package com.brimetor.chuqu.model

/**
 * The info window of a spot: its centre in screen pixels, and its size.
 */
data class ScenicSpotInfoWindowData(
    val screenPointX: Double,
    val screenPointY: Double,
    val width: Double,
    val height: Double,
)

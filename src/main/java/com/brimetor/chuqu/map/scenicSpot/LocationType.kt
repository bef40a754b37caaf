/*
 * Pairs each location category with a string key and two drawable resources, by their names an
 * info-window icon and a marker icon; the keys are all distinct, so a key lookup matches at most
 * one entry.
 */
package com.brimetor.chuqu.map.scenicSpot

import com.brimetor.chuqu.R

enum class LocationType(val key: String, val rectDrawable: Int, val roundDrawable: Int) {
    attraction("spot", R.drawable.ic_infowindow_attractions, R.drawable.ic_marker_attractions),
    cate("food", R.drawable.ic_infowindow_cate, R.drawable.ic_marker_cate),
    shopping("shop", R.drawable.ic_infowindow_shopping, R.drawable.ic_marker_shopping),
    entertainment("play", R.drawable.ic_infowindow_entertainment, R.drawable.ic_marker_entertainment),
    hotel("stay", R.drawable.ic_infowindow_hotel, R.drawable.ic_marker_hotel),
    traffic("traffic", R.drawable.ic_infowindow_traffic, R.drawable.ic_marker_traffic),
    other("other", R.drawable.ic_infowindow_other, R.drawable.ic_marker_other),
}

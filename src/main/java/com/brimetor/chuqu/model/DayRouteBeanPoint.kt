/*
 * Holds one route vertex whose coordinates may each be null.
 */
package com.brimetor.chuqu.model

data class DayRouteBeanPoint(
    var latitude: Double?,
    var longitude: Double?
)

/*
 * Codes run from 1 to 6, so no constant matches TrafficBean's default type of 0.
 */
package com.brimetor.chuqu.model

/**
 * The ways of travel a traffic mark can show, by the code the Flutter side sends.
 */
enum class TrafficType(val code: Int) {
    WALK(1),
    BICYCLE(2),
    DRIVE(3),
    BUS(4),
    TRAIN(5),
    AIRPORT(6)
}

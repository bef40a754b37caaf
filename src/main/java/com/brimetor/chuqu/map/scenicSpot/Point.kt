/*
 * Integer pixel points, built from doubles by truncation or shifted to another origin.
 */
package com.brimetor.chuqu.map.scenicSpot

/**
 * A point in whole pixels.
 */
class Point(val x: Int, val y: Int) {
    /**
     * toInt cuts toward zero, so 3.7 gives 3 and -3.7 gives -3.
     */
    companion object {
        /** The point at (x, y), each cut to whole pixels. */
        fun of(x: Double, y: Double): Point = Point(x.toInt(), y.toInt())
    }

    /**
     * This point relative to [zero].
     */
    fun absolute2View(zero: Point): Point = Point(x - zero.x, y - zero.y)
}

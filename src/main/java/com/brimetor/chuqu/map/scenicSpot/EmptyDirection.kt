/*
 * Names the four sides of a box as constants.
 */
package com.brimetor.chuqu.map.scenicSpot

enum class EmptyDirection {
    LEFT,TOP,RIGHT,BOTTOM
}

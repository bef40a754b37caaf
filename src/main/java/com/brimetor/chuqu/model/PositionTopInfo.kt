/*
 * Two mutable fields that default to no image and hidden.
 */
package com.brimetor.chuqu.model

/**
 * What shows above a position dot: an image, or the text alone when image is empty.
 */
class PositionTopInfo {
    var image: String? = null
    var show: Boolean = false
}

// Stand-in for the shape-drawable builder of com.noober.background (DrawableCreator.Builder),
// which no registry serves: it builds a GradientDrawable with the corner radius and solid colour
// set on it.
package com.noober.background.drawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

class DrawableCreator {

    class Builder {
        private var cornersRadius = 0f
        private var solidColor: Int? = null

        fun setCornersRadius(radius: Float): Builder {
            cornersRadius = radius
            return this
        }

        fun setSolidColor(color: Int): Builder {
            solidColor = color
            return this
        }

        fun build(): Drawable {
            return GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = cornersRadius
                solidColor?.let { setColor(it) }
            }
        }
    }
}

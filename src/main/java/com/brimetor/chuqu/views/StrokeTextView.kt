/*
 * Both passes use the TextView's own paint: first stroke mode with round joins under a temporary
 * white colour, then fill mode with the saved colours. The flag suppresses invalidate while the
 * colours are swapped.
 */
package com.brimetor.chuqu.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView whose text is drawn twice: first as a white outline, then filled in its own colour
 * on top, so it stays readable over the map.
 */
class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    private val strokeColor = Color.WHITE
    /**
     * Three dp converted to pixels, e.g. 9 at density 3.
     */
    private val strokeWidth = 3 * resources.displayMetrics.density
    private var drawingStroke = false

    override fun onDraw(canvas: Canvas) {
        // The whole colour list is saved rather than one colour, so colours that depend on state
        // come back intact.
        val fill = textColors
        drawingStroke = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.strokeJoin = Paint.Join.ROUND
        setTextColor(strokeColor)
        super.onDraw(canvas)
        paint.style = Paint.Style.FILL
        setTextColor(fill)
        super.onDraw(canvas)
        drawingStroke = false
    }

    // Switching colours inside onDraw must not ask for another draw.
    override fun invalidate() {
        if (!drawingStroke) super.invalidate()
    }
}

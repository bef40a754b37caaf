/*
 * A Glide BitmapTransformation that clips the source bitmap to a rectangle whose four corner radii
 * can each be set.
 */
package app.common

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

class RoundedCornerTransform(
    private val topLeftRadius: Float,
    private val topRightRadius: Float,
    private val bottomRightRadius: Float,
    private val bottomLeftRadius: Float
) : BitmapTransformation() {


    /**
     * Draws into a pooled ARGB_8888 bitmap of the output size. The shader has no matrix, so the
     * source is painted at its own size from the top-left. A larger source is cropped, and CLAMP
     * repeats the edge pixels of a smaller one.
     */
    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int
    ): Bitmap {
        val result = pool.get(
            outWidth,
            outHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(result)
        val paint = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val path = Path().apply {
            // Each corner takes an x,y radius pair, in the order top-left, top-right,
            // bottom-right, bottom-left. Both values of a pair are equal, so the corners are
            // circular arcs.
            addRoundRect(
                RectF(0f, 0f, outWidth.toFloat(), outHeight.toFloat()),
                floatArrayOf(
                    topLeftRadius, topLeftRadius,
                    topRightRadius, topRightRadius,
                    bottomRightRadius, bottomRightRadius,
                    bottomLeftRadius, bottomLeftRadius
                ),
                Path.Direction.CW
            )
        }
        canvas.drawPath(path, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {

    }
}

/*
 * Stateless AMap helpers, each working only on its arguments. They find the midpoint of two
 * coordinates, render an Android view into a marker bitmap with optional rounded or circular
 * clipping and downscaling, and build LatLngBounds from a point list or from two corners given in
 * any order.
 */
package top.brimetor.cf_mapview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.view.View

import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

import kotlin.math.min

class CFMapUtil {

    companion object instance {

        /**
         * 两个点连线中点
         */
        fun centerCoordinateForTwo(p1: LatLng, p2: LatLng): LatLng {
            // A plain average of degrees: (30,120) and (32,122) give (31,121).
            val lat = (p1.latitude + p2.latitude) / 2
            val lon = (p1.longitude + p2.longitude) / 2
            return LatLng(lat, lon)
        }

        /**
         * 视图转图片
         */
        fun convertViewToBitmapDescriptor(view: View): BitmapDescriptor {
            return convertViewToBitmapDescriptorWithScale(view, 1F)
        }

        /**
         * Synchronized on the companion, so only one view is measured, laid out and rendered at a
         * time.
         */
        @Synchronized
        fun convertViewToBitmapDescriptorWithScale(
            view: View,
            scale: Float,
            isCorner: Boolean = false,
            radius: Float = 0F,
            forecastWidth: Float? = null,
            forecastHeight: Float? = null,
            isCircleClip: Boolean = false,
        ): BitmapDescriptor {
            // Unspecified specs let the view report its natural size. The layout call then gives
            // width and height those measured values, which the bitmap size below relies on.
            view.measure(
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // For a circle the radius is half the shorter side, using integer division: 120x80
            // gives 40, so a non-square view comes out pill-shaped. The clip is set before drawing
            // so all painting is confined to it.
            val actualRadius = if (isCircleClip) {
                minOf(view.width / 2, view.height / 2).toFloat()
            } else {
                radius
            }
            val needClip = isCircleClip || isCorner
            if (needClip && actualRadius > 0) {
                val path = Path()
                val rect = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
                path.addRoundRect(rect, actualRadius, actualRadius, Path.Direction.CW)
                canvas.clipPath(path)
            }
            view.draw(canvas)
            val actualScale = if (
                  forecastWidth != null
                && forecastHeight != null
                && forecastWidth > 0
                && forecastHeight > 0
            ) {
                // Fits the image inside the forecast box and keeps the aspect ratio: 200x100 into
                // 50x50 gives min(0.25, 0.5) = 0.25, so the result is 50x25.
                min(forecastWidth / view.measuredWidth, forecastHeight / view.measuredHeight)
            } else {
                scale
            }
            // Only a factor strictly between 0 and 1 shrinks the image. A factor of 1, a larger
            // factor or a non-positive factor keeps the full-size bitmap, so the image is never
            // enlarged.
            return if (actualScale > 0f && actualScale < 1f) {
                val targetWidth = view.measuredWidth * actualScale
                val targetHeight = view.measuredHeight * actualScale
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth.toInt(), targetHeight.toInt(), false)
                // Once the scaled copy exists, the full-size bitmap is recycled, because only the
                // copy goes into the descriptor.
                bitmap.recycle()
                BitmapDescriptorFactory.fromBitmap(scaledBitmap)
            } else {
                BitmapDescriptorFactory.fromBitmap(bitmap)
            }
        }

        /**
         * 查找给定点集中能包含所有点最小的区域
         */
        fun foundLatLngBoundsAmoungList(latLngList: List<LatLng>): LatLngBounds {
            // The sentinels start inverted so the first point sets all four limits. With an empty
            // list they pass through unchanged as the corners.
            var latMax: Double = -Double.MAX_VALUE
            var latMin: Double = Double.MAX_VALUE
            var lonMax: Double = -Double.MAX_VALUE
            var lonMin: Double = Double.MAX_VALUE
            latLngList.forEach {
                if (latMin > it.latitude) latMin = it.latitude
                if (lonMin > it.longitude) lonMin = it.longitude
                if (latMax < it.latitude) latMax = it.latitude
                if (lonMax < it.longitude) lonMax = it.longitude
            }
            val southWest = LatLng(latMin, lonMin)
            val northEast = LatLng(latMax, lonMax)
            return LatLngBounds(southWest, northEast)
        }

        /**
         * Accepts the two corners in either order: (31,119) and (30,120) become south-west
         * (30,119) and north-east (31,120).
         */
        fun getLatLngBounds(n: LatLng, s: LatLng): LatLngBounds {
            val latitudeUpperLimit = maxOf(n.latitude, s.latitude)
            val latitudeLowerLimit = minOf(n.latitude, s.latitude)

            val longitudeUpperLimit = maxOf(n.longitude, s.longitude)
            val longitudeLowerLimit = minOf(n.longitude, s.longitude)

            val northeast = LatLng(latitudeUpperLimit, longitudeUpperLimit)
            val southwest = LatLng(latitudeLowerLimit, longitudeLowerLimit)
            return LatLngBounds(southwest, northeast)
        }
    }
}

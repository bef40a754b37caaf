/*
 * Draws a round dot for a MapLocationBean. The dot shows the bean's content, an optional text size
 * and square size, and a ring tinted with labelColor. Its z index is bean.zIndex * 10 + 800.
 * zoomIn and zoomOut play a 200ms scale animation between 1 and 1.3 on the created marker.
 * isZoomIn records the scaled state and flips only when an animation ends.
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.common.DensityUtils
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.ScaleAnimation
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.MapLocationBean
import top.brimetor.cf_mapview.marker.CFViewMarker

class DotMaker(context: Context, private val bean: MapLocationBean) : CFViewMarker(
    context,
    bean.location
) {

    private val color = bean.labelColor

    init {
        // For example, zIndex 0 gives 800 and zIndex 2 gives 820.
        setIndex(bean.zIndex * 10 + 800)
    }

    @SuppressLint("SetTextI18n")
    override fun bindViewWithData(view: View) {
        val tvContent = view.findViewById<TextView>(R.id.tvContent)
        tvContent.setText(bean.content)
        // A size of 13 is left as the layout sets it. Any other value is applied in sp.
        if (bean.textSize != 13) {
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, bean.textSize.toFloat())
        }


        mRootView = view.findViewById<ViewGroup>(R.id.fl_dot)
        // A width of 0 keeps the layout's size. Any other width makes the dot a square of that
        // many dp on each side.
        if (bean.width != 0) {
            val lp = mRootView.layoutParams
            lp.width = DensityUtils.dp2px(bean.width, context)
            lp.height = DensityUtils.dp2px(bean.width, context)
            mRootView.setLayoutParams(lp)
        }

        val vInnerRing = view.findViewById<ViewGroup>(R.id.vInnerRing)
        val resources = context.resources
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_dot_ring, null)
        if (null != drawable) {
            // mutate() lets this tint stay on this marker's copy, leaving other users of the same
            // drawable resource untinted.
            val wrap = DrawableCompat.wrap(drawable).mutate()
            DrawableCompat.setTint(wrap, color.toInt())
            vInnerRing.background = wrap
        }
    }

    override fun onMarkerCreated(marker: Marker?) {
        super.onMarkerCreated(marker)
        marker?.setAnchor(0.5f, 0.5f)
    }

    override fun getLayoutRes(): Int {
        return R.layout.item_dot
    }

    override fun getMarkerTag(): String {
        return "PosMaker:" + bean.id
    }

    private lateinit var mRootView: ViewGroup
    /**
     * Until an animation ends the flag keeps its old value, so a second zoomIn within 200ms passes
     * the guard and starts the scale again.
     */
    var isZoomIn = false

    /**
     * FILL_MODE_FORWARDS keeps the marker at 1.3 after the animation. If markerInstance is null,
     * nothing plays and isZoomIn stays false.
     */
    fun zoomIn() {
        if (isZoomIn) return
        val animation: Animation = ScaleAnimation(1f, 1.3f, 1f, 1.3f)
        animation.duration = 200L //设置动画持续时间
        animation.fillMode = Animation.FILL_MODE_FORWARDS
        markerInstance?.let {
            it.setAnimation(animation)
            it.startAnimation()
            it.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart() {

                }

                override fun onAnimationEnd() {
                    isZoomIn = true
                }
            })
        }
    }

    /**
     * Reverses zoomIn by scaling from 1.3 back to 1 and clears isZoomIn when the animation ends.
     * It does nothing unless a zoomIn has finished.
     */
    fun zoomOut() {
        if (!isZoomIn) return
        val animation: Animation = ScaleAnimation(1.3f, 1f, 1.3f, 1f)
        animation.duration = 200L //设置动画持续时间
        animation.fillMode = Animation.FILL_MODE_FORWARDS
        markerInstance?.let {
            it.setAnimation(animation)
            it.startAnimation()
            it.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart() {

                }

                override fun onAnimationEnd() {
                    isZoomIn = false
                }
            })
        }
    }
}

/*
 * Renders a traffic-mode marker on the map from a TrafficBean: the base marker inflates the layout
 * from getLayoutRes, bindViewWithData looks up the child views and then drawUI fills them. One
 * color, the bean's own or a default resource when it is 0, tints the label text, the mode icon
 * and its round border. A bean with no content hides the label and its side views, and a type with
 * no matching icon hides the icon frame and switches the root to a different background. The tag
 * joins a fixed prefix with the bean id.
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.TrafficBean
import com.brimetor.chuqu.model.TrafficType
import top.brimetor.cf_mapview.marker.CFViewMarker

@SuppressLint("ResourceType")
class TrafficMarker(context: Context, var data: TrafficBean) : CFViewMarker(context, data.location) {
    init {
        setIndex(700)
    }

    private lateinit var root: ViewGroup
    private lateinit var iconFl: FrameLayout
    private lateinit var ivIcon: ImageView
    private lateinit var tvContent: TextView
    private lateinit var viewLeft: View
    private lateinit var viewRight: View
    /**
     * Must run only after bindViewWithData has assigned the lateinit views, since reading an
     * unassigned one throws. Visibility is set both ways on every call, so a rebound marker whose
     * content or type changed shows the right parts.
     */
    private fun drawUI() {
        // A color of 0 counts as unset and falls back to the default color resource.
        val color = if (data.color != 0)
            data.color
        else {
            ResourcesCompat.getColor(context.resources, R.color.color_FFCA3B, null)
        }
        val isEmpty = TextUtils.isEmpty(data.content)
        if (isEmpty) {
            tvContent.visibility = View.GONE
            viewLeft.visibility = View.GONE
            viewRight.visibility = View.GONE
        } else {
            viewLeft.visibility = View.VISIBLE
            viewRight.visibility = View.VISIBLE
            tvContent.visibility = View.VISIBLE
            tvContent.text = data.content
            tvContent.setTextColor(color)
        }
        val trafficImage = getTrafficImage()
        if (trafficImage == null) {
            iconFl.visibility = View.GONE
            root.setBackgroundResource(R.drawable.traffic_rect_bottom)
        } else {
            iconFl.visibility = View.VISIBLE
            root.setBackgroundResource(R.drawable.traffic_rect_borders)
            ivIcon.setImageDrawable(trafficImage)
            val border = ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.shape_round_white_stroke,
                null
            )
            border?.let {
                // The border is mutated before tinting so the color stays on this drawable and is
                // not shared with other users of the same resource.
                val circleDrawable = DrawableCompat.wrap(it).mutate()
                DrawableCompat.setTint(circleDrawable, color)
                iconFl.background = circleDrawable
            }
        }
    }

    /**
     * Maps the type code to one of six icons, checked in order; any other code returns null. The
     * icon is tinted with the same color rule that drawUI uses.
     */
    private fun getTrafficImage(): Drawable? {
        var image: Drawable? = null
        val type = data.type
        if (type == TrafficType.WALK.code) {
            image = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_walk_24px, null)
        } else if (type == TrafficType.BICYCLE.code) {
            image = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_bike_24px, null)
        } else if (type == TrafficType.DRIVE.code) {
            image = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_car_24px, null)
        } else if (type == TrafficType.BUS.code) {
            image = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_bus_24px, null)
        } else if (type == TrafficType.TRAIN.code) {
            image = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_train_24px, null)
        } else if (type == TrafficType.AIRPORT.code) {
            image = ResourcesCompat.getDrawable(context.resources, R.drawable.ic_flight_24px, null)
        }
        var color = ResourcesCompat.getColor(context.resources, R.color.color_FFCA3B, null)
        if (data.color != 0) {
            color = data.color
        }
        image?.let {
            val wrap = DrawableCompat.wrap(it).mutate()
            DrawableCompat.setTint(wrap, color)
        }
        return image
    }

    override fun bindViewWithData(view: View) {
        // Centers the marker view on its location; the call is skipped while no marker instance
        // exists yet.
        markerInstance?.setAnchor(0.5f, 0.5f)
        root = view.findViewById(R.id.ll_root)
        iconFl = view.findViewById(R.id.fl_iv)
        ivIcon = view.findViewById(R.id.iv_icon)
        tvContent = view.findViewById(R.id.tv_content)
        viewLeft = view.findViewById(R.id.view_left)
        viewRight = view.findViewById(R.id.view_right)
        drawUI()
    }

    override fun getLayoutRes(): Int {
        return R.layout.layout_map_traffic_marker
    }

    /**
     * An id of 42 gives traffic:42.
     */
    override fun getMarkerTag(): String {
        return "traffic:" + data.id
    }

}

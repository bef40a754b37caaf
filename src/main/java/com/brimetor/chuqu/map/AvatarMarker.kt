/*
 * Map marker that draws a MapAvatarBean as an avatar image over a tinted background, with an
 * optional text bubble. bindViewWithData looks up the views and then draws. update redraws only
 * when the bean's contentDiff reports a change. The marker tag is built from the bean's id.
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import app.common.ImageLoader
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.MapAvatarBean
import top.brimetor.cf_mapview.marker.CFViewMarker

class AvatarMarker(context: Context, data: MapAvatarBean) :
    CFViewMarker(context, data.location) {

    /**
     * Replaced by update. getMarkerTag and draw read the current value.
     */
    var data = data

    private lateinit var ivImage: ImageView
    private lateinit var ivBgImage: ImageView
    private lateinit var flContent: FrameLayout
    private lateinit var tvContent: TextView

    override fun getLayoutRes(): Int {
        return R.layout.marker_avatar
    }


    override fun getMarkerTag(): String {
        // For example, an id of 42 gives the tag "avatar:42".
        return "avatar:" + data.id
    }


    override fun bindViewWithData(view: View) {
        ivImage = view.findViewById(R.id.avatar)
        ivBgImage = view.findViewById(R.id.iv_bg)
        flContent = view.findViewById(R.id.fl_content)
        tvContent = view.findViewById(R.id.tv_content)
        draw()

    }

    /**
     * bindViewWithData must have run first, because the lateinit view fields are read here.
     */
    private fun draw() {
        val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.marker_avatar_bg, null)
        drawable?.let { wrapDrawable ->
            val wrappedDrawable = DrawableCompat.wrap(wrapDrawable).mutate()
            DrawableCompat.setTint(wrappedDrawable, data.bgColor);
            ivBgImage.setImageDrawable(wrappedDrawable)
        }
        val image = data.image
        // The first callback is empty. The trailing one calls refreshImageToMarker so the marker
        // picks up the image once the loader invokes it.
        ImageLoader.loadImage(image, ivImage, {

        }) {
            refreshImageToMarker()
        }
        // Null or empty content hides the bubble with GONE, so it takes no space in the layout.
        if (TextUtils.isEmpty(data.content)) {
            flContent.visibility = View.GONE
        } else {
            flContent.visibility = View.VISIBLE
            tvContent.text = data.content
        }
    }


    fun update(bean: MapAvatarBean) {
        // The new bean is adopted only when contentDiff is true; otherwise both the old data and
        // the drawn views stay as they are.
        if (data.contentDiff(bean)) {
            this.data = bean
            draw()
        }
    }

}

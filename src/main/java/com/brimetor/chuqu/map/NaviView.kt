/*
 * Shows a direction marker, centred on its location, whose map rotation follows the bean's degree.
 * update sets the existing marker's rotation, and setAnimation can animate a turn over 200 ms from
 * mCurrentDegree to a target angle.
 */
package com.brimetor.chuqu.map

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.animation.Animation
import com.amap.api.maps.model.animation.RotateAnimation
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.MapNavAvatarBean
import top.brimetor.cf_mapview.marker.CFViewMarker

class NaviView(context: Context, var data: MapNavAvatarBean) :
    CFViewMarker(context, data.location) {
    private lateinit var ivBgImage: ImageView
    private var mCurrentDegree = 0f

    override fun getLayoutRes(): Int {
        return R.layout.mark_navi_view
    }

    override fun bindViewWithData(view: View) {

        // Only the background image view is looked up; nothing is loaded into it here.
        ivBgImage = view.findViewById(R.id.iv_nav_bg)
    }

    override fun getMarkerTag(): String {
        return "navi_avatar:navi_" + data.id
    }

    override fun onMarkerCreated(marker: Marker?) {
        super.onMarkerCreated(marker)
        marker?.setAnchor(0.5f, 0.5f)
    }

    /**
     * The animation is attached to and started on the map marker only when markerInstance exists.
     */
    private fun setAnimation(toRotation: Float) {
        // 初始化动画
        val rotateAnimation: Animation = RotateAnimation(
            mCurrentDegree,
            toRotation
        )
        // 持续时间200毫秒
        rotateAnimation.setDuration(200)
        // 保持动画旋转后状态
        rotateAnimation.setFillMode(Animation.FILL_MODE_FORWARDS)
        markerInstance?.setAnimation(rotateAnimation)
        // 开始动画
        markerInstance?.startAnimation()
    }

    fun update(bean: MapNavAvatarBean) {
        // Only the angle is used from the bean and data is not replaced; degree 90 gives 270, and
        // degree 0 gives 360. Nothing happens before the map marker exists.
        markerInstance?.rotateAngle = 360 - bean.degree
    }
}

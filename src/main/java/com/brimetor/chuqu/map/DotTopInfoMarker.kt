/*
 * Shows an optional info bubble above a map position, drawn from one inflated layout as either an
 * image with right-hand text or a centred text alone, depending on the held PositionTopInfo. Info
 * is stored with setInfo before the view is bound, or with updateInfo afterwards, which also
 * redraws. bindViewWithData looks up the three views and runs drawUI. When the map marker is
 * created, its anchor height depends on whether an image is present. A successful image load calls
 * refreshImageToMarker.
 */
package com.brimetor.chuqu.map

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.ImageLoader
import com.amap.api.maps.model.Marker
import com.brimetor.chuqu.R
import com.brimetor.chuqu.model.MapLocationBean
import com.brimetor.chuqu.model.PositionTopInfo
import top.brimetor.cf_mapview.marker.CFViewMarker

class DotTopInfoMarker(context: Context, private val bean: MapLocationBean) :
    CFViewMarker(context, bean.location) {

    /**
     * Info drawn by drawUI; a null value, or show not true, hides all three views.
     */
    private var info: PositionTopInfo? = null

    /**
     * These stay null until bindViewWithData runs, and drawUI's image branch dereferences
     * mImageView with !!, so an info with an image must only be drawn after binding.
     */
    private var mImageView: ImageView? = null
    private var mTvRight: TextView? = null
    private var mTvCenter: TextView? = null

    override fun getLayoutRes(): Int {
        return R.layout.mark_position_top_info
    }

    init {
        // Passes 900, above the 0 used by LineMarker and the 1 and 2 used by the navigation
        // markers.
        setIndex(900)
    }

    override fun bindViewWithData(view: View) {
        mImageView = view.findViewById(R.id.ivImageC)
        mTvCenter = view.findViewById(R.id.tvCenter)
        mTvRight = view.findViewById(R.id.tvRight)
        drawUI()
    }

    override fun getMarkerTag(): String {
        return "PosMaker_top:" + bean.id
    }

    /**
     * Only stores the info without redrawing, so it takes effect when bindViewWithData later calls
     * drawUI; after binding use updateInfo.
     */
    fun setInfo(info: PositionTopInfo?) {
        this.info = info
    }

    fun updateInfo(info: PositionTopInfo?) {
        this.info = info
        drawUI()
    }

    override fun onMarkerCreated(marker: Marker?) {
        super.onMarkerCreated(marker)
        // A null info counts as having no image, giving anchor (0.5, 0.8); with an image the
        // anchor's vertical fraction moves down to 0.9 while staying horizontally centred.
        if (TextUtils.isEmpty(info?.image ?: "")) {
            marker?.setAnchor(0.5f, 0.8f)
        } else {
            marker?.setAnchor(0.5f, 0.9f)
        }
        marker?.isClickable = true
    }

    @SuppressLint("CheckResult")
    private fun drawUI() {
        val topInfo = this.info

        // The != true test covers both a null info and show == false.
        if (topInfo?.show != true) {
            mImageView?.visibility = View.GONE
            mTvRight?.visibility = View.GONE
            mTvCenter?.visibility = View.GONE
            return
        }

        if (topInfo.image.isNullOrEmpty()) {
            mImageView?.visibility = View.GONE
            mTvRight?.visibility = View.GONE
            mTvCenter?.visibility = View.VISIBLE
        }
        else {
            mImageView?.visibility = View.VISIBLE
            mTvRight?.visibility = View.VISIBLE
            mTvCenter?.visibility = View.GONE
            // An empty string is passed if image becomes null; on success the marker's image is
            // refreshed with the loaded picture.
            ImageLoader.loadRoundedImage(
                topInfo.image ?: "",
                mImageView!!,
                onSuccess = {
                    refreshImageToMarker()
                }
            )
        }
    }

}

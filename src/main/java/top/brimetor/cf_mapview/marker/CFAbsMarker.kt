/*
 * Base for one map overlay, a marker or a polyline, whose subclass supplies the creation options,
 * the tag and the update logic. notifyUpdate is the single entry point. On its first call it goes
 * through installMarker, which builds the options, adds the overlay to the AMap and fires
 * onMarkerCreated. Later calls go to onMarkerUpdate. markerInstance and isInstalled carry the
 * state between these steps, and remove resets both so that the next notifyUpdate installs a fresh
 * overlay.
 */
package top.brimetor.cf_mapview.marker

import android.content.Context
import vallator.CfLogger
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BaseOptions
import com.amap.api.maps.model.BaseOverlay
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions

/**
 * 描述 自定义marker基类,
 * 可以在 [CFAbsMarker] 中子类定义自己想要的数据,供给 [notifyUpdate] 里面用
 */
abstract class CFAbsMarker<V : BaseOverlay, V0 : BaseOptions>(protected val context: Context) {
    var markerInstance: V? = null
    /**
     * Set to true only after an overlay has been added. If onCreateMarkOption returns null this
     * stays false, so the next notifyUpdate tries to install again.
     */
    var isInstalled = false
    protected var zIndex = 0
    
    /**
     * 用于通信
     *
     * @return tag
     */
    abstract fun getMarkerTag(): String
    
    fun setIndex(zIndex: Int) {
        this.zIndex = zIndex
    }
    
    /**
     * 创建maker 配置
     *
     * @return Option
     */
    abstract fun onCreateMarkOption(): V0?
    
    /**
     * Method called when the overlay has been created and attached to the map
     * */
    open fun onMarkerCreated(overlay: V?) {}
    
    open fun installMarker(map: AMap) {
        if (markerInstance == null) {
            val markerOption = onCreateMarkOption() ?: return
            // Only MarkerOptions and PolylineOptions are mapped to an overlay; any other options
            // type ends in NotImplementedError before isInstalled is set.
            if (markerOption is MarkerOptions) {
                markerInstance = map.addMarker(markerOption) as V
            } else if (markerOption is PolylineOptions) {
                markerInstance = map.addPolyline(markerOption) as V
            } else {
                throw NotImplementedError("not implement marker type")
            }
            isInstalled = true
            onMarkerCreated(markerInstance)
        } else {
            CfLogger.getInstance().logTagged("AbsMarker", "已经初始化了不能再创建了")
        }
    }
    
    /**
     * 更新
     * */
    abstract fun onMarkerUpdate()
    
    open fun notifyUpdate(map: AMap) {
        if (!isInstalled) {
            installMarker(map)
        } else {
            onMarkerUpdate()
        }
    }
    
    protected open fun onDestroy() {
        markerInstance?.apply {
            when (this) {
                is Marker -> {
                    this.remove()
                }
                is Polyline -> {
                    this.remove()
                }
            }
            markerInstance = null
        }
    }
    
    fun remove() {
        if (!isInstalled) {
            return
        }
        onDestroy()
        isInstalled = false
    }
    
}

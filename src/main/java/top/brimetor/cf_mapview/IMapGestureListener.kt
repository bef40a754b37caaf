/*
 * Callback contract for map touch gestures. Taps and presses report x and y floats, scrolls report
 * distances and flings report velocities, onMapStable takes no arguments, and getListenerTag
 * returns a string per listener.
 */
package top.brimetor.cf_mapview

interface IMapGestureListener {

    fun getListenerTag(): String

    /**
     * 地图间断触摸
     */
    fun onUp(x: Float, y: Float)

    /**
     * 地图触摸
     */
    fun onDown(x: Float, y: Float)

    /**
     * 地图稳定
     */
    fun onMapStable()

    /**
     * 地图滚动
     */
    fun onScroll(distanceX: Float, distanceY: Float)

    /**
     * 地图飞滚
     */
    fun onFling(velocityX: Float, velocityY: Float)

    /**
     * 地图单击
     */
    fun onSingleTap(x: Float, y: Float)

    /**
     * 地图双击
     */
    fun onDoubleTap(x: Float, y: Float)

    /**
     * 地图长按
     */
    fun onLongPress(x: Float, y: Float)
}

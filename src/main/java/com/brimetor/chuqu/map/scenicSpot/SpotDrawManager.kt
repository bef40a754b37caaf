/*
 * Keeps the full list of scenic spot data and shows on an AMap only the spots inside the visible
 * region, fading markers in when they are added and out before they are removed. Camera moves and
 * data changes call assignSpots, which queues one CALCULATE_CLUSTER on the "calculater" thread.
 * There calculateSpots compares the in-bounds spots with visibleMarkersData and posts the add and
 * remove lists to the "addSpotMarker" thread, where addSpotsToMap builds or fades the markers.
 * Selection follows the same path: changeSpotSelect queues CALCULATE_SINGLE_CLUSTER,
 * signMarkerSelect updates the data, and UPDATE_SINGLE_CLUSTER redraws each changed marker.
 * onAttach must run first, since both handlers are null until then.
 */
package com.brimetor.chuqu.map.scenicSpot

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import app.common.LogUtils
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.Animation
import com.brimetor.chuqu.model.ScenicSpotData
import top.brimetor.cf_mapview.CFBaseMapLayer
import top.brimetor.cf_mapview.IMapCameraChangeListener
import java.util.concurrent.CopyOnWriteArrayList

class SpotDrawManager : IMapCameraChangeListener {
    private val TAG = "SpotDrawManager"

    private var mAMap: AMap? = null
    private var mLayer: CFBaseMapLayer? = null

    // The lists are read on the UI, "calculater" and "addSpotMarker" threads while another of them
    // changes them, so each read walks a copy of the list as it stood.
    private val spotInfoData: MutableList<ScenicSpotData> = CopyOnWriteArrayList()// 所有景点数据
    private val visibleMarkersData: MutableList<ScenicSpotData> = CopyOnWriteArrayList() // 当前可视marker对应的数据
    private val mAddMarkers: CopyOnWriteArrayList<SpotMarker> = CopyOnWriteArrayList() // 当前在地图上 Marker
    /**
     * One fade-in instance is shared by every marker that addSpotsToMap adds.
     */
    private val mADDAnimation: AlphaAnimation = AlphaAnimation(0f, 1f)

    private val mMarkerHandlerThread = HandlerThread("addSpotMarker")
    private var mMarkerHandler: Handler? = null

    private val mSignThread = HandlerThread("calculater")
    private var mSignHandler: Handler? = null

    /**
     * Set by assignSpots and onDetach, cleared at the start of calculateSpots, and checked during
     * its scan so that a pass replaced by a newer request stops early.
     */
    private var mIsCanceled = false

    /**
     * ADD_CLUSTER_LIST and UPDATE_SINGLE_CLUSTER are codes for MarkerHandler, and the CALCULATE_
     * codes are for SignHandler. The values overlap because each pair goes to a different handler.
     */
    companion object {
        const val ADD_CLUSTER_LIST: Int = 0
        const val UPDATE_SINGLE_CLUSTER: Int = 1

        const val CALCULATE_CLUSTER: Int = 0
        const val CALCULATE_SINGLE_CLUSTER: Int = 1
    }

    /**
     * Replaces all data instead of appending to it, and the map then catches up asynchronously
     * through a recalculation.
     */
    fun addSpots(items: MutableList<ScenicSpotData>) {
        spotInfoData.clear()
        spotInfoData.addAll(items)
        assignSpots() // 数据改动后重新计算聚合
    }

    // 重计算显示的数据
    fun calculateSpots() {
        // Runs on the "calculater" thread. assignSpots sets the flag and this line clears it, so a
        // newer request aborts this pass during the scan or before visibleMarkersData changes; once
        // it has changed, the result is always posted.
        mIsCanceled = false
        val map = mAMap ?: return
        val spotsInBounds = ArrayList<ScenicSpotData>()
        // Bounds are read once per pass, so a camera move during the scan is handled by the next
        // queued pass.
        val bounds = map.projection.visibleRegion.latLngBounds
        for (item in spotInfoData) {
            if (mIsCanceled) {
                return
            }

            val contains = bounds.contains(LatLng(item.lat, item.lng))
            if (contains) {
                spotsInBounds.add(item)
            }
        }

        val addList: MutableList<ScenicSpotData> = arrayListOf()
        val removeList: MutableList<ScenicSpotData> = arrayListOf()

        LogUtils.logInfo(TAG, "重新计算可见数据点：${spotsInBounds.size},${spotsInBounds.map { it.placeName }.joinToString(",") }")
        LogUtils.logInfo(TAG, "重新计算可见数据点，之前 visibleMarkersData：${visibleMarkersData.size},${visibleMarkersData.map { it.placeName }.joinToString(",") }")

        if (mIsCanceled) return
        // Walks a snapshot, so removing from visibleMarkersData inside the loop does not change
        // what is walked. Example: visible [A, B] and in bounds [B, C] give removeList [A], then
        // the loop below adds C, leaving [B, C].
        for ((_, value) in visibleMarkersData.toList().withIndex()) {
            val second = spotsInBounds.lastOrNull { it.id == value.id }
            if (second == null) {
                removeList.add(value.copy())
                visibleMarkersData.remove(value)
            }
        }

        LogUtils.logInfo(TAG, "重新计算可见数据点，去掉移除 removeList：${removeList.size},${removeList.map { it.placeName }.joinToString(",") }")

        for ((_, value) in spotsInBounds.withIndex()) {
            // Entries match by id, not by equality, so a spot whose other fields changed keeps its
            // existing marker.
            val second = visibleMarkersData.lastOrNull { it.id == value.id }
            if (second == null) {
                addList.add(value)
                visibleMarkersData.add(value)
            }
        }
        LogUtils.logInfo(TAG, "重新计算可见数据点，添加新增 addList：${addList.size},${addList.map { it.placeName }.joinToString(",") }")
        // addSpotsToMap reads the keys "add" and "remove", and toMutableList hands it new lists.
        val addClusterMessage = mapOf("add" to addList.toMutableList(), "remove" to removeList.toMutableList())

        // 计算后数据更新到 marker上
        val obtain = Message.obtain()
        obtain.what = ADD_CLUSTER_LIST
        obtain.obj = addClusterMessage
        mMarkerHandler?.sendMessage(obtain)
    }

    // 将计算后的数据在地图上添加、清除
    fun addSpotsToMap(data: Map<String, List<ScenicSpotData>>) {
        // A missing key counts as an empty list, so a map with only "add" still works.
        val removeIds = (data["remove"] ?: arrayListOf()).map { it.id }
        val removeMarker = arrayListOf<SpotMarker>()
        for (markerData in mAddMarkers.toList()) {
            if (removeIds.contains(markerData.data.id)) {
                removeMarker.add(markerData)
                mAddMarkers.remove(markerData)
            }
        }
        // Removed markers leave mAddMarkers at once, so taps and updates stop finding them. They
        // stay drawn until MyAnimationListener removes them when the fade ends.
        val disappearAnimation = AlphaAnimation(1f, 0f)
        for (marker in removeMarker) {
            marker.setAnimation(disappearAnimation)
            marker.setAnimationListener(MyAnimationListener(marker))
            marker.startAnimation()
        }

        val shouldAddMarker = data["add"]
        shouldAddMarker?.forEach { addSingleClusterToMap(it) }
        LogUtils.logInfo(TAG, "当前显示：" + mAddMarkers.size + ")")
    }

    // 在地图上添加 Marker
    private fun addSingleClusterToMap(clusterItem: ScenicSpotData) {
        // When no marker can be built, nothing goes into mAddMarkers for this spot.
        buildScenicSpotInfoMarker(clusterItem)?.let {
            it.setAnimation(mADDAnimation)
            it.startAnimation()
            mAddMarkers.add(it)
        }
    }

    /**
     * Empties the data, so the next pass finds nothing in bounds and fades out every visible
     * marker.
     */
    fun clearSpots() {
        spotInfoData.clear()
        assignSpots() // 数据改动后重新计算聚合
    }

    private fun assignSpots() {

        // 地图操作可能会执行很快，这里打断上一次的计算
        mIsCanceled = true

        mSignHandler?.let {
            // Dropping the queued request before sending keeps at most one pass pending, so rapid
            // camera moves collapse into a single calculation.
            it.removeMessages(CALCULATE_CLUSTER)
            it.sendEmptyMessage(CALCULATE_CLUSTER)
        }

    }


    /**
     * Only schedules work and returns without touching any marker.
     */
    override fun onCameraChanged(cameraPosition: CameraPosition) {
        LogUtils.logInfo(TAG, "onCameraChanged")
        assignSpots() // 视野变化后重新计算
    }

    // 更新自身数据标记信息
    fun signMarkerSelect(markerId: String, select: Boolean) {
        LogUtils.logInfo(TAG, "signMarkerSelect:$markerId,select:$select")
        // 更新数据、更新可见数据、更新可见Marker
        if (select) {
            val indexOfFirst = spotInfoData.indexOfFirst { it.id == markerId }
            if (indexOfFirst >= 0) {
                // 更新 infoData
                if (spotInfoData[indexOfFirst].isSelect == false) {
                    updateDataSelectState(markerId, true, indexOfFirst)
                    sendUpdateMarkerMessage(spotInfoData[indexOfFirst].id)
                }

                // 去掉其他所有被选中的数据
                if (spotInfoData[indexOfFirst].multiSelect == false) {
                    // Example: A (single) and B (multiSelect) are selected. Selecting C (single)
                    // deselects A and leaves B, so at most one selected spot lacks multiSelect.
                    for ((index, spotData) in spotInfoData.withIndex()) {
                        if (spotData.isSelect && spotData.multiSelect == false && spotData.id != markerId) {
                            updateDataSelectState(spotData.id, false, index)
                            sendUpdateMarkerMessage(spotData.id)
                        }
                    }
                }
            }
        } else {
            updateDataSelectState(markerId, false)
            sendUpdateMarkerMessage(markerId)
        }
    }

    // 更新单个
    private fun updateDataSelectState(markerId: String, state: Boolean, index: Int = -1) {
        // A non-negative index is used as given, and -1 means the index is looked up by id.
        val tempIndex = if (index < 0) spotInfoData.indexOfFirst { it.id == markerId } else index
        if (tempIndex >= 0) {
            // Sets the flag in all three places that hold this spot, so the later redraw on the
            // marker thread reads the new state.
            spotInfoData[tempIndex].isSelect = state

            visibleMarkersData.forEach {
                if (it.id == markerId) {
                    it.isSelect = state
                }
            }

            mAddMarkers.forEachIndexed { markerIndex, spotMarker ->
                if (spotMarker.data.id == markerId) {
                    spotMarker.changeSelectState(state)
                }
            }
        }
    }

    /**
     * Redraws run on the "addSpotMarker" thread, in order after any add or remove already queued
     * there.
     */
    private fun sendUpdateMarkerMessage(markerId: String) {
        val updateMessage = Message.obtain()
        updateMessage.what = UPDATE_SINGLE_CLUSTER
        updateMessage.obj = markerId
        mMarkerHandler?.sendMessage(updateMessage)
    }

    // 更新单个显示信息
    fun updateSingleSpotMarker(markerId: String) {
        LogUtils.logInfo(TAG, "updateSingleSpotMarker:$markerId")

        // Redraws only when the spot is in visibleMarkersData and also has a marker on the map;
        // otherwise the call does nothing.
        val dataById = visibleMarkersData.firstOrNull { it.id == markerId }
        val spotMarker = mAddMarkers.lastOrNull { it.data.id == markerId }
        if (spotMarker != null && dataById != null) {
            LogUtils.logInfo(TAG, "updateMarker:$markerId,select:" + spotMarker.data.isSelect)
            mLayer?.let {
                spotMarker.updateMarker(it)
            }
        }
    }

    /**
     * A HandlerThread throws if it is started a second time, so this method can run only once per
     * instance.
     */
    fun onAttach(aMap: AMap, layer: CFBaseMapLayer?) {
        mAMap = aMap
        mLayer = layer
        mMarkerHandlerThread.start()
        mSignThread.start()
        mMarkerHandler = MarkerHandler(mMarkerHandlerThread.looper)
        mSignHandler = SignHandler(mSignThread.looper)
    }

    inner class MarkerHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(message: Message) {
            when (message.what) {
                // The map holds the lists built by calculateSpots, and the cast to it is
                // unchecked.
                ADD_CLUSTER_LIST -> addSpotsToMap(message.obj as Map<String, MutableList<ScenicSpotData>>)
                UPDATE_SINGLE_CLUSTER -> {
                    val obj = message.obj as String?
                    obj?.let { updateSingleSpotMarker(obj) }
                }
            }
        }
    }

    inner class SignHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(message: Message) {
            when (message.what) {
                CALCULATE_CLUSTER -> calculateSpots()

                CALCULATE_SINGLE_CLUSTER -> {
                    // Expects exactly two pairs, id first and then select, as changeSpotSelect
                    // builds them. A list of any other size is ignored.
                    val param = message.obj as
                            MutableList<Pair<String, String>>
                    try {
                        if(param.size == 2){
                            val id = param[0].second
                            val select = param[1].second

                            // Selection runs on the "calculater" thread after any recalculation
                            // already queued there.
                            signMarkerSelect(id, LogUtils.isTrue(select))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        LogUtils.logInfo(TAG, "udpate select fail param error " + e.message)
                    }
                }
            }
        }

    }

    /**
     * Does nothing before onAttach, when there is no handler. The select flag is carried as text
     * inside the pair list.
     */
    fun changeSpotSelect(markerId: String, select: Boolean) {
        LogUtils.logInfo(TAG, "changeSpotSelect:$markerId,select:$select")
        val mSignHandler = mSignHandler ?: return
        val param = mutableListOf<Pair<String, String>>()
        param.add(Pair("id", markerId))
        param.add(Pair("select", select.toString()))

        val updateMessage = Message.obtain()
        updateMessage.what = CALCULATE_SINGLE_CLUSTER
        updateMessage.obj = param
        mSignHandler.sendMessage(updateMessage)
    }

    // 清除所有 当前 marker的 Select
    fun clearMarkersSelect() {
        LogUtils.logInfo(TAG, "clearMarkersSelect")
        // Each deselect is queued on its own, and the flags change only when the "calculater"
        // thread handles it.
        for (spotData in spotInfoData) {
            if (spotData.isSelect) {
                changeSpotSelect(spotData.id, false)
            }
        }
    }

    // 判断是否点击在 Marker上
    fun onScreenTap(tapX: Float, tapY: Float): String? {
        LogUtils.logInfo(TAG, "onScreenTap")

        val map = mAMap ?: return null

        // The last match wins, so the most recently added marker wins where areas overlap. Only the
        // info marker's area is tested.
        val selectMarker = mAddMarkers.filter { marker ->
            val convertToLayoutPoint = map.projection.toScreenLocation(LatLng(marker.location.latitude, marker.location.longitude))
            marker.isClickableArea(convertToLayoutPoint.x, convertToLayoutPoint.y, tapX, tapY)
        }.lastOrNull()

        // A multiSelect spot toggles. A single spot that is already selected stays selected, and
        // an unselected one clears all the others before it is selected. The id is returned in
        // every one of these cases.
        if (selectMarker != null) {
            if (selectMarker.data.multiSelect) {
                changeSpotSelect(selectMarker.data.id, selectMarker.data.isSelect == false)
            } else {
                if (selectMarker.data.isSelect == false) {
                    // These deselects are queued before the select below, so they run first on the
                    // same thread.
                    clearMarkersSelect()
                    changeSpotSelect(selectMarker.data.id, true) // 更新单个
                }
            }

            return selectMarker.data.id
        }

        return null
    }

    // 删除逻辑
    inner class MyAnimationListener(private val mRemoveMarker: SpotMarker) : Animation.AnimationListener {
        override fun onAnimationStart() {

        }

        /**
         * Both map markers are removed only after the fade-out finishes.
         */
        override fun onAnimationEnd() {
            mRemoveMarker.remove()
        }
    }

    fun onDetach() {
        // Stops a running pass at its next check.
        mIsCanceled = true

        mAMap = null
        mLayer = null

        mMarkerHandlerThread.quit()
        mSignThread.quit()
        mMarkerHandler?.removeCallbacksAndMessages(null)
        mSignHandler?.removeCallbacksAndMessages(null)

        // Markers still on the map are removed at once, without a fade.
        mAddMarkers.forEach { it -> it.remove() }
        mAddMarkers.clear()
    }


    // InfoMarker
    private fun buildScenicSpotInfoMarker(spotData: ScenicSpotData): SpotMarker? {
        // Returns null until onAttach supplies a layer that has a map controller.
        val layer = mLayer ?: return null
        val mapController = layer.mapController ?: return null
        val context = mapController.mContext
        val infoMarker = SpotMarker(context, spotData)
        // The marker is drawn through the layer before the caller starts its fade-in.
        infoMarker.updateMarker(layer)
        return infoMarker
    }
}

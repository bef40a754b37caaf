/*
 * Connects an AMap map view to a Flutter method channel named after the view id. Incoming calls
 * are answered directly for the location display, or passed to the registered map layers, which
 * are created at construction from manifest meta-data. Outgoing events report touches, map moves,
 * bounds changes, map load and marker clicks. A shared changeReason flag ties the two flows
 * together: scroll and fling set it, and onCameraChangeFinish reads it and then resets it. The
 * extension functions at the end turn LatLng, LatLngBounds and Bundle values into maps that can be
 * sent over the channel.
 */
@file:JvmName("CFMapControllerKt")

package top.brimetor.cf_mapview

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import com.brimetor.chuqu.R
import vallator.CfLogger
import com.amap.api.maps.AMap
import com.amap.api.maps.model.AMapGestureListener
import com.amap.api.maps.model.BaseOptions
import com.amap.api.maps.model.BaseOverlay
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.UrlTileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import top.brimetor.cf_mapview.marker.CFAbsMarker

/**
 * The class is itself the channel handler and each AMap listener, so one instance receives marker,
 * touch, camera and load callbacks. The map property always reads through cfMapView, so its map
 * view must exist before construction.
 */
class CFMapController(
    val mContext: Context,
    id: Int,
    messenger: BinaryMessenger,
    val cfMapView: CFMapView,
    private val creationParams: Any?
) : MethodChannel.MethodCallHandler, AMap.OnMarkerClickListener, AMap.OnCameraChangeListener,
    AMap.OnMapTouchListener, AMap.OnMapLoadedListener {
    /**
     * Holds the latest touch event. It is only written, in onTouch.
     */
    private var currentAction: MotionEvent? = null
    private var mapLyrs: String? = "m"
    private val googleMapLyrsUrl: String = "https://gac-geo.googlecnapps.cn/maps/vt?lyrs="

    private val mLayers = mutableListOf<CFBaseMapLayer>()
    private var mCFMapGestureListenerList: MutableList<IMapGestureListener>? = mutableListOf()

    private var mCameraChangeListenerList: MutableList<IMapCameraChangeListener>? = mutableListOf()
    val channel: MethodChannel

    /**
     * Order matters here. mLayers is declared above this block, so it exists when removeAllLayers
     * and addAllLayer run. Properties declared below this block (the tile providers and the
     * change-reason fields) are not yet initialized while it runs.
     */
    init {
        setMapGestureListener()
        channel = MethodChannel(messenger, "cf_map?id=$id")
        channel.setMethodCallHandler(this)
        removeAllLayers()
        addAllLayer()
        map.setOnMarkerClickListener(this)
        map.setOnMapTouchListener(this)
        map.setOnCameraChangeListener(this)
        map.addOnMapLoadedListener(this)
    }


    /**
     * Builds each tile address from googleMapLyrsUrl, mapLyrs and the tile position. For example,
     * x=3, y=5, zoom=4 appends &x=3&y=5&z=4. When mapLyrs is not "m", it returns early with the
     * same fallback used when building the URL throws.
     */
    private val tileProvider = object : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            return try {
                if (mapLyrs != "m") {
                    return URL("")
                }
                val url = googleMapLyrsUrl + mapLyrs + "&x=" + x + "&y=" + y + "&z=" + zoom
                URL(url)
            } catch (e: Exception) {
                CfLogger.getInstance().logTagged(TAG, "海外URL解析失败：${e.message}")
                return URL("")
            }
        }
    }



    /**
     * Works like tileProvider, but only builds a real address while mapLyrs equals "s,m".
     */
    private val satelliteProvider = object : UrlTileProvider(256, 256) {
        override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
            return try {
                if (mapLyrs != "s,m") {
                    return URL("")
                }
                val url = googleMapLyrsUrl + mapLyrs + "&x=" + x + "&y=" + y + "&z=" + zoom
                URL(url)
            } catch (e: Exception) {
                CfLogger.getInstance().logTagged(TAG, "海外URL解析失败：${e.message}")
                return URL("")
            }
        }
    }


    // Instantiates every layer class registered in the manifest meta-data with the value "mapLayerInitiator"
    private fun addAllLayer() {
        val packageManager: PackageManager = mContext.getPackageManager()
        val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
            mContext.getPackageName(),
            PackageManager.GET_META_DATA
        )

        val metaData: Bundle = applicationInfo.metaData
        metaData.keySet().forEach { key ->
            val value = metaData[key]
            if (value is String) {
                // Each meta-data key is treated as a class name, and the value is matched ignoring
                // case. The class must extend CFBaseMapLayer and have a no-argument constructor. A
                // failing class is logged and skipped, and the remaining keys are still processed.
                if (value.equals("mapLayerInitiator", true)) {
                    runCatching {
                        Class.forName(key)
                            .asSubclass(CFBaseMapLayer::class.java).newInstance().also {
                                it.mapController = this
                            }.let {
                                addMapLayer(it)
                            }
                    }.onFailure {
                        Log.e("CFMapController", "init layer failed with ", it)
                    }
                }
            }
        }
    }

    private fun callMapMoveEvent() {
        // Sends the event from the main thread through a coroutine rather than calling the channel
        // directly from the gesture callback.
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod("event:onMapMove", null)
        }
    }

    private fun onBoundsChanged() {
        val mapBounds = map.projection.visibleRegion.latLngBounds;
        val dataMap = mapBounds.toMap()
        // This is true only if a scroll or fling happened since the last camera change finished,
        // because onCameraChangeFinish resets the flag after calling this method.
        val gesture = changeReason == mGestureChange
        dataMap["gesture"] = gesture
        channel.invokeMethod("event:onBoundsChanged", dataMap)
    }

    private fun removeAllLayers() {
        for (mLayer in mLayers) {
            mLayer.layerWillRemove();
        }
        mLayers.clear()
    }

    /**
     * Forwards every AMap gesture to all registered gesture listeners. Scroll and fling also send
     * event:onMapMove, but only once per movement: the first one sets changeReason, and later ones
     * are ignored until onCameraChangeFinish sets it back to mUnknownChange.
     */
    private fun setMapGestureListener() {
        map.setAMapGestureListener(object : AMapGestureListener {
            override fun onDoubleTap(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onDoubleTap(x, y)
                }
            }

            override fun onDown(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onDown(x, y)
                }
            }

            override fun onFling(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onFling(x, y)
                }

                if (changeReason != mGestureChange) {
                    callMapMoveEvent()
                    changeReason = mGestureChange
                }
            }

            override fun onLongPress(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onLongPress(x, y)
                }
            }

            override fun onMapStable() {
                mCFMapGestureListenerList?.forEach {
                    it.onMapStable()
                }
            }

            override fun onScroll(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onScroll(x, y)
                }

                if (changeReason != mGestureChange) {
                    callMapMoveEvent()
                    changeReason = mGestureChange
                }
            }

            override fun onSingleTap(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onSingleTap(x, y)
                }
            }

            override fun onUp(x: Float, y: Float) {
                mCFMapGestureListenerList?.forEach {
                    it.onUp(x, y)
                }
            }
        })
    }

    /**
     * Listeners are identified by their tag. A second listener with an existing tag is rejected
     * with a log message, and the old one is not replaced.
     */
    fun addCFMapGestureListener(listener: IMapGestureListener) {
        for (i in 0 until (mCFMapGestureListenerList?.size ?: 0)) {
            if (mCFMapGestureListenerList?.get(i)?.getListenerTag() == listener.getListenerTag()) {
                CfLogger.getInstance()
                    .logTagged(TAG, "已存在当前tag的listener 请先移除后再添加")

                return
            }
        }
        mCFMapGestureListenerList?.add(listener)
    }

    /**
     * There is no duplicate check, so adding the same listener twice means it is notified twice
     * per camera change.
     */
    fun addCameraChangeListener(listener: IMapCameraChangeListener) {
        mCameraChangeListenerList?.add(listener)
    }


    /**
     * Layer keys must be unique. layerDidAdd is called only when the layer is actually stored, so
     * a rejected duplicate never sees that callback.
     */
    fun addMapLayer(layer: CFBaseMapLayer) {
        var isExisted = false;
        mLayers.forEach {
            if (it.getLayerKey() == layer.getLayerKey()) {
                CfLogger.getInstance().logTagged(TAG, "${layer.getLayerKey()}已经存在，添加失败")
                isExisted = true;
            }
        }

        if (!isExisted) {
            mLayers.add(layer);
            layer.layerDidAdd();

        }
    }

    fun <V : BaseOverlay, V1 : BaseOptions> addMarker(marker: CFAbsMarker<V, V1>) {
        cfMapView.addMarker(marker)
    }

    val map: AMap
        get() = cfMapView.mapView.map

    /**
     * Returns the first layer whose key matches, or null if there is none.
     */
    fun getMapLayer(layerKey: String): CFBaseMapLayer? {
        mLayers.forEach {
            if (it.getLayerKey() == layerKey) {
                return it
            }
        }

        return null

    }

    fun notifyClickMarker(map: Map<String, Any?>?) {
        channel.invokeMethod("event:click_marker", map)
    }

    override fun onCameraChange(cameraPosition: CameraPosition) {
    }

    /**
     * The bounds are sent while changeReason still reflects the finished movement. Only after that
     * is it reset for the next one. Camera listeners are called last.
     */
    override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
        onBoundsChanged()
        changeReason = mUnknownChange

        mCameraChangeListenerList?.forEach {
            it.onCameraChanged(cameraPosition)
        }
    }

    override fun onMapLoaded() {
        GlobalScope.launch(Dispatchers.Main) {
            channel.invokeMethod("event:onMapLoaded", null)
        }
    }

    override fun onMarkerClick(marker: Marker?): Boolean {
        // Markers that are null, not clickable, or have no attached object are not offered to any
        // layer.
        if (marker == null || !marker.isClickable || marker.`object` == null) {
            return false
        }

        // Layers are asked in insertion order. The first one that returns true claims the click,
        // and the rest are not asked.
        mLayers.forEach {
            if (it.onMarkerClick(marker)) {
                return true;
            }
        }

        return false;
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        Log.i("cyber", "on method call:" + call.method)
        if (call.method == "showSelfLocationWithDefaultIcon") {
            // The argument must be a Boolean. Anything else throws a ClassCastException from this
            // cast.
            val show = call.arguments as Boolean
            if (show) {

                map.isMyLocationEnabled = true
                val style = MyLocationStyle()
                style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.gps_point))
                // An alpha of 0 in Color.argb makes both the accuracy ring and its fill fully
                // transparent, so only the icon shows.
                style.strokeColor(Color.argb(0, 3, 145, 255))
                style.radiusFillColor(Color.argb(0, 0, 0, 180))
                style.strokeWidth(0f)
                // The location follows the device without moving the camera to center on it.
                style.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW_NO_CENTER)
                map.myLocationStyle = style
            } else {
                map.isMyLocationEnabled = false
            }
            result.success(true)
        } else {
            // The first layer that handles the method wins; otherwise answer with true
            var calledFlag = false;
            // Every layer is visited, but layerCalled runs only until one returns true. For
            // example, if layers A and B both list the method and A returns false, B is tried
            // next. If B returns true, no default reply is sent.
            mLayers.forEach {
                if (it.getMethodsList().contains(call.method)) {
                    if (!calledFlag) {
                        calledFlag = it.layerCalled(
                            call.method,
                            call.arguments,
                            result
                        );
                    }
                }

            }
            if (!calledFlag) {
                result.success(true)
            }
        }

    }

    override fun onTouch(motionEvent: MotionEvent) {
        // Only ACTION_DOWN is reported to Flutter. Other actions just update currentAction.
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            channel.invokeMethod("event:onMapTouch", null)
        }
        currentAction = motionEvent
    }

    /**
     * Removal matches by tag, not by identity, and only the first matching entry is removed.
     */
    fun removeCFMapGestureListener(listener: IMapGestureListener) {
        for (i in 0 until (mCFMapGestureListenerList?.size ?: 0)) {
            if (mCFMapGestureListenerList?.get(i)?.getListenerTag() == listener.getListenerTag()) {
                mCFMapGestureListenerList?.removeAt(i)
                return
            }

        }
    }

    fun removeCameraChangeListener(listener: IMapCameraChangeListener) {
        mCameraChangeListenerList?.remove(listener)
    }

    /**
     * Calls layerWillRemove on every layer with the same key, then removes them all. It returns
     * true if at least one layer matched.
     */
    fun removeLayer(layer: CFBaseMapLayer): Boolean {
        var isRemoved = false
        mLayers.forEach {
            if (it.getLayerKey() == layer.getLayerKey()) {
                it.layerWillRemove()
                isRemoved = true
            }
        }
        mLayers.removeAll { it.getLayerKey() == layer.getLayerKey() }

        return isRemoved
    }

    /**
     * Works the same way as the overload above, but compares against the given key string.
     */
    fun removeLayer(tagString: String): Boolean {
        var isRemoved = false
        mLayers.forEach {
            if (it.getLayerKey() == tagString) {
                it.layerWillRemove()
                isRemoved = true
            }
        }
        mLayers.removeAll { it.getLayerKey() == tagString }

        return isRemoved
    }


    companion object {
        const val TAG = "MapController"
    }

    /**
     * Flag values for changeReason. Scroll and fling set it to mGestureChange, and each finished
     * camera change sets it back to mUnknownChange.
     */
    private val mGestureChange = 0x1

    private val mUnknownChange = 0x2

    private var changeReason = mUnknownChange

}

/**
 * Produces the latitude/longitude pair used inside every position sent over the channel.
 */
fun LatLng.toMap(): Map<String, Double> {
    return mapOf(
        "latitude" to latitude,
        "longitude" to longitude
    )
}

/**
 * The center is computed by CFMapUtil from the two corners. The map is mutable so that
 * onBoundsChanged can add the gesture entry.
 */
fun LatLngBounds.toMap(): MutableMap<String, Any> {
    return mutableMapOf(
        "northeast" to this.northeast.toMap(),
        "southwest" to this.southwest.toMap(),
        "center" to CFMapUtil.instance.centerCoordinateForTwo(this.northeast, this.southwest).toMap()
    )
}

/**
 * A null Bundle gives an empty map, and keys whose values are null are dropped, so the result
 * holds only non-null values.
 */
fun Bundle?.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    this ?: return emptyMap()

    this.keySet().forEach {
        val obj = this[it]
        if (obj!=null){
            map[it] = obj
        }
    }

    return map
}

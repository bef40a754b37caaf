/*
 * Flutter platform view wrapping an AMap TextureMapView. Construction applies zoom and UI settings
 * from the creation arguments, creates the controller, and subscribes to the host activity's
 * lifecycle so the map receives create, pause, resume and destroy calls. Overlays go in through
 * addMarker, and dispose tears down the observer, the controller and the map.
 */
package top.brimetor.cf_mapview

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BaseOptions
import com.amap.api.maps.model.BaseOverlay
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView

import top.brimetor.cf_mapview.marker.CFAbsMarker

class CFMapView(
  private val mContext: Context,
  viewId: Int,
  args: Any?,
  messenger: BinaryMessenger,
  lifecycleGetter: IActivityLifecycleGetter
) : PlatformView, DefaultLifecycleObserver {

  val mapView: TextureMapView = TextureMapView(mContext)
  private var controller: CFMapController? = null
  private var lifecycle: Lifecycle? = null// flutter activity 的生命周期对象

  init {
    configMapView(args)
    controller = CFMapController(mContext, viewId, messenger, this, args)
    this.lifecycle = lifecycleGetter.lifeCycle
    // The observer is added last. On registration androidx replays events up to the current state,
    // and that replay is what triggers mapView.onCreate. With a null lifecycle the map gets no
    // lifecycle calls at all.
    lifecycle?.addObserver(this)
  }

  private fun configMapView(args: Any?) {
    val map = mapView.map ?: return
    if (args is Map<*, *> && args["zoom"] != null) {
      var zoom = 12f
      try {
        // A zoom that is not an Int, such as a Double from Dart, throws here and leaves the
        // default of 12.
        zoom = args["zoom"] as Int * 1f
      } catch (_: Exception) {
      }
      mapView.map.animateCamera(CameraUpdateFactory.zoomTo(zoom))
    }
    val uiSettings = map.uiSettings
    // 指南针
    uiSettings.isCompassEnabled = false
    // 路况
    map.isTrafficEnabled = false
    // 旋转
    uiSettings.isRotateGesturesEnabled = false
    // 定位按钮
    uiSettings.isMyLocationButtonEnabled = false
    // 缩放按钮
    uiSettings.isZoomControlsEnabled = false
    // 比例尺
    uiSettings.isScaleControlsEnabled = false
    // 旋转手势
    uiSettings.isRotateGesturesEnabled = false
  }

  fun <V : BaseOverlay, V1 : BaseOptions> addMarker(marker: CFAbsMarker<V, V1>) {
    val options = marker.onCreateMarkOption()
    if (options != null) {
      if (options is MarkerOptions) {
        // Only marker and polyline options are handled. Any other options type leaves
        // markerInstance as it was, yet isInstalled is still set. onMarkerCreated runs even when
        // no options were produced.
        marker.markerInstance = mapView.map.addMarker(options) as V
      } else if (options is PolylineOptions) {
        marker.markerInstance = mapView.map.addPolyline(options) as V
      }
      marker.isInstalled = true
    }
    marker.onMarkerCreated(marker.markerInstance)
  }

  override fun getView(): View {
    return mapView
  }

  override fun dispose() {
    // The observer is removed first so that a later lifecycle event cannot reach a torn-down map.
    // onDestroy also routes here.
    lifecycle?.removeObserver(this)
    lifecycle = null
    controller = null
    mapView.onDestroy()
  }

  override fun onCreate(owner: LifecycleOwner) {
    super.onCreate(owner)
    mapView.onCreate(Bundle())
  }

  override fun onDestroy(owner: LifecycleOwner) {
    super.onDestroy(owner)
    dispose()
  }

  override fun onPause(owner: LifecycleOwner) {
    super.onPause(owner)
    mapView.onPause()
  }

  override fun onResume(owner: LifecycleOwner) {
    super.onResume(owner)
    mapView.onResume()
  }
}

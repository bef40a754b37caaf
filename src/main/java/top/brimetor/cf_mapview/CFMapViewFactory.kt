/*
 * Creates a CFMapView for each Flutter platform view of type cf-mapview and passes it the shared
 * messenger and activity lifecycle getter. register must run during plugin attachment so that Dart
 * can embed the view.
 */
package top.brimetor.cf_mapview

import android.content.Context

import com.amap.api.maps.MapsInitializer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class CFMapViewFactory(private val messenger: BinaryMessenger, private val lifecycleGetter: IActivityLifecycleGetter) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    // Privacy consent flags are set on every create, ahead of constructing the map view, which the
    // AMap SDK gates on them.
    MapsInitializer.updatePrivacyAgree(context, true);
    MapsInitializer.updatePrivacyShow(context, true, true);
    return CFMapView(context, viewId, args, messenger, lifecycleGetter)
  }

  companion object {
    private const val VIEW_TYPE = "cf-mapview"

    fun register(binding: FlutterPlugin.FlutterPluginBinding, lifecycleGetter: IActivityLifecycleGetter) {
      binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, CFMapViewFactory(binding.binaryMessenger, lifecycleGetter))
    }
  }
}

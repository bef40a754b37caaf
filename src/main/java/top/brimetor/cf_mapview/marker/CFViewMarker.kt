/*
 * Turns an inflated layout into the bitmap icon of a map marker, and loads images into that layout
 * asynchronously. The layout is inflated once and cached in mViewRef, then re-bound by
 * bindViewWithData each time createIcon snapshots it into a BitmapDescriptor. A single Bundle,
 * savedStateInstance, is attached as the marker's object and refilled by onSaveState after each
 * create or update. loadImageAsync then calls refreshImageToMarker, because the marker only shows
 * a snapshot of the view.
 */
@file:JvmName("CFViewMarkerKt")

package top.brimetor.cf_mapview.marker

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.LayoutRes
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import io.flutter.FlutterInjector
import top.brimetor.cf_mapview.CFMapLocation
import top.brimetor.cf_mapview.CFMapUtil
import vallator.CfLogger

/**
 * 画在map的xml转成bitmap图片
 */
abstract class CFViewMarker(context: Context, var location: CFMapLocation) :
        CFAbsMarker<Marker, MarkerOptions>(context) {
    
    protected var mViewRef: View? = null
    protected val savedStateInstance = Bundle()
    
    @LayoutRes
    abstract fun getLayoutRes(): Int
    abstract fun bindViewWithData(view: View)
    /**
     * 设置对应的图标
     * */
    protected open fun setMakerIcon() {
        // Does nothing until both the view and the marker exist; unlike createIcon, it snapshots
        // the view without re-binding its data.
        mViewRef?.apply view@{
            markerInstance?.apply {
                // As in onMarkerUpdate, the old icon is recycled only after the new one is set.
                val oldIcon = this.options.icon
                this.setIcon(CFMapUtil.instance.convertViewToBitmapDescriptor(this@view))
                oldIcon?.recycle()
            }
        }
    }
    
    /**
     * 是否需要更新布局
     * */
    protected open fun needUpdateView(bundle: Bundle): Boolean = true
    
    /**
     * 需要的每个item的xml布局
     * */
    protected fun createAndBindView(): View {
        // Inflates against a throwaway FrameLayout without attaching, so the root's layout params
        // are read as FrameLayout params; later calls reuse the cached view.
        val view = mViewRef ?: LayoutInflater.from(context)
                .inflate(getLayoutRes(), FrameLayout(context), false)
        mViewRef = view
        if (view == null) {
            throw RuntimeException("创建视图失败,检查布局文件")
        }
        bindViewWithData(view)
        return view
    }
    
    /**
     * 创建[BitmapDescriptor]
     * */
    protected open fun createIcon(): BitmapDescriptor {
        val view = createAndBindView()
        return CFMapUtil.instance.convertViewToBitmapDescriptor(view)
    }
    
    protected open fun getMarkLocation(): LatLng {
        return location.latLng
    }
    
    /**
     * 标记加载完成,这个时候需要关联数据
     * */
    override fun onMarkerCreated(overlay: Marker?) {
        overlay?.apply {
            // The same Bundle instance stays attached, so later onSaveState writes are visible
            // through the marker's object.
            setObject(savedStateInstance)
        }
        onSaveState(savedStateInstance)
        super.onMarkerCreated(overlay)
    }
    
    /**
     * 刷新
     * */
    override fun onMarkerUpdate() {
        markerInstance?.apply {
            setObject(savedStateInstance)
            position = getMarkLocation()
            val state = `object` as Bundle
            // At this point the bundle still holds what the previous onSaveState stored, so a
            // subclass can compare it with its current data before it is saved again below.
            if (needUpdateView(state)) {
                val oldIcon = options.icon
                setIcon(createIcon())
                oldIcon?.recycle()
            }
            onSaveState(savedStateInstance)
        }
    }
    
    /**
     * SdkMarker 保存当前想要的数据
     * */
    protected open fun onSaveState(savedStateInstance: Bundle) {
        savedStateInstance.putString("tag", getMarkerTag())
    }
    
    /**
     * 销毁resource
     * */
    override fun onDestroy() {
        if (markerInstance != null) {
            markerInstance?.remove();
            markerInstance?.options?.icon?.recycle();
            markerInstance?.icons?.forEach { icon -> icon.recycle() }
            markerInstance = null
        }
    }
    
    /**
     * 刷新图片到marker
     * */
    open fun refreshImageToMarker() {
        setMakerIcon()
    }
    
    protected fun marginBottomOnFrameLayout(view: View, bottomMargin: Int) {
    }
    
    
    override fun onCreateMarkOption(): MarkerOptions {
        savedStateInstance.putString("tag", getMarkerTag())
        onSaveState(savedStateInstance)
        val options = MarkerOptions().apply {
            position(getMarkLocation())
            icon(createIcon())
            // Anchor (0.5, 1.0) puts the icon's bottom center on the location, so a pin-shaped
            // layout points at the spot.
            anchor(0.5f, 1.0f)
            zIndex(this@CFViewMarker.zIndex.toFloat())
        }
        return options
    }
    
}

fun CFViewMarker.loadImageAsync(url: String,view: ImageView, configBlock: ImageRequest.Builder.() -> Unit = {}) {
    // Starts as the url itself and is replaced by asset bytes only when an asset read succeeds;
    // otherwise Coil receives the string.
    var bytes:Any  = url
    fun isHttpScheme(url: String): Boolean =
        url.startsWith("http://",true) || url.startsWith("https://",true)

    // Flutter assets are read through the engine's lookup key for the asset path
    fun getAssetsByLookupKey(url:String) {
        val lookupKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(url)
        runCatching {
            view.context.assets.open(lookupKey).use { it.readBytes() }
        }.onSuccess {
            bytes = it
        }
    }

    fun loadAssets(url:String)  =
        runCatching {
            view.context.assets.open(url).use { it.readBytes() }
        }.onSuccess {
            bytes = it
        }
    when {
        url.startsWith("assets/", true) -> getAssetsByLookupKey(url)
        isHttpScheme(url) -> Unit
        url.startsWith("file://", true) -> Unit
        else -> {
            loadAssets(url)
        }
    }
    Coil.imageLoader(view.context).enqueue(ImageRequest.Builder(view.context)
        .data(bytes)
        .allowHardware(false)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .diskCachePolicy(CachePolicy.DISABLED)
        .crossfade(true)
        .also { configBlock(it) }
        .target(object : Target {
            override fun onError(error: Drawable?) {
                CfLogger.getInstance().logTagged("ImageLoader","加载失败 " + this@loadImageAsync::class.java.name)
                view.setImageDrawable(error)
                // Changing the ImageView alone does not reach the map; the marker icon must be
                // re-snapshotted from the view.
                refreshImageToMarker()
            }

            override fun onStart(placeholder: Drawable?) = Unit

            override fun onSuccess(result: Drawable) {
                CfLogger.getInstance().logTagged("ImageLoader","加载成功 " + this@loadImageAsync::class.java.name)
                view.setImageDrawable(result)
                refreshImageToMarker()
            }
        }).build())

}

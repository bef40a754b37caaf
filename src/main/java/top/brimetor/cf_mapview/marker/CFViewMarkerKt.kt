@file:JvmName("CFViewMarkerKt")

package top.brimetor.cf_mapview.marker

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.target.Target
import io.flutter.FlutterInjector
import vallator.CfLogger

fun CFViewMarker.loadImageAsync(url: String,view: ImageView, configBlock: ImageRequest.Builder.() -> Unit = {}) {
    var bytes:Any  = url
    fun isHttpScheme(url: String): Boolean =
        url.startsWith("http://",true) || url.startsWith("https://",true)

    // Flutter assets are read through the engine's lookup key for the asset path
    fun getAssetsByLookupKey(url:String) {
        val lookupKey = FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(url)
        // A missing asset is ignored and the URL string is used instead.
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
        // Paths under "assets/" go through the Flutter lookup key. Other plain strings are read
        // straight from the app assets.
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
            // error may be null, which clears the image.
            override fun onError(error: Drawable?) {
                CfLogger.getInstance().logTagged("ImageLoader","加载失败 " + this@loadImageAsync::class.java.name)
                view.setImageDrawable(error)
                // The marker icon is rebuilt from the view, so it must be refreshed after every
                // drawable change, on error as well as success.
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

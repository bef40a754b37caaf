/*
 * Loads images into an ImageView with Coil. loadImage crops to a circle, and loadRoundedImage
 * gives 6dp rounded corners at a fixed 81x60dp size. Both first resolve the string they are given:
 * Flutter "assets/" paths and bare names are read as bytes from the app's assets, while http,
 * https and file URLs go to Coil unchanged. If an asset read fails, the original string is used as
 * the request data. Both methods then queue a request that keeps images in memory only and report
 * completion through the onSuccess callback.
 */
package app.common

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Size
import coil.target.Target
import coil.transform.CircleCropTransformation
import coil.transform.RoundedCornersTransformation
import com.brimetor.chuqu.R
import vallator.CfLogger
import io.flutter.FlutterInjector

object ImageLoader {

    fun loadImage(
        url: String,
        view: ImageView,
        configBlock: ImageRequest.Builder.() -> Unit,
        onSuccess: () -> Unit
    ) {
        // Starts as the raw string and is replaced by asset bytes only when reading them succeeds.
        var imgObj: Any = url
        // 非网络/文件地址时先从 assets 读取字节
        when {
            url.startsWith(prefix = "assets/", ignoreCase = true) -> {
                // Flutter's lookup key maps a Flutter asset path to the path where that asset sits
                // inside the app's assets.
                val name: String =
                    FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(url)
                val assetBytes: Result<ByteArray> = runCatching {
                    view.context.assets
                        .open(name)
                        .use { it.readBytes() }
                }
                // On failure the exception is dropped and imgObj keeps the url, so Coil tries to
                // load the string as-is.
                if (assetBytes.isSuccess) {
                    imgObj = assetBytes.getOrNull()!!
                }
            }

            // Network and file URLs need no preparation; Coil resolves them from the string.
            url.startsWith(prefix = "http://", ignoreCase = true) -> {
            }

            url.startsWith(prefix = "https://", ignoreCase = true) -> {
            }

            url.startsWith(prefix = "file://", ignoreCase = true) -> {
            }

            else -> {
                // A string with none of the known prefixes is treated as a path directly under the
                // assets folder, without the Flutter lookup.
                val assetBytes: Result<ByteArray> = runCatching {
                    view.context.assets
                        .open(url)
                        .use { it.readBytes() }
                }
                if (assetBytes.isSuccess) {
                    imgObj = assetBytes.getOrNull()!!
                }
            }
        }

        // Hardware bitmaps are off and conversion to Bitmap is allowed, so the result can be drawn
        // to software canvases. The memory cache is on and the disk cache is off.
        Coil.imageLoader(view.context).enqueue(
            ImageRequest.Builder(view.context)
                .data(imgObj)
                .allowHardware(false)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .allowConversionToBitmap(true)
                .apply(configBlock)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) {
                        // 可选：加载开始时占位符
                    }

                    override fun onSuccess(result: Drawable) {
                        CfLogger.getInstance()
                            .logTagged("ImageLoader", "加载成功 ${this@ImageLoader.javaClass.name}")
                        view.setImageDrawable(result)
                        onSuccess.invoke()
                    }

                    // Coil passes the error drawable here, which is image_placeholder. onSuccess
                    // still runs, so the callback means the load finished, with or without an
                    // image.
                    override fun onError(fallback: Drawable?) {
                        CfLogger.getInstance()
                            .logTagged("ImageLoader", "加载失败 ${this@ImageLoader.javaClass.name}")
                        view.setImageDrawable(fallback)
                        onSuccess.invoke()
                    }
                })
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .crossfade(true)
                .transformations(CircleCropTransformation())
                .build()
        )
    }

    /**
     * Same data resolution and cache settings as loadImage. configBlock defaults to doing nothing.
     */
    fun loadRoundedImage(
        url: String,
        view: ImageView,
        configBlock: ImageRequest.Builder.() -> Unit = {},
        onSuccess: () -> Unit
    ) {
        var imgObj: Any = url
        // 非网络/文件地址时先从 assets 读取字节
        when {
            url.startsWith(prefix = "assets/", ignoreCase = true) -> {
                val name: String =
                    FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(url)
                val assetBytes: Result<ByteArray> = runCatching {
                    view.context.assets
                        .open(name)
                        .use { it.readBytes() }
                }
                if (assetBytes.isSuccess) {
                    imgObj = assetBytes.getOrNull()!!
                }
            }

            url.startsWith(prefix = "http://", ignoreCase = true) -> {
            }

            url.startsWith(prefix = "https://", ignoreCase = true) -> {
            }

            url.startsWith(prefix = "file://", ignoreCase = true) -> {
            }

            else -> {
                val assetBytes: Result<ByteArray> = runCatching {
                    view.context.assets
                        .open(url)
                        .use { it.readBytes() }
                }
                if (assetBytes.isSuccess) {
                    imgObj = assetBytes.getOrNull()!!
                }
            }
        }

        Coil.imageLoader(view.context).enqueue(
            ImageRequest.Builder(view.context)
                .data(imgObj)
                .allowHardware(false)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.DISABLED)
                .allowConversionToBitmap(true)
                .apply(configBlock)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) {
                        // 可选：加载开始时占位符
                    }

                    override fun onSuccess(result: Drawable) {
                        CfLogger.getInstance()
                            .logTagged("ImageLoader", "加载成功 ${this@ImageLoader.javaClass.name}")
                        view.setImageDrawable(result)
                        onSuccess.invoke()
                    }

                    override fun onError(fallback: Drawable?) {
                        CfLogger.getInstance()
                            .logTagged("ImageLoader", "加载失败 ${this@ImageLoader.javaClass.name}")
                        view.setImageDrawable(fallback)
                        onSuccess.invoke()
                    }
                })
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.image_placeholder)
                .crossfade(true)
                .transformations(
                    RoundedCornersTransformation(
                        DensityUtils.dpToPx(6f, view.context),
                        DensityUtils.dpToPx(6f, view.context)
                    )
                )
                .size(
                    Size(
                        DensityUtils.dpToPx(81f, view.context).toInt(),
                        DensityUtils.dpToPx(60f, view.context).toInt()
                    )
                )
                .build()
        )


    }
}

package app.common

import android.graphics.drawable.Drawable
import android.widget.ImageView
import vallator.CfLogger
import io.flutter.FlutterInjector

object ImageLoader {

    fun loadImage(
        url: String,
        view: ImageView,
        configBlock: r1.g_2.a_2.() -> Unit,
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
                        .readBytes()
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
                        .readBytes()
                }
                if (assetBytes.isSuccess) {
                    imgObj = assetBytes.getOrNull()!!
                }
            }
        }

        h1.a_2.a(view.context).a(
            r1.g_2.a_2(view.context)
                .f(imgObj)
                .b(false)
                .h(r1.a_2.ENABLED)
                .j(r1.a_2.DISABLED)
                .a(true)
                .apply(configBlock)
                .s(object : t1.a_2 {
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
                .k(R.drawable.image_placeholder)
                .i(R.drawable.image_placeholder)
                .e(true)
                .u(u1.a_2())
                .c()
        )
    }

    fun loadRoundedImage(
        url: String,
        view: ImageView,
        configBlock: r1.g_2.a_2.() -> Unit = {},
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
                        .readBytes()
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
                        .readBytes()
                }
                if (assetBytes.isSuccess) {
                    imgObj = assetBytes.getOrNull()!!
                }
            }
        }

        h1.a_2.a(view.context).a(
            r1.g_2.a_2(view.context)
                .f(imgObj)
                .b(false)
                .h(r1.a_2.ENABLED)
                .j(r1.a_2.DISABLED)
                .a(true)
                .apply(configBlock)
                .s(object : t1.a_2 {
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
                .k(R.drawable.image_placeholder)
                .i(R.drawable.image_placeholder)
                .e(true)
                .u(
                    u1.b_2(
                        DensityUtils.dpToPx(6f, view.context),
                        DensityUtils.dpToPx(6f, view.context)
                    )
                )
                .q(
                    s1.b_2.a(
                        DensityUtils.dpToPx(81f, view.context).toInt(),
                        DensityUtils.dpToPx(60f, view.context).toInt()
                    )
                )
                .c()
        )


    }
}

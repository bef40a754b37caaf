// Stand-in for Flutter's FlutterLoader (io.flutter.embedding.engine.loader): where the app's
// Flutter assets lie inside its Android assets.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    private val flutterAssetsDir = "flutter_assets"

    /** The Android asset path of a Flutter asset: flutter_assets/<asset>. */
    fun getLookupKeyForAsset(asset: String): String = "$flutterAssetsDir/$asset"
}

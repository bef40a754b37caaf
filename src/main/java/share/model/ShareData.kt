/*
 * ShareData holds one share request's text, image, thumbnail, link and mini-program fields, read
 * from a loosely typed map and turned back into a map for two external factories. createFromV2
 * builds an instance, then at once replaces thumb with the path of a PNG written to the cache by
 * getThumbPath. That path runs getThumbImage, which decodes thumbData, a remote thumb URL or a
 * local thumb file and shrinks it through compressBitmap, else falls back to a scaled copy of the
 * main image from getImageData. toMap feeds both toPayload and toDataModel.
 */
package share.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.share.ShareData as AppShareData
import app.wechat.model.ShareData as DataShareData
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * thumb is the only var because createFromV2 overwrites the given thumb source with the generated
 * cache file path.
 */
class ShareData(
    val type: Int,
    private val text: String?,
    val image: String?,
    val imageData: ByteArray?,
    val images: List<String>?,
    var thumb: String?,
    val thumbData: ByteArray?,
    val webUrl: String?,
    val title: String?,
    val description: String?,
    private val wxMiniId: String?,
    private val wxMiniPath: String?,
    private val isMiniTest: Boolean
) {
    // Shrinks the bitmap to 3/4 of its size until its JPEG encoding is at most [suppose] KB.
    private fun compressBitmap(bitMap: Bitmap, suppose: Int): Bitmap {
        var bitMap1 = bitMap
        val baos = ByteArrayOutputStream()
        var options = 100
        bitMap1.compress(Bitmap.CompressFormat.JPEG, options, baos)
        // The size test uses integer division, so with suppose = 32 any encoding up to 33791 bytes
        // (33 * 1024 - 1) passes without scaling.
        if (baos.toByteArray().size / 1024 > suppose) {
            var w = bitMap1.width
            var h = bitMap1.height
            do {
                // Integer math shrinks each step, e.g. 800x600 to 600x450 to 450x337; if a side
                // reaches 0, createScaledBitmap throws and getThumbImage's runCatching turns that
                // into null.
                w = w * 3 / 4
                h = h * 3 / 4
                val bitmap1: Bitmap = Bitmap.createScaledBitmap(bitMap1, w, h, true)
                baos.reset()
                bitmap1.compress(Bitmap.CompressFormat.JPEG, options, baos)
                // createScaledBitmap may return the same instance, so recycling is skipped then;
                // otherwise the caller's bitmap is recycled on the first shrink and must not be
                // reused.
                if (bitmap1 != bitMap1) {
                    bitMap1.recycle()
                    bitMap1 = bitmap1
                }
            } while (baos.toByteArray().size / 1024 > suppose)
        }
        // The result is freshly decoded from the last JPEG bytes, so it carries JPEG quality and
        // no alpha, even when no scaling happened.
        val byteArray = baos.toByteArray()
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }

    /**
     * Returns null on any exception, including a failed download or decode, rather than trying the
     * next source.
     */
    private suspend fun getThumbImage(size: Int): Bitmap? {
        return runCatching {
            withContext(Dispatchers.IO) {
                // thumbData wins over thumb; only these two sources are limited to size KB by
                // compressBitmap.
                if (thumbData != null) {
                    return@withContext compressBitmap(
                        BitmapFactory.decodeByteArray(
                            thumbData,
                            0,
                            thumbData.size
                        ),
                        size
                    )
                } else if (thumb != null) {
                    // The !! is needed because thumb is a mutable property and cannot be
                    // smart-cast.
                    if (thumb!!.startsWith("http")) {
                        return@withContext compressBitmap(
                            thumb!!.toHttpUrl().toUrl().openStream().use {
                                BitmapFactory.decodeStream(it)
                            }, size
                        )
                    } else if (thumb!!.startsWith("/")) {
                        return@withContext compressBitmap(BitmapFactory.decodeFile(thumb), size)
                    }
                }
                // Reached when no thumb source exists or thumb has neither an http nor a leading
                // slash prefix; the main image is forced to 200x200, ignoring aspect ratio and the
                // size limit.
                return@withContext getImageData()?.let {
                    Bitmap.createScaledBitmap(it, 200, 200, false)
                }
            }
        }.getOrNull()
    }

    /**
     * Null fields are left out entirely rather than stored as null values; thumbData is never
     * written, so only the thumb path travels onward.
     */
    private fun toMap(): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            put("type", type)
            text?.let {
                put("text", it)
            }
            image?.let {
                put("image", it)
            }
            imageData?.let {
                put("imageData", it)
            }
            images?.let {
                put("images", it)
            }
            thumb?.let {
                put("thumb", it)
            }
            webUrl?.let {
                put("webUrl", it)
            }
            title?.let {
                put("title", it)
            }
            description?.let {
                put("description", it)
            }
            wxMiniId?.let {
                put("wxMiniId", it)
            }
            wxMiniPath?.let {
                put("wxMiniPath", it)
            }
            put("isMiniTest", isMiniTest)
        }
    }

    companion object {
        /**
         * thumbNailSize is the KB limit passed to compressBitmap; an empty map yields null without
         * touching the cache.
         */
        suspend fun createFromV2(
            context: Context,
            map: Map<String, Any>,
            thumbNailSize: Int = 32
        ): ShareData? {
            // Missing or wrongly typed entries become null, type falls back to -1 and isMiniTest
            // to false; images keeps only its String elements.
            return if (map.isEmpty()) null else ShareData(
                map["type"] as? Int ?: -1,
                map["text"] as? String,
                map["image"] as? String,
                map["imageData"] as? ByteArray,
                (map["images"] as? List<*>)?.filterIsInstance<String>(),
                map["thumb"] as? String,
                map["thumbData"] as? ByteArray,
                map["webUrl"] as? String,
                map["title"] as? String,
                map["description"] as? String,
                map["wxMiniID"] as? String,
                map["wxMiniPath"] as? String,
                map["isMiniTest"] as? Boolean ?: false
            ).apply {
                // After this, thumb is a cache file path, or null when no thumbnail could be
                // produced.
                this.thumb = this.getThumbPath(context, thumbNailSize)
            }
        }
    }

    fun toPayload(): AppShareData? {
        return AppShareData.FACTORY.create(toMap())
    }

    fun toDataModel(): DataShareData? {
        return DataShareData.FACTORY.fromMap(toMap())
    }

    override fun toString(): String {
        return "TalveRenData(type=$type, text=$text, image=$image, imageData=${imageData.contentToString()}, images=$images, thumb=$thumb, thumbData=${thumbData.contentToString()}, url=$webUrl, title=$title, description=$description, wxMiniId=$wxMiniId, wxMiniPath=$wxMiniPath, isMiniTest=$isMiniTest)"
    }

    /**
     * title, description, the mini-program fields and isMiniTest take no part in equality; byte
     * arrays compare by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShareData

        if (type != other.type) return false
        if (text != other.text) return false
        if (image != other.image) return false
        if (imageData != null) {
            if (other.imageData == null) return false
            if (!imageData.contentEquals(other.imageData)) return false
        } else if (other.imageData != null) return false
        // images compare as sets of elements in both directions, so order and duplicate counts do
        // not matter.
        if (images != null) {
            if (other.images == null) return false
            if (!images.containsAll(other.images) || !other.images.containsAll(images)) return false
        } else if (other.images != null) return false
        if (thumb != other.thumb) return false
        if (thumbData != null) {
            if (other.thumbData == null) return false
            if (!thumbData.contentEquals(other.thumbData)) return false
        } else if (other.thumbData != null) return false
        if (webUrl != other.webUrl) return false

        return true
    }

    /**
     * images is left out of the hash, which keeps it consistent with the order-insensitive
     * comparison in equals.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (imageData?.contentHashCode() ?: 0)
        result = 31 * result + (thumb?.hashCode() ?: 0)
        result = 31 * result + (thumbData?.contentHashCode() ?: 0)
        result = 31 * result + (webUrl?.hashCode() ?: 0)
        return result
    }

    /**
     * imageData is tried first, then image as an http URL or an absolute path; any other case or
     * failure yields null.
     */
    suspend fun getImageData(): Bitmap? {
        return runCatching {
            withContext(Dispatchers.IO) {
                if (imageData != null) {
                    return@withContext BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                }
                if (image != null) {
                    if (image.startsWith("http")) {
                        return@withContext image.toHttpUrl().toUrl().openStream().use { BitmapFactory.decodeStream(it) }
                    } else if (image.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(image)
                    }
                }
                // Thrown only to leave the block; runCatching converts it into a null result.
                throw RuntimeException("\u6ca1\u6709\u53ef\u7528\u7684\u56fe\u7247")
            }
        }.getOrNull()
    }

    /**
     * Each successful call writes a new PNG under cacheDir/shareData; nothing here deletes older
     * files.
     */
    suspend fun getImagePath(context: Context): String? {
        val shareCacheDir = File(context.cacheDir, "shareData").apply {
            mkdirs()
        }
        val data = getImageData()
        return if (data != null) {
            // The timestamp is the temp-file suffix, so names are the prefix, a random part, then
            // the milliseconds.
            val output = File.createTempFile("big", System.currentTimeMillis().toString(), shareCacheDir)
            FileOutputStream(output).use { data.compress(Bitmap.CompressFormat.PNG, 80, it) }
            output.absolutePath
        } else {
            null
        }
    }

    /**
     * Uses the same cache directory as getImagePath, but a different file prefix and the thumbnail
     * pipeline.
     */
    suspend fun getThumbPath(context: Context, thumbNailSize: Int): String? {
        val shareCacheDir = File(context.cacheDir, "shareData").apply {
            mkdirs()
        }
        val data = getThumbImage(thumbNailSize)
        return if (data != null) {
            val output = File.createTempFile(
                "template", System.currentTimeMillis().toString(), shareCacheDir
            )
            FileOutputStream(output).use { data.compress(Bitmap.CompressFormat.PNG, 85, it) }
            output.absolutePath
        } else null
    }
}

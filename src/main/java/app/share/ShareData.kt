/*
 * Holds one share payload read from a string-keyed map and turns its image or thumbnail into a
 * Bitmap, then into a PNG file under the app cache. Each load method tries raw bytes first, then
 * an http(s) URL or an absolute file path, on the IO dispatcher, and returns null on any failure.
 * Each save method calls the matching load and writes the result. Equality and hashing cover the
 * same seven fields.
 */
package app.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.File
import java.io.FileOutputStream

class ShareData(
    val type: Int,
    val text: String?,
    val image: String?,
    val imageData: ByteArray?,
    val thumb: String?,
    val thumbData: ByteArray?,
    val url: String?,
    var title: String?,
    val description: String?,
) {
    companion object FACTORY {
        /**
         * Returns null only for an empty map. Otherwise each field is cast on its own, so a
         * missing key or a value of the wrong type becomes null, and type becomes -1. The url
         * field is read from the "webUrl" key.
         */
        fun create(data: Map<String, Any>): ShareData? {
            if (data.isEmpty()) {
                return null
            }
            return ShareData(
                data["type"] as? Int ?: -1,
                data["text"] as? String,
                data["image"] as? String,
                data["imageData"] as? ByteArray,
                data["thumb"] as? String,
                data["thumbData"] as? ByteArray,
                data["webUrl"] as? String,
                data["title"] as? String,
                data["description"] as? String
            )
        }
    }


    suspend fun loadImageBitmap(): Bitmap? {
        return try {
            // Sources are tried in order: imageData bytes, then image as a URL when it starts with
            // "http" (which also matches "https"), then image as an absolute path. Anything else,
            // including a null image, reaches the throw, and the outer catch turns it into null,
            // as it does for bad URLs, network errors and decode failures.
            withContext(Dispatchers.IO) {
                imageData?.let {
                    return@withContext BitmapFactory.decodeByteArray(it, 0, it.size)
                }
                image?.let {
                    if (it.startsWith("http")) {
                        // use closes the stream after decoding. decodeStream can itself return
                        // null for data it cannot decode.
                        return@withContext it.toHttpUrl().toUrl().openStream().use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    }
                    if (it.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(it)
                    }
                }
                throw RuntimeException("没有可用的图片")
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The result of mkdirs is not checked. Exceptions from creating or writing the temp file are
     * not caught here and reach the caller, while a failed load only yields null.
     */
    suspend fun saveImageToCache(context: Context): String? {
        val externalFilesDir = File(context.cacheDir, "share-cache")
        externalFilesDir.mkdirs()
        val bitmap = loadImageBitmap()
        if (bitmap != null) {
            // The timestamp is the suffix, so the file name ends in digits and has no image
            // extension.
            val file = File.createTempFile("big", System.currentTimeMillis().toString(), externalFilesDir)
            // PNG is lossless, so the quality value 80 has no effect on the output.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 80, it) }
            return file.absolutePath
        }
        return null
    }


    /**
     * Tries thumbData and thumb in the same order that loadImageBitmap uses. If neither gives a
     * result, it falls back to the full image.
     */
    suspend fun loadThumbBitmap(): Bitmap? {
        return try {
            withContext(Dispatchers.IO) {
                thumbData?.let {
                    return@withContext BitmapFactory.decodeByteArray(it, 0, it.size)
                }
                thumb?.let {
                    if (it.startsWith("http")) {
                        return@withContext it.toHttpUrl().toUrl().openStream().use { stream ->
                            BitmapFactory.decodeStream(stream)
                        }
                    }
                    if (it.startsWith("/")) {
                        return@withContext BitmapFactory.decodeFile(it)
                    }
                }
                // The fallback is scaled to exactly 100x100 without filtering, so a 400x200 image
                // is squashed into a square. loadImageBitmap already returns null on failure, so
                // this branch does not throw.
                loadImageBitmap()?.let { bitmap ->
                    Bitmap.createScaledBitmap(bitmap, 100, 100, false)
                }
            }
        } catch (e: Throwable) {
            null
        }
    }

    suspend fun saveThumbToCache(context: Context): String? {
        val externalFilesDir = File(context.cacheDir, "share-cache")
        externalFilesDir.mkdirs()
        val bitmap = loadThumbBitmap()
        if (bitmap != null) {
            // Uses the same cache directory as saveImageToCache; only the "template" prefix tells
            // the files apart.
            val file = File.createTempFile("template", System.currentTimeMillis().toString(), externalFilesDir)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 80, it) }
            return file.absolutePath
        }
        return null
    }


    override fun toString(): String {
        return "CFTencentShareData(type=$type, text=$text, image=$image, imageData=${imageData.contentToString()}, thumb=$thumb, thumbData=${thumbData.contentToString()}, url=$url, title=$title, description=$description)"
    }


    /**
     * title and description are not compared, so two payloads that differ only in those are equal.
     * Arrays are compared by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ShareData

        if (type != other.type) return false
        if (text != other.text) return false
        if (image != other.image) return false
        if (!imageData.contentEquals(other.imageData)) return false
        if (thumb != other.thumb) return false
        if (!thumbData.contentEquals(other.thumbData)) return false
        if (url != other.url) return false

        return true
    }

    /**
     * Hashes exactly the fields that equals compares, using content hashes for the arrays, so
     * equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (imageData?.contentHashCode() ?: 0)
        result = 31 * result + (thumb?.hashCode() ?: 0)
        result = 31 * result + (thumbData?.contentHashCode() ?: 0)
        result = 31 * result + (url?.hashCode() ?: 0)
        return result
    }

}

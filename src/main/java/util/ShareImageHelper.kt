/*
 * saveBitmapToUri writes a bitmap as a PNG into a sharedata folder under the external files
 * directory and returns a file uri. uriToFile goes back from that uri to the file by taking the
 * uri's path.
 */
package util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Keeps images to be shared as files of the app (external files, "sharedata"), where the share
 * FileProvider can hand them to another app.
 */
object ShareImageHelper {
    /** Writes the bitmap to a new PNG file and gives its uri; null when there is no bitmap or it cannot be written. */
    fun saveBitmapToUri(context: Context, bitmap: Bitmap?): Uri? {
        if (bitmap == null) return null
        return runCatching {
            // mkdirs runs on every call and does nothing when the folder already exists.
            val dir = File(context.getExternalFilesDir(null), "sharedata").apply { mkdirs() }
            // Each call gets a unique name, so earlier shared images are not overwritten.
            val file = File.createTempFile("share", ".png", dir)
            // PNG ignores the quality of 100; use closes the stream even when compress throws.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }.getOrNull()
    }

    /** The file behind a uri saveBitmapToUri gave. */
    fun uriToFile(context: Context, uri: Uri): File? = uri.path?.let { File(it) }
}

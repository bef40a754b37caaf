/*
 * Test helpers for shares handed to another app. A poller waits for the app to start the other
 * app's activity and then lets the test answer. A reset clears FileProvider's cached folders, and
 * a generator writes PNG noise images.
 */
package app.share.tencent

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Random

/** Plays another app for the share tests: its answer comes once the app has started that app's activity. */
object OtherApp {
    /** Waits on the main looper for the app to start [pkg]'s activity, then [answer]s with the intent it was sent. */
    fun answers(pkg: String, answer: (Intent) -> Unit) {
        // Posting to the main looper means the check runs only while the test lets the looper run.
        val handler = Handler(Looper.getMainLooper())
        handler.post(object : Runnable {
            override fun run() {
                // nextStartedActivity removes the intent from Robolectric's queue, so intents for
                // other packages taken while waiting are lost.
                val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                // Either the explicit package or the component's package must match; otherwise it
                // looks again 10 ms later, with no time limit.
                if (sent != null && (sent.`package` ?: sent.component?.packageName) == pkg) answer(sent)
                else handler.postDelayed(this, 10)
            }
        })
    }

    /** FileProvider keeps each authority's folders for the process, and Robolectric gives each test new ones. */
    fun forgetFileProviderFolders() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /** A PNG file of [size] x [size] noise, under the app's cache. */
    fun image(size: Int): String {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Seeded with the size, so the same size always gives the same pixels.
        val random = Random(size.toLong())
        // Or-ing in 0xff shl 24 sets the alpha byte, so every pixel is fully opaque.
        bitmap.setPixels(IntArray(size * size) { random.nextInt() or (0xff shl 24) }, 0, size, 0, 0, size, size)
        // A new temp name on each call, so images do not overwrite each other.
        val file = File.createTempFile("image", ".png", RuntimeEnvironment.getApplication().cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }
}

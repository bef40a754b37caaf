/*
 * Drives MetadataRenderer by hand with a scripted SampleStream. The stream yields a format, then
 * one encoded event message at 1 s, then end of stream. The renderer must hold the decoded
 * Metadata until playback reaches that time. Output goes through the main looper, so each render
 * is followed by idling it before reading what the listener collected.
 */
package metadata

import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.extractor.metadata.emsg.EventMessage
import androidx.media3.extractor.metadata.emsg.EventMessageEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MetadataRendererTest {

    /** A metadata track: its format, one event message sample at 1 s, then the end. */
    private class OneSampleStream(private val format: Format, private val sample: ByteArray) : SampleStream {
        /**
         * Counts readData calls; each call advances one step, and every call after the second
         * reports end of stream.
         */
        private var step = 0
        override fun isReady() = true
        override fun maybeThrowError() {}
        override fun skipData(positionUs: Long) = 0
        override fun readData(formatHolder: FormatHolder, buffer: DecoderInputBuffer, readFlags: Int): Int =
            when (step++) {
                0 -> { formatHolder.format = format; C.RESULT_FORMAT_READ }
                1 -> {
                    buffer.timeUs = 1_000_000
                    // Space is ensured before put, because the buffer's data may be absent or too
                    // small for the sample.
                    buffer.ensureSpaceForWrite(sample.size)
                    buffer.data!!.put(sample)
                    C.RESULT_BUFFER_READ
                }
                else -> { buffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM); C.RESULT_BUFFER_READ }
            }
    }

    @Test
    fun aMetadataGroupReachesTheListenerAtItsTime() {
        val message = EventMessage("urn:test", "1", 500, 7, byteArrayOf(1, 2, 3))
        val format = Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_EMSG).build()
        val delivered = mutableListOf<Metadata>()
        val renderer = MetadataRenderer({ delivered += it }, Looper.getMainLooper())
        renderer.init(0, PlayerId.UNSET, Clock.DEFAULT)
        renderer.enable(RendererConfiguration.DEFAULT, arrayOf(format), OneSampleStream(format, EventMessageEncoder().encode(message)),
            0, false, true, 0, 0, MediaSource.MediaPeriodId(Any()))
        // Marks the stream final, so reading end of stream lets the renderer report ended.
        renderer.setCurrentStreamFinal()

        // At 0.5 s the sample, due at 1 s, is not yet delivered.
        renderer.render(500_000, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Metadata>(), delivered)

        renderer.render(1_000_000, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // At 1 s the message arrives with presentation time 1_000_000, and the renderer has ended.
        assertEquals(listOf(Metadata(1_000_000, message)), delivered)
        assertTrue(renderer.isEnded)
    }
}

/*
 * Checks two helpers of the channel messages. The first test reaches the file-private
 * ChannelMessageCodec through reflection, via the static INSTANCE field that a Kotlin object has.
 * It then round-trips a list mixing message objects with a plain string. The second test checks
 * what ThrowableDetails.details gives for a FlutterError and for any other exception.
 */
package unnamed

import io.flutter.plugin.common.StandardMessageCodec
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    @Test
    fun messagesTravelThroughTheCodec() {
        // The codec is private to its file, as the generated code makes it.
        val codec = Class.forName("unnamed.ChannelMessageCodec").getField("INSTANCE").get(null) as StandardMessageCodec
        val sent = listOf(IsEnabledMessage(true), ToggleMessage(false), ToggleMessage(null), "plain")
        // assertEquals on the decoded list needs the message classes to compare by their fields;
        // ToggleMessage(null) shows that a null field survives the trip.
        assertEquals(sent, codec.decodeMessage(codec.encodeMessage(sent)))
        // A message tag whose payload is not a list reads as null.
        assertNull(codec.decodeMessage(ByteBuffer.wrap(byteArrayOf(128.toByte(), 1))))
    }

    @Test
    fun throwableDetailsKeepAFlutterErrorsOwnFields() {
        // A FlutterError gives its own code, message and details as a three-item list.
        assertEquals(listOf("denied", "no access", mapOf("k" to 1)), ThrowableDetails.details(FlutterError("denied", "no access", mapOf("k" to 1))))
        val details = ThrowableDetails.details(IllegalStateException("broken", RuntimeException("root")))
        // Any other exception gives its simple class name, then its toString. The third item,
        // checked next, starts with the cause and then the stack trace text.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: broken"), details.take(2))
        // The string is also the assertion message, so a failure prints the whole text.
        assertTrue(details[2] as String, (details[2] as String).startsWith("Cause: java.lang.RuntimeException: root, Stacktrace: java.lang.IllegalStateException: broken"))
    }
}

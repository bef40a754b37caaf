/*
 * Checks that SuppressionHelper().addSuppressed puts the second exception into the first one's
 * suppressed array.
 */
package app.exceptions

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class SuppressionHelperTest {

    @Test
    fun addSuppressedAttachesTheException() {
        val cause = IllegalStateException("first")
        val later = RuntimeException("second")
        SuppressionHelper().addSuppressed(cause, later)
        // Exactly one entry, and it is the same instance.
        assertArrayEquals(arrayOf<Throwable>(later), cause.suppressed)
    }
}

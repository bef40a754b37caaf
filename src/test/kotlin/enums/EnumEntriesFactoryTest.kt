/*
 * Tests EnumEntriesFactory.of on MediaKind: the full values array reads as the constants in
 * ordinal order, and membership and index lookups answer by ordinal.
 */
package enums

import media.kind.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesFactoryTest {

    @Test
    fun entriesAreLookedUpByOrdinal() {
        val entries = EnumEntriesFactory.of(MediaKind.values())
        assertEquals(listOf(MediaKind.Image, MediaKind.Video, MediaKind.Audio), entries)
        assertTrue(MediaKind.Audio in entries)
        assertEquals(1, entries.indexOf(MediaKind.Video))
        assertEquals(2, entries.lastIndexOf(MediaKind.Audio))

        // An array that does not hold a constant at its ordinal does not find it.
        val partial = EnumEntriesFactory.of(arrayOf(MediaKind.Video))
        // Video has ordinal 1 but sits at index 0 of this one-element array, so it is not found.
        // Image has ordinal 0 and finds Video there, so it is not found either.
        assertFalse(MediaKind.Video in partial)
        assertEquals(-1, partial.indexOf(MediaKind.Video))
        assertFalse(MediaKind.Image in partial)
    }
}

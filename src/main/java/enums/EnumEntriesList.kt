/*
 * Presents an enum's values array as a read-only EnumEntries list. Each lookup jumps to the slot
 * at the constant's ordinal and compares by identity, so it takes constant time. The last-index
 * lookup returns the same answer, since only that single slot is ever checked.
 */
@file:Suppress("SEALED_INHERITOR_IN_DIFFERENT_MODULE", "SEALED_INHERITOR_IN_DIFFERENT_PACKAGE")

package enums

import java.io.Serializable
import kotlin.enums.EnumEntries

internal class EnumEntriesList<T : Enum<T>>(
    private val entries: Array<T>
) : AbstractList<T>(), EnumEntries<T>, Serializable {

    override val size: Int get() = entries.size

    /**
     * A constant whose ordinal lies past the array end gets null from getOrNull and yields false.
     * The same happens when its slot holds a different object, e.g. ordinal 5 in a 3-entry array.
     */
    fun containsElement(element: T): Boolean =
        element.ordinal.let { index ->
            entries.getOrNull(index) === element // identity comparison path
        }

    override fun contains(element: T): Boolean =
        containsElement(element)

    override fun get(index: Int): T {
        if (index < 0 || index >= entries.size) {
            // An explicit check gives a message with both index and size.
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries[index]
    }

    fun indexOfElement(element: T): Int {
        val ordinal: Int = element.ordinal
        // For example, a constant with ordinal 2 found at slot 2 returns 2; otherwise the result
        // is -1.
        return if (entries.getOrNull(ordinal) === element) ordinal else -1
    }

    override fun indexOf(element: T): Int =
        indexOfElement(element)

    fun lastIndexOfElement(element: T): Int =
        indexOf(element)

    override fun lastIndexOf(element: T): Int =
        lastIndexOfElement(element)
}

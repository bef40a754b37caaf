/*
 * Wraps an enum's values array as EnumEntries, callable statically from Java.
 */
package enums

import kotlin.enums.EnumEntries

object EnumEntriesFactory {

    @JvmStatic
    fun <E : Enum<E>> of(entries: Array<E>): EnumEntries<E> {
        return EnumEntriesList(entries)
    }
}

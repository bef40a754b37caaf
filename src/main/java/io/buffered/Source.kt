/*
 * A one-method interface in which -1, not zero, marks the end.
 */
package io.buffered

/**
 * Supplies bytes: [read] appends up to byteCount bytes to sink and returns how many, or -1 at the end.
 */
interface Source {
    fun read(sink: Buffer, byteCount: Long): Long
}

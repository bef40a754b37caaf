package io.buffered

/**
 * An immutable sequence of bytes; the array must not change after it is handed in.
 */
class ByteString(internal val bytes: ByteArray)

package io.buffered

/**
 * How long a sink or source may wait; this one sets no limit.
 */
open class Timeout

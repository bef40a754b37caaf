package app.common

/**
 * The base type of the objects that answer a plugin's method calls.
 */
abstract class MethodHandlerBase

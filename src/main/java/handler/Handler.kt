/*
 * Implementers report an integer type, which the registry uses as their key.
 */
package handler

/**
 * A handler kept by [handler.registry.HandlerRegistry] under its type.
 */
interface Handler {
    fun getType(): Int
}

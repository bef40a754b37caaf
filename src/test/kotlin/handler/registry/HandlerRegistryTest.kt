/*
 * Checks HandlerRegistry keyed by getType. Registering a second handler of a taken type replaces
 * the first, handlers of other types stay, and an unregistered type yields null.
 */
package handler.registry

import handler.Handler
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandlerRegistryTest {

    private class TypedHandler(private val type: Int) : Handler {
        override fun getType() = type
    }

    @Test
    fun aHandlerReplacesTheOneOfItsType() {
        val first = TypedHandler(90)
        val lower = TypedHandler(40)
        val replacement = TypedHandler(90)
        HandlerRegistry.registerHandler(first)
        HandlerRegistry.registerHandler(lower)
        HandlerRegistry.registerHandler(replacement)
        assertSame(replacement, HandlerRegistry.getHandler(90))
        assertSame(lower, HandlerRegistry.getHandler(40))
        assertNull(HandlerRegistry.getHandler(41))
    }
}

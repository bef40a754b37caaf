/*
 * Calls Throwable's addSuppressed by reflection, so a suppressed exception can be attached without
 * a direct reference to that method. Subclasses may override it or supply another suppression
 * strategy. The lookup runs once, when SuppressedMethods is first used.
 */
package app.exceptions

import app.strategy.DefaultSuppressionStrategy
import app.strategy.SuppressionStrategy
import java.lang.reflect.Method

open class SuppressionHelper {
    // Throwable's suppression methods, looked up by reflection; null where the runtime lacks them
    private object SuppressedMethods {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwables = Throwable::class.java.methods
            // Requiring a single Throwable parameter selects the one-argument overload, and
            // firstOrNull gives null instead of throwing when no method matches.
            addSuppressedMethod = throwables.firstOrNull { method ->
                method.name == "addSuppressed" && method.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = throwables.firstOrNull { method ->
                method.name == "getSuppressed"
            }
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): SuppressionStrategy = DefaultSuppressionStrategy()
}

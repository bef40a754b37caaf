/*
 * Exposes the standard library's suspension marker under this package.
 */
package coroutine.intrinsics

public inline val coroutineSuspended: kotlin.Any get() = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

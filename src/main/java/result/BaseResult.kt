/*
 * Sealed root of the result types, so its direct subclasses, such as ApiResult, must live in this
 * package and module.
 */
package result

sealed class BaseResult<out T : Any>

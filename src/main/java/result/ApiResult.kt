/*
 * Holds an optional value, a status code and a message; isSuccess reads the code through the
 * overridable getCode, treats null as 0, and is true only for 200.
 */
package result

open class ApiResult<out T : Any>(
    val value: T? = null,
    private var code: Int? = 0,
    val message: String? = ""
) : BaseResult<T>() {
    open fun getCode() = code

    /**
     * 是否成功
     * @return Boolean
     */
    val isSuccess
        get() = (getCode() ?: 0) == 200
}

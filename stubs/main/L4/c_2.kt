// Stand-in for the QQ connect SDK's listener (L4.c_2), under the names its callers use: how QQ's
// answer to a login, share or user-info request reaches the app.
package L4

interface c_2 {
    /** QQ answered with an error. */
    fun a(p0: e_2?)

    /** A warning from the SDK. */
    fun b(p0: Int)

    /** QQ answered: for a login, the session as JSON. */
    fun c(p0: Any?)

    fun onCancel()
}

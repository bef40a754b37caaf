// Stand-in for the QQ connect SDK's listener (com.tencent.tauth.IUiListener): how QQ's answer to a
// login, share or user-info request reaches the app.
package com.tencent.tauth

interface IUiListener {
    /** QQ answered with an error. */
    fun onError(error: UiError?)

    /** A warning from the SDK. */
    fun onWarning(code: Int)

    /** QQ answered: for a login, the session as JSON. */
    fun onComplete(response: Any?)

    fun onCancel()
}

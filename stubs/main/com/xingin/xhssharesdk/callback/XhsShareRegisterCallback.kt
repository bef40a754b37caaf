// Stand-in for the Xiaohongshu share SDK's registration callback.
package com.xingin.xhssharesdk.callback

interface XhsShareRegisterCallback {
    fun onSuccess()

    fun onError(errorCode: Int, errorMessage: String?, exception: Exception?)
}

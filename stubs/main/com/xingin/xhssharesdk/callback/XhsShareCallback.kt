// Stand-in for the Xiaohongshu share SDK's share callback: how a share ended.
package com.xingin.xhssharesdk.callback

interface XhsShareCallback {
    fun onSuccess(sessionId: String?)

    fun onError(sessionId: String, errorCode: Int, errorMessage: String, cause: Throwable?)

    fun onError2(sessionId: String, errorCode: Int, errorCode2: Int, errorMessage: String, cause: Throwable?)
}

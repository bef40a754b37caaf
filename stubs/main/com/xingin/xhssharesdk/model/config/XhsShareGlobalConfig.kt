// Stand-in for the Xiaohongshu share SDK's settings: logging, whether the images handed to
// Xiaohongshu are deleted once a share ends, and the FileProvider that hands them over.
package com.xingin.xhssharesdk.model.config

class XhsShareGlobalConfig {
    var enableLog = false
        private set
    var clearCacheWhenShareComplete = false
        private set
    var fileProviderAuthority: String? = null
        private set

    fun setEnableLog(enable: Boolean) = apply { enableLog = enable }

    fun setClearCacheWhenShareComplete(clear: Boolean) = apply { clearCacheWhenShareComplete = clear }

    fun setFileProviderAuthority(authority: String) = apply { fileProviderAuthority = authority }
}

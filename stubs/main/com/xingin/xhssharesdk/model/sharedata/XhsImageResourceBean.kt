// Stand-in for the Xiaohongshu share SDK's image of a note: a web address or a local file path.
package com.xingin.xhssharesdk.model.sharedata

class XhsImageResourceBean private constructor(val url: String) {
    companion object {
        @JvmStatic
        fun fromUrl(url: String) = XhsImageResourceBean(url)
    }
}

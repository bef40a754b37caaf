// Stand-in for the Xiaohongshu share SDK's note: title, text and images.
package com.xingin.xhssharesdk.model.sharedata

class XhsNote {
    var noteTitle: String? = null
        private set
    var noteContent: String? = null
        private set
    var images: List<XhsImageResourceBean> = emptyList()
        private set

    fun setTitle(title: String) {
        noteTitle = title
    }

    fun setContent(content: String) {
        noteContent = content
    }

    fun setImageInfo(imageInfo: XhsImageInfo) {
        images = imageInfo.images
    }
}

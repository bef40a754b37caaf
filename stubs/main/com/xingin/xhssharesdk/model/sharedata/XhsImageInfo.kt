// Stand-in for the Xiaohongshu share SDK's images of a note.
package com.xingin.xhssharesdk.model.sharedata

class XhsImageInfo(val images: List<XhsImageResourceBean>)

// Stand-in for the Douyin open SDK's image content: the images' content uris.
package com.bytedance.sdk.open.aweme.base

class ImageObject {
    var mImagePaths: ArrayList<String>? = null
}

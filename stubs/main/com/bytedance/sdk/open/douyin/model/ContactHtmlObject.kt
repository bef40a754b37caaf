// Stand-in for the Douyin open SDK's web page card shared to a contact.
package com.bytedance.sdk.open.douyin.model

class ContactHtmlObject {
    var url: String? = null
        private set
    var heading: String? = null
        private set
    var summary: String? = null
        private set

    fun setHtml(html: String) {
        url = html
    }

    fun setDiscription(description: String) {
        summary = description
    }

    fun setTitle(title: String) {
        heading = title
    }
}

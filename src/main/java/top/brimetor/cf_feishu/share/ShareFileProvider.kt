/*
 * An empty subclass of FileProvider that adds no behaviour of its own.
 */
package top.brimetor.cf_feishu.share

import androidx.core.content.FileProvider

class ShareFileProvider : FileProvider()

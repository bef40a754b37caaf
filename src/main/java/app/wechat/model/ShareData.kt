/*
 * The private constructor means instances come only from fromMap, which returns null when
 * app.share.ShareData.create rejects the map. Image loads suspend, so they must be called from a
 * coroutine.
 */
package app.wechat.model

import app.share.ShareData as AppShareData

/**
 * What WechatInstance.share sends: made from the map share.model.ShareData gives (type, text,
 * webUrl, wxMiniId, wxMiniPath, isMiniTest, image and thumb paths). Its pictures load as
 * app.share.ShareData loads them.
 */
class ShareData private constructor(private val payload: AppShareData, map: Map<String, Any>) {
    val type = payload.type
    val text = payload.text
    val title = payload.title
    val description = payload.description
    val webpageUrl = payload.url
    /**
     * as? leaves a missing or wrongly typed value null instead of throwing.
     */
    val userName = map["wxMiniId"] as? String
    val path = map["wxMiniPath"] as? String
    /**
     * A missing or non-Boolean isMiniTest counts as false.
     */
    val isPreview = map["isMiniTest"] as? Boolean ?: false

    suspend fun loadImage() = payload.loadImageBitmap()

    suspend fun loadThumb() = payload.loadThumbBitmap()

    companion object FACTORY {
        fun fromMap(map: Map<String, Any>): ShareData? = AppShareData.create(map)?.let { ShareData(it, map) }
    }
}
